/*
 * Settings filled through Builder. AAIImpl.send reads appID, secretID, secretKey and token on
 * every request. getOralEvaluationConfiguration turns the VAD fields into the settings the
 * real-time loop reads. The map, data source and audio bytes are stored as given and only handed
 * back by getters. AAIImpl takes the audio source, audio bytes and parameters it sends from
 * OralEvaluationRequest instead.
 */
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.audio.data.TAIDataSource;

import java.util.Map;

/**
 * Credentials, API parameters, VAD settings and the audio of an evaluation.
 */
public class TAIConfig {

  private final int appID;
  private final String secretID;
  private final String secretKey;
  private final String token;
  private final Map<String, Object> apiParams;
  private final boolean enableVAD;
  private final long vadInterval;
  private final int vadDBThreshold;
  private final boolean stopOnVadDetected;
  private final TAIDataSource dataSource;
  private final byte[] recordAudioData;

  private TAIConfig(Builder builder) {
    this.appID = builder.appID;
    this.secretID = builder.secretID;
    this.secretKey = builder.secretKey;
    this.token = builder.token;
    this.apiParams = builder.apiParams;
    this.enableVAD = builder.enableVAD;
    this.vadInterval = builder.vadInterval;
    this.vadDBThreshold = builder.vadDBThreshold;
    this.stopOnVadDetected = builder.stopOnVadDetected;
    this.dataSource = builder.dataSource;
    this.recordAudioData = builder.recordAudioData;
  }

  public int getAppID() {
    return appID;
  }

  public String getSecretID() {
    return secretID;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getToken() {
    return token;
  }

  public Map<String, Object> getApiParams() {
    return apiParams;
  }

  public TAIDataSource getDataSource() {
    return dataSource;
  }

  public byte[] getRecordAudioData() {
    return recordAudioData;
  }

  /**
   * The audio loop's settings, through OralEvaluationConfiguration.Builder and its clamps.
   */
  public OralEvaluationConfiguration getOralEvaluationConfiguration() {
    return new OralEvaluationConfiguration.Builder()
        .setSilentDetectTimeOut(enableVAD)
        .setSilentDetectTimeOutAutoStop(stopOnVadDetected)
        .vadInterval((int) Math.min(vadInterval, Integer.MAX_VALUE))
        .setVadDBThreshold(vadDBThreshold)
        .build();
  }

  public static class Builder {

    private int appID;
    private String secretID;
    private String secretKey;
    private String token;
    private Map<String, Object> apiParams;
    private boolean enableVAD;
    /**
     * By default 3000 ms of quiet audio counts as a pause.
     */
    private long vadInterval = 3000;
    /**
     * Compared with volumeDb's level: 20 dB is an RMS amplitude of 10.
     */
    private int vadDBThreshold = 20;
    private boolean stopOnVadDetected;
    private TAIDataSource dataSource;
    private byte[] recordAudioData;

    public Builder appID(int appID) {
      this.appID = appID;
      return this;
    }

    public Builder secretID(String secretID) {
      this.secretID = secretID;
      return this;
    }

    public Builder secretKey(String secretKey) {
      this.secretKey = secretKey;
      return this;
    }

    public Builder token(String token) {
      this.token = token;
      return this;
    }

    public Builder apiParams(Map<String, Object> apiParams) {
      this.apiParams = apiParams;
      return this;
    }

    public Builder enableVAD(boolean enableVAD) {
      this.enableVAD = enableVAD;
      return this;
    }

    public Builder vadInterval(long vadInterval) {
      this.vadInterval = vadInterval;
      return this;
    }

    public Builder vadDBThreshold(int vadDBThreshold) {
      this.vadDBThreshold = vadDBThreshold;
      return this;
    }

    public Builder stopOnVadDetected(boolean stopOnVadDetected) {
      this.stopOnVadDetected = stopOnVadDetected;
      return this;
    }

    public Builder dataSource(TAIDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    /**
     * File mode (rec_mode other than 0): 16 kHz mono 16-bit little-endian PCM to evaluate.
     */
    public Builder recordAudioData(byte[] recordAudioData) {
      this.recordAudioData = recordAudioData;
      return this;
    }

    public TAIConfig build() {
      return new TAIConfig(this);
    }
  }
}
