/*
 * Callback for QCloudServiceTimeClient's result, called on its thread.
 */
package com.tencent.cloud.soe.task.net.networktime;

public interface QCloudServiceTimeListener {

  /**
   * @param serviceTime the server's clock in seconds, or 0 when it gave none
   */
  void onServiceTime(long serviceTime);
}
