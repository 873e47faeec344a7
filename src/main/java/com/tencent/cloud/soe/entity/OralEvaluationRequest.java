/*
 * Holds one evaluation's inputs, filled through Builder. AAIImpl's real-time path reads the data
 * source, its file path reads the audio bytes, and both read the API parameters. send loops over
 * that map, so it has to be set in either mode. Unset fields stay null.
 */
package com.tencent.cloud.soe.entity;

import com.tencent.cloud.soe.audio.data.TAIDataSource;

import java.util.Map;

/**
 * One evaluation: the microphone source (real-time mode) or the recorded audio (file mode), and
 * the API parameters sent with it.
 */
public class OralEvaluationRequest {

  private final TAIDataSource dataSource;
  private final Map<String, Object> apiParams;
  private final byte[] recordFileAudioData;

  /**
   * Stores the builder's references, so later changes to the map or the byte array show through.
   */
  private OralEvaluationRequest(Builder builder) {
    this.dataSource = builder.dataSource;
    this.apiParams = builder.apiParams;
    this.recordFileAudioData = builder.recordFileAudioData;
  }

  public TAIDataSource getDataSource() {
    return dataSource;
  }

  public Map<String, Object> getApiParams() {
    return apiParams;
  }

  public byte[] getRecordFileAudioData() {
    return recordFileAudioData;
  }

  public static class Builder {

    private TAIDataSource dataSource;
    private Map<String, Object> apiParams;
    private byte[] recordFileAudioData;

    public Builder pcmAudioDataSource(TAIDataSource dataSource) {
      this.dataSource = dataSource;
      return this;
    }

    public Builder setApiParams(Map<String, Object> apiParams) {
      this.apiParams = apiParams;
      return this;
    }

    /**
     * 16 kHz mono 16-bit little-endian PCM, sent in one go.
     */
    public Builder setRecordFileAudioData(byte[] recordFileAudioData) {
      this.recordFileAudioData = recordFileAudioData;
      return this;
    }

    /**
     * Builds without checks: a missing source, map or audio only fails when AAIImpl uses it.
     */
    public OralEvaluationRequest build() {
      return new OralEvaluationRequest(this);
    }
  }
}
