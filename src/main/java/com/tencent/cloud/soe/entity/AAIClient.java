/*
 * Thin wrapper that forwards each evaluation call to an AAIImpl built from the config. On
 * construction it also starts a fetch of the server clock. The offset between server and device
 * time is kept in the shared QCloudServiceTimeManager singleton, so every client created later
 * reuses it instead of fetching again.
 */
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.net.networktime.QCloudServiceTimeClient;
import com.tencent.cloud.soe.task.net.networktime.QCloudServiceTimeListener;
import com.tencent.cloud.soe.task.net.networktime.QCloudServiceTimeManager;

public class AAIClient {

  private static final String TAG = AAIClient.class.getSimpleName();
  private final AAIImpl aaiImpl;

  public AAIClient(TAIConfig taiConfig) {
    this.aaiImpl = new AAIImpl(taiConfig);
    initServiceTime();
  }

  public void startOralEvaluation(OralEvaluationRequest request,
      TAIListener taiListener, OralEvaluationStateListener stateListener,
      TAIConfig taiConfig) {
    aaiImpl.startOralEvaluation(request, taiListener,
        stateListener, taiConfig);
  }

  public void startRecordFileOralEvaluation(OralEvaluationRequest request,
      TAIListener taiListener) {
    aaiImpl.startRecordFileOralEvaluation(request, taiListener);
  }

  public boolean stopOralEvaluation() {
    return aaiImpl.stopOralEvaluation();
  }

  public boolean cancelOralEvaluation() {
    return aaiImpl.cancelOralEvaluation();
  }

  public void release() {
    aaiImpl.release();
  }

  private void initServiceTime() {
    // A value of -1 marks that no request has been made yet. Setting 0 before requesting stops
    // later clients from starting a second request.
    if (QCloudServiceTimeManager.getInstance().getDiffTime() == -1) {
      QCloudServiceTimeManager.getInstance().setDiffTime(0);
      QCloudServiceTimeClient qCloudServiceTimeClient = new QCloudServiceTimeClient();
      qCloudServiceTimeClient.setServiceTimeListener(new QCloudServiceTimeListener() {
        @Override
        public void onServiceTime(long serviceTime) {
          long diffTime = 0;
          if (serviceTime != 0) {
            // The offset is in seconds: a server time of 1000 with a local clock of 990500 ms
            // gives 1000 - 990 = 10. A server time of 0 leaves the offset at 0.
            diffTime = serviceTime - (System.currentTimeMillis() / 1000);
            AAILogger.debug(TAG, "onServiceTime: diffTime=" + diffTime);
          }
          QCloudServiceTimeManager.getInstance().setDiffTime(diffTime);
        }
      });
      qCloudServiceTimeClient.requestServiceTime();
    }
  }
}
