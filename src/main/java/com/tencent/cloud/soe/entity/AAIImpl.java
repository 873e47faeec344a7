/*
 * Sends recorded speech to the evaluation server and hands the answers to listeners.
 * startOralEvaluation moves the state from IDLE to RUNNING and starts a worker thread. The worker
 * opens the request's data source, reports each slice to the state listener, posts it through send
 * and passes the answer to onMessage; after a stop it posts an empty end request whose answer goes
 * to onFinish. stopOralEvaluation and cancelOralEvaluation set the state, stop the source and wait
 * for the worker, whose finally frees the source and goes back to IDLE. File evaluations bypass
 * all of this with a single request.
 */
package com.tencent.cloud.soe.entity;

import com.google.gson.JsonParser;
import com.tencent.cloud.soe.audio.data.TAIDataSource;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.log.AAILogger;
import com.tencent.cloud.soe.task.net.networktime.QCloudServiceTimeManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs evaluations against the evaluation server: real-time ones on a thread of their own that
 * reads the microphone slice by slice, and file ones in one request. Every request is signed.
 */
public class AAIImpl {

  private static final String TAG = AAIImpl.class.getSimpleName();
  /**
   * The system property that holds the evaluation server's address.
   */
  public static final String SERVER_PROPERTY = "soe.server";
  /**
   * Used whenever the soe.server property is unset.
   */
  private static final String DEFAULT_SERVER = "http://127.0.0.1:8976";

  /**
   * The worker's life cycle: start moves IDLE to RUNNING, end moves RUNNING to STOPPING or
   * CANCELLING, and the worker's finally always sets IDLE again.
   */
  private static final int IDLE = 0;
  private static final int RUNNING = 1;
  private static final int STOPPING = 2;
  private static final int CANCELLING = 3;

  private final TAIConfig taiConfig;
  /**
   * Volatile so that the worker's loop sees the state end writes without taking the lock.
   */
  private volatile int state = IDLE;
  private Thread worker;
  private TAIDataSource dataSource;

  public AAIImpl(TAIConfig taiConfig) {
    this.taiConfig = taiConfig;
  }

  public static String serverAddress() {
    return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
  }

  public synchronized void startOralEvaluation(OralEvaluationRequest request,
      TAIListener taiListener, OralEvaluationStateListener stateListener, TAIConfig taiConfig) {
    // Only one real-time evaluation runs per instance; a second start is logged and ignored, and
    // no listener is called.
    if (state != IDLE) {
      AAILogger.warn(TAG, "startOralEvaluation: an evaluation is already running");
      return;
    }
    state = RUNNING;
    // Kept here so that end can stop the source from another thread.
    dataSource = request.getDataSource();
    // Audio loop settings come from the config passed in here, while send takes credentials from
    // the config given to the constructor.
    OralEvaluationConfiguration configuration = taiConfig.getOralEvaluationConfiguration();
    worker = new Thread(() -> record(request, taiListener, stateListener, configuration),
        "soe-oral-evaluation");
    worker.start();
  }

  public void startRecordFileOralEvaluation(OralEvaluationRequest request,
      TAIListener taiListener) {
    // Skips the state machine: there is no state check, it can't be stopped or cancelled, and it
    // may run alongside a real-time evaluation.
    new Thread(() -> {
      try {
        // A single request under a new voice id, with seq 0 and end 1, carries all of the audio.
        taiListener.onFinish(send(request, UUID.randomUUID().toString(), 0, true,
            request.getRecordFileAudioData()));
      } catch (ClientException | ServerException e) {
        onError(taiListener, request, e);
      }
    }, "soe-file-evaluation").start();
  }

  /**
   * Stops reading, sends the end and hands the final answer to onFinish before it returns.
   */
  public boolean stopOralEvaluation() {
    return end(STOPPING);
  }

  /**
   * Stops reading with no final answer.
   */
  public boolean cancelOralEvaluation() {
    return end(CANCELLING);
  }

  /**
   * The recorder is freed when its recording ends, so cancelling frees it.
   */
  public void release() {
    cancelOralEvaluation();
  }

