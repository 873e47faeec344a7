/*
 * A single shared holder for the clock offset, written by whoever syncs and read by AAIImpl.send
 * for every timestamp.
 */
package com.tencent.cloud.soe.task.net.networktime;

/**
 * Holds the offset in seconds between the server's clock and this device's, which every request's
 * timestamp adds. -1 until a sync has been asked for.
 */
public class QCloudServiceTimeManager {

  private static final QCloudServiceTimeManager INSTANCE = new QCloudServiceTimeManager();
  /**
   * Volatile so that a value written on the time thread is seen by evaluation threads without a
   * lock.
   */
  private volatile long diffTime = -1;

  private QCloudServiceTimeManager() {
  }

  public static QCloudServiceTimeManager getInstance() {
    return INSTANCE;
  }

  public long getDiffTime() {
    return diffTime;
  }

  public void setDiffTime(long diffTime) {
    this.diffTime = diffTime;
  }
}
