/*
 * Holds evaluation timing settings: the volume callback interval, the slice length, the VAD
 * threshold and interval, and whether silence detection times out and auto-stops. Instances come
 * only from the nested Builder, because the constructor is private. The builder starts from
 * defaults, clamps values as they are set, and build copies them in. Only the slice length and the
 * auto-stop flag can be changed afterwards.
 */
package com.tencent.cloud.soe.entity;

public class OralEvaluationConfiguration {

  private int minVolumeCallbackTime;
  private int sliceTime;
  private int vadDBThreshold;
  private int vadInterval;
  private boolean silentDetectTimeOut;
  private boolean silentDetectTimeOutAutoStop;

  public int getMinVolumeCallbackTime() {
    return minVolumeCallbackTime;
  }

  public int getSliceTime() {
    return sliceTime;
  }

  public void setSliceTime(int sliceTime) {
    // Same clamping as Builder.sliceTime: the value is limited to 40..5000 and then rounded down
    // to a multiple of 20, so 95 becomes 80, 30 becomes 40 and 6000 becomes 5000.
    if (sliceTime < 40) {
      sliceTime = 40;
    }
    if (sliceTime > 5000) {
      sliceTime = 5000;
    }
    sliceTime = sliceTime / 20 * 20;
    this.sliceTime = sliceTime;
  }

  public boolean getSilentDetectTimeOut() {
    return silentDetectTimeOut;
  }

  public int getVadDBThreshold() {
    return vadDBThreshold;
  }

  public int getVadInterval() {
    return vadInterval;
  }

  private OralEvaluationConfiguration(int minVolumeCallbackTime, int sliceTime,
      int vadDBThreshold, int vadInterval,
      boolean silentDetectTimeOut, boolean silentDetectTimeOutAutoStop) {
    this.minVolumeCallbackTime = minVolumeCallbackTime;
    // Values are stored as given; range checks happen only in the Builder and in setSliceTime.
    this.sliceTime = sliceTime;
    this.silentDetectTimeOut = silentDetectTimeOut;
    this.vadDBThreshold = vadDBThreshold;
    this.vadInterval = vadInterval;
    this.silentDetectTimeOutAutoStop = silentDetectTimeOutAutoStop;
  }

  public boolean isSilentDetectTimeOutAutoStop() {
    return silentDetectTimeOutAutoStop;
  }

  public void setSilentDetectTimeOutAutoStop(boolean silentDetectTimeOutAutoStop) {
    this.silentDetectTimeOutAutoStop = silentDetectTimeOutAutoStop;
  }

  /**
   * a builder for build OralEvaluationConfiguration
   */
  public static class Builder {

    int minVolumeCallbackTime
        = 80;
    int sliceTime = 40;
    int vadDBThreshold = 20;
    int vadInterval = 3000;
    boolean silentDetectTimeOut = true;
    boolean silentDetectTimeOutAutoStop = true;

    public Builder vadInterval(int vadInterval) {
      // Values below 2000 are raised to 2000, and there is no upper limit.
      if (vadInterval < 2000) {
        vadInterval = 2000;
      }
      this.vadInterval = vadInterval;
      return this;
    }

    public Builder minVolumeCallbackTime(int minVolumeCallbackTime) {
      // Raises anything under 40 to 40, so 10 becomes 40.
      this.minVolumeCallbackTime = Math.max(minVolumeCallbackTime,
          40);
      return this;
    }

    public Builder sliceTime(int sliceTime) {
      if (sliceTime < 40) {
        sliceTime = 40;
      }
      if (sliceTime > 5000) {
        sliceTime = 5000;
      }
      // Integer division truncates, so 119 / 20 * 20 gives 100.
      sliceTime = sliceTime / 20 * 20;
      this.sliceTime = sliceTime;
      return this;
    }

    public Builder setSilentDetectTimeOut(boolean silentDetectTimeOut) {
      this.silentDetectTimeOut = silentDetectTimeOut;
      return this;
    }

    public Builder setSilentDetectTimeOutAutoStop(boolean silentDetectTimeOutAutoStop) {
      this.silentDetectTimeOutAutoStop = silentDetectTimeOutAutoStop;
      return this;
    }

    public Builder setVadDBThreshold(int vadDBThreshold) {
      // Stored without any range check.
      this.vadDBThreshold = vadDBThreshold;
      return this;
    }

    public OralEvaluationConfiguration build() {
      return new OralEvaluationConfiguration(
          minVolumeCallbackTime, sliceTime, vadDBThreshold, vadInterval,
          silentDetectTimeOut, silentDetectTimeOutAutoStop);
    }
  }
}