  private boolean end(int how) {
    Thread running;
    synchronized (this) {
      if (state != RUNNING) {
        return false;
      }
      // The state is written before the source stops, so that when read returns 0 the worker
      // already sees STOPPING or CANCELLING and knows whether to send the end request.
      state = how;
      dataSource.stop();
      running = worker;
    }
    // A listener called on the evaluation's thread may end it: that thread can't wait for itself.
    if (running != Thread.currentThread()) {
      try {
        // For a stop, the wait covers the final request and onFinish; for either, it lasts until
        // onStopRecord has returned.
        running.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // True means this call ended a running evaluation, even when it couldn't wait for it.
    return true;
  }

  private void record(OralEvaluationRequest request, TAIListener taiListener,
      OralEvaluationStateListener stateListener, OralEvaluationConfiguration configuration) {
    TAIDataSource source = request.getDataSource();
    String voiceId = UUID.randomUUID().toString();
    int seq = 0;
    // Time is counted in audio, in ms, so that it doesn't depend on how fast the source gives it.
    long audioTime = 0;
    // Starting one interval back makes the first slice report its volume. After that, reports are
    // at least that much audio apart: with 40 ms slices and 100 ms, they come at 40, 160 and 280
    // ms.
    long volumeTime = -configuration.getMinVolumeCallbackTime();
    // Milliseconds of unbroken quiet audio, reset by any slice that is loud enough.
    long silentTime = 0;
    if (stateListener != null) {
      stateListener.onStartRecord(request);
    }
    try {
      // A failure here still reaches onError and then onStopRecord through the finally.
      if (!source.start()) {
        throw new ClientException("the recorder could not be initialised");
      }
      AAILogger.info(TAG, "recording started");
      // Cleared only when the server rejects a slice; in that case no end request is sent.
      boolean finish = true;
      while (state == RUNNING) {
        // 16 samples per ms, so a 40 ms slice holds 640 samples. A new array each pass lets
        // listeners keep it.
        short[] slice = new short[TAIDataSource.SAMPLE_RATE / 1000 * configuration.getSliceTime()];
        int length = source.read(slice);
        // 0 from read means the source was stopped. A cancel that arrives during a read drops that
        // slice unsent.
        if (length <= 0 || state == CANCELLING) {
          break;
        }
        // Integer division truncates, so a short read of 100 samples counts as 6 ms.
        long sliceTime = length * 1000L / TAIDataSource.SAMPLE_RATE;
        audioTime += sliceTime;
        float decibel = volumeDb(slice, length);
        if (stateListener != null) {
          stateListener.onAudioData(slice, length);
          if (audioTime - volumeTime >= configuration.getMinVolumeCallbackTime()) {
            volumeTime = audioTime;
            stateListener.onVolumeDb(decibel);
          }
        }
        // Two bytes per sample, little-endian, matching the byte order of file mode's audio.
        ByteBuffer bytes = ByteBuffer.allocate(length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(slice, 0, length);
        // seq increases by one per slice from 0, and the end request takes the next number.
        String answer = send(request, voiceId, seq++, false, bytes.array());
        taiListener.onMessage(answer);
        // onMessage has already had a rejected answer before the loop stops.
        if (JsonParser.parseString(answer).getAsJsonObject().get("code").getAsInt() != 0) {
          finish = false;
          break;
        }
        if (configuration.getSilentDetectTimeOut()) {
          // Example: with the default 3000 ms and 40 ms slices, 75 slices in a row below the
          // threshold fire onVad, and counting starts again from 0.
          silentTime = decibel < configuration.getVadDBThreshold() ? silentTime + sliceTime : 0;
          if (silentTime >= configuration.getVadInterval()) {
            silentTime = 0;
            if (stateListener != null) {
              stateListener.onVad();
            }
            // Auto-stop leaves finish set and the state RUNNING, so the end request is still sent.
            if (configuration.isSilentDetectTimeOutAutoStop()) {
              break;
            }
          }
        }
      }
      if (finish && state != CANCELLING) {
        taiListener.onFinish(send(request, voiceId, seq, true, new byte[0]));
      }
    } catch (ClientException | ServerException e) {
      onError(taiListener, request, e);
    } finally {
      // The source is freed and the state set to IDLE before onStopRecord, so that callback can
      // already start a new evaluation.
      source.release();
      synchronized (this) {
        state = IDLE;
      }
      AAILogger.info(TAG, "recording stopped");
      if (stateListener != null) {
        stateListener.onStopRecord(request);
      }
    }
  }

  /**
   * The level of a slice in dB of its RMS amplitude, 0 for silence.
   */
  private static float volumeDb(short[] samples, int length) {
    double sum = 0;
    for (int i = 0; i < length; i++) {
      // The square is taken in double so that neither it nor the sum can overflow int.
      sum += samples[i] * (double) samples[i];
    }
    double rms = Math.sqrt(sum / length);
    // Example: a constant amplitude of 1000 gives 60 dB, and the default threshold of 20 dB
    // matches an RMS of 10.
    return rms < 1 ? 0 : (float) (20 * Math.log10(rms));
  }

  private static void onError(TAIListener taiListener, OralEvaluationRequest request,
      Exception e) {
    AAILogger.error(TAG, "evaluation failed: " + e.getMessage());
    // Exactly one exception argument is non-null, and the message goes in the response argument.
    taiListener.onError(request, e instanceof ClientException ? (ClientException) e : null,
        e instanceof ServerException ? (ServerException) e : null, e.getMessage());
  }

  /**
   * Sends one slice of an evaluation with its API parameters, credentials, the corrected
   * timestamp and the signature over all of them, and returns the server's JSON answer.
   */
  private String send(OralEvaluationRequest request, String voiceId, int seq, boolean end,
      byte[] audio) throws ClientException, ServerException {
    // TreeMap keeps the keys sorted, so the signed string has a fixed order. The keys put after
    // the request's parameters overwrite any of the same name.
    Map<String, String> params = new TreeMap<>();
    for (Map.Entry<String, Object> param : request.getApiParams().entrySet()) {
      params.put(param.getKey(), String.valueOf(param.getValue()));
    }
    params.put("appid", String.valueOf(taiConfig.getAppID()));
    params.put("secretid", taiConfig.getSecretID());
    // token is left out entirely when it is null or empty.
    if (taiConfig.getToken() != null && !taiConfig.getToken().isEmpty()) {
      params.put("token", taiConfig.getToken());
    }
    // Device seconds plus the offset held by QCloudServiceTimeManager.
    params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000
        + QCloudServiceTimeManager.getInstance().getDiffTime()));
    params.put("voice_id", voiceId);
    params.put("seq", String.valueOf(seq));
    params.put("end", end ? "1" : "0");
    HttpURLConnection connection = null;
    try {
      StringBuilder signed = new StringBuilder();
      StringBuilder url = new StringBuilder(serverAddress()).append("/soe?");
      for (Map.Entry<String, String> param : params.entrySet()) {
        // The signed string uses raw values joined by &, while the URL carries the values
        // URL-encoded.
        signed.append(signed.length() == 0 ? "" : "&")
            .append(param.getKey()).append('=').append(param.getValue());
        url.append(param.getKey()).append('=')
            .append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
      }
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(taiConfig.getSecretKey().getBytes(StandardCharsets.UTF_8),
          "HmacSHA1"));
      String signature = Base64.getEncoder().encodeToString(
          mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
      // The signature goes last and isn't part of the string it signs.
      url.append("signature=").append(URLEncoder.encode(signature, "UTF-8"));

      connection = (HttpURLConnection) new URL(url.toString()).openConnection();
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(audio);
      }
      // A non-200 status is raised as ServerException, which the catch below lets through.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new ServerException("HTTP " + connection.getResponseCode() + " "
            + connection.getResponseMessage());
      }
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
          answer.write(buffer, 0, read);
        }
      }
      AAILogger.debug(TAG, "answer: " + answer);
      return answer.toString("UTF-8");
    } catch (IOException | GeneralSecurityException e) {
      // Network and crypto failures both reach callers as ClientException.
      throw new ClientException(e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
