/*
 * Follows one real-time recording in order: onStartRecord, then per slice onAudioData, onVolumeDb
 * when due and onVad on long quiet, and onStopRecord last.
 */
package com.tencent.cloud.soe.listener;

import com.tencent.cloud.soe.entity.OralEvaluationRequest;

/**
 * 实时评测的录音状态回调, called on the evaluation's own thread
 */
public interface OralEvaluationStateListener {

  /**
   * Called before the recorder opens, so it comes even when the start then fails.
   */
  void onStartRecord(OralEvaluationRequest request);

  /**
   * Reported whenever recording ends, for any reason.
   */
  void onStopRecord(OralEvaluationRequest request);

  /**
   * Each slice read from the data source. The array is not reused.
   */
  void onAudioData(short[] audioData, int length);

  void onVolumeDb(float decibel);

  /**
   * A silence below vadDBThreshold has lasted vadInterval.
   */
  void onVad();
}
