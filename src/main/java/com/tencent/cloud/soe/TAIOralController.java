/*
 * Entry point that starts, stops, cancels and releases oral evaluations by delegating to one
 * AAIClient built from the given TAIConfig. startOralEvaluation reads the rec_mode API parameter
 * to choose between streaming PCM from the configured data source and sending recorded audio data.
 * In either case it builds a request from the same API parameters. The other methods only log and
 * forward to the client, so release should be called after the last evaluation to free the
 * client's resources.
 */
package com.tencent.cloud.soe;

import com.tencent.cloud.soe.entity.AAIClient;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.TAIConfig;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;

/**
 * SDK 开启口语评测的入口类
 */
public class TAIOralController {

  private static final String TAG = TAIOralController.class.getSimpleName();
  private AAIClient client;
  private TAIConfig taiConfig;

  public TAIOralController(TAIConfig taiConfig) {
    this.taiConfig = taiConfig;
    this.client = new AAIClient(this.taiConfig);
  }

  /**
   * 开始口语评测，除使用初始化配置的回调之外，可以通过 taiListener 另外增加结果回调
   *
   * @param oralEvaluationStateListener 在通过文件模式进行口语评测时，该参数可设置为null
   */
  public void startOralEvaluation(TAIListener taiListener,
      OralEvaluationStateListener oralEvaluationStateListener) {
    Object recMode = taiConfig.getApiParams().get("rec_mode");
    // A missing rec_mode or a value of 0 selects real-time mode, and any other value, such as 1,
    // selects file mode. A rec_mode that is not an Integer throws ClassCastException here.
    if (recMode == null || (Integer) recMode == 0) {
      AAILogger.debug(TAG, "soe startOralEvaluation mode: real time oral evaluation");
      OralEvaluationRequest request = new OralEvaluationRequest.Builder()
          .pcmAudioDataSource(taiConfig.getDataSource())
          .setApiParams(taiConfig.getApiParams())
          .build();
      this.client.startOralEvaluation(request, taiListener, oralEvaluationStateListener, taiConfig);
    } else {
      AAILogger.debug(TAG, "soe startOralEvaluation mode: file oral evaluation");
      OralEvaluationRequest request = new OralEvaluationRequest.Builder()
          .setRecordFileAudioData(taiConfig.getRecordAudioData())
          .setApiParams(taiConfig.getApiParams())
          .build();
      // File mode passes no state listener, so oralEvaluationStateListener is ignored on this
      // path.
      this.client.startRecordFileOralEvaluation(request, taiListener);
    }
  }

  public void startOralEvaluation(TAIListener taiListener) {
    startOralEvaluation(taiListener, null);
  }

  /**
   * 停止口语评测
   */
  public void stopOralEvaluation() {
    AAILogger.debug(TAG, "soe stopOralEvaluation");
    this.client.stopOralEvaluation();
  }

  /**
   * 取消口语评测
   */
  public boolean cancelOralEvaluation() {
    AAILogger.debug(TAG, "soe cancelOralEvaluation");
    return this.client.cancelOralEvaluation();
  }

  /**
   * 退出口语评测，释放资源
   */
  public void release() {
    AAILogger.debug(TAG, "soe release");
    this.client.release();
  }

  /**
   * 获取SDK版本
   *
   * @return version
   */
  public String getVersion() {
    return "v2.0.5_4979bff";
  }
}
