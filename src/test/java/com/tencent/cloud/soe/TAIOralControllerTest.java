/*
 * Runs TAIOralController end to end against a local EvaluationServer started for each test with a
 * known secret key, while AudioFeed supplies ShadowAudioRecord at real-time pace. One Recorder
 * serves as both the result listener and the recording-state listener, counting callbacks that
 * arrive on other threads. Each test waits on those counters before asserting. The tests cover
 * streaming and file-mode scoring, stop versus cancel, VAD auto-stop, and three failures: a wrong
 * key, a skewed clock and an unreachable server. The audio source and clock offset are
 * process-wide, so they are reset after every test.
 */
package com.tencent.cloud.soe;

import static com.welrivex.speech.AudioFeed.concat;
import static com.welrivex.speech.AudioFeed.tone;
import static com.welrivex.speech.AudioFeed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.cloud.soe.audio.data.TAIDataSource;
import com.tencent.cloud.soe.entity.ClientException;
import com.tencent.cloud.soe.entity.OralEvaluationRequest;
import com.tencent.cloud.soe.entity.ServerException;
import com.tencent.cloud.soe.entity.TAIConfig;
import com.tencent.cloud.soe.listener.OralEvaluationStateListener;
import com.tencent.cloud.soe.listener.TAIListener;
import com.tencent.cloud.soe.task.net.networktime.QCloudServiceTimeManager;
import com.welrivex.speech.AudioFeed;
import com.welrivex.speech.Host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.EvaluationServer;

@RunWith(RobolectricTestRunner.class)
public class TAIOralControllerTest {

    /**
     * The server is started with this key, and config() signs with whatever key it is given, so
     * passing any other key makes the requests fail.
     */
    private static final String KEY = "test-secret-key";
    private EvaluationServer server;
    /**
     * JUnit creates a fresh instance for each test, so every test starts with an empty Recorder.
     */
    private final Recorder recorder = new Recorder();

    @Before
    public void startServer() throws Exception {
        server = Host.startEvaluationServer(KEY);
    }

    @After
    public void stopServer() {
        server.stop();
        ShadowAudioRecord.clearSource();
        // The time offset lives in a singleton that outlives the test, so the skew set in the
        // failure test must not carry over into the next test.
        QCloudServiceTimeManager.getInstance().setDiffTime(0);
    }

    /** Set up as AudioRecordService.setParams does it. */
    private static TAIConfig.Builder config(String secretKey, int recMode, String refText) {
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("server_engine_type", "16k_en");
        params.put("eval_mode", 7);
        // rec_mode is 0 when streaming from the recorder and 1 when evaluating audio passed with
        // recordAudioData, as the tests below use it.
        params.put("rec_mode", recMode);
        params.put("text_mode", 0);
        params.put("score_coeff", 1.0);
        params.put("sentence_info_enabled", 1);
        params.put("voice_format", 0);
        params.put("ref_text", refText);
        // VAD is off by default, and the silence test turns it on with its own interval and
        // auto-stop.
        return new TAIConfig.Builder()
                .appID(0)
                .secretID("test-secret-id")
                .secretKey(secretKey)
                .token("")
                .apiParams(params)
                .enableVAD(false)
                .vadInterval(3000L)
                .vadDBThreshold(20)
                .stopOnVadDetected(false)
                .dataSource(new TAIDataSource(true));
    }

    /**
     * Parses an answer, fails with the whole answer text if code is not 0, and returns its
     * per-word array.
     */
    private static JsonArray words(String answer) {
        JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals(answer, 0, json.get("code").getAsInt());
        return json.getAsJsonObject("result").getAsJsonArray("Words");
    }

    private static double accuracy(JsonArray words, int word) {
        return words.get(word).getAsJsonObject().get("PronAccuracy").getAsDouble();
    }

    @Test
    public void realTimeEvaluationScoresTheAudioFed() {
        // 600 ms of tone followed by 600 ms of silence, at 16 samples per millisecond: 9600 + 9600
        // = 19200 samples.
        short[] audio = concat(tone(600, 8000), new short[600 * 16]);
        AudioFeed.play(audio);
        TAIOralController controller = new TAIOralController(config(KEY, 0, "apple|banana").build());
        controller.startOralEvaluation(recorder, recorder);
        // No stop call is made, so stops reaches 1 only when the feed runs dry and recording ends
        // by itself.
        waitFor("the end of the audio", () -> recorder.stops == 1);

        assertEquals(1, recorder.starts);
        assertEquals(audio.length, recorder.samples);
        assertTrue(recorder.volumes > 0);
        // One intermediate answer per 640 samples: 19200 / 640 gives 30 messages.
        assertEquals(audio.length / 640, recorder.messages.size());
        JsonArray last = words(recorder.messages.get(recorder.messages.size() - 1));
        assertEquals("apple", last.get(0).getAsJsonObject().get("Word").getAsString());
        // Accuracy splits between the two reference words: above 90 for the first and below 10 for
        // the second.
        assertTrue(accuracy(last, 0) > 90);
        assertTrue(accuracy(last, 1) < 10);
        assertEquals(1, recorder.finals.size());
        // The single final answer carries the same words as the last intermediate one.
        assertEquals(last, words(recorder.finals.get(0)));
    }

    @Test
    public void stopGivesAFinalAnswerAndCancelNone() {
        // 5000 ms of tone is far more than either controller gets to read, so stop and cancel both
        // interrupt the feed.
        AudioFeed.play(tone(5000, 8000));
        TAIOralController stopped = new TAIOralController(config(KEY, 0, "apple").build());
        stopped.startOralEvaluation(recorder, recorder);
        waitFor("a first answer", () -> !recorder.messages.isEmpty());
        // The assertions run without waiting, so stopOralEvaluation has already delivered its stop
        // and final callbacks when it returns.
        stopped.stopOralEvaluation();
        assertEquals(1, recorder.stops);
        assertEquals(1, recorder.finals.size());
        assertTrue(accuracy(words(recorder.finals.get(0)), 0) > 90);

        TAIOralController cancelled = new TAIOralController(config(KEY, 0, "apple").build());
        cancelled.startOralEvaluation(recorder, recorder);
        waitFor("a second start", () -> recorder.starts == 2);
        // The first cancel returns true and ends the recording without adding a final answer, so
        // finals stays at one. A second cancel returns false.
        assertTrue(cancelled.cancelOralEvaluation());
        assertEquals(2, recorder.stops);
        assertEquals(1, recorder.finals.size());
        assertFalse(cancelled.cancelOralEvaluation());
        // Fewer than 80000 samples were read, so neither controller played the feed to its end.
        assertTrue(AudioFeed.position() < 5000 * 16);
    }

    @Test
    public void fileModeEvaluatesTheRecordedAudio() {
        // 500 ms of silence then 500 ms of tone, written as little-endian 16-bit PCM bytes. The
        // first word should score low and the second high, the reverse of the streaming test.
        short[] audio = concat(new short[500 * 16], tone(500, 8000));
        ByteBuffer pcm = ByteBuffer.allocate(audio.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(audio);
        TAIOralController controller = new TAIOralController(
                config(KEY, 1, "book car").recordAudioData(pcm.array()).build());
        // The one-argument start takes no state listener and reads the bytes from recordAudioData,
        // so neither start callbacks nor intermediate messages are expected.
        controller.startOralEvaluation(recorder);
        waitFor("the final answer", () -> !recorder.finals.isEmpty());

        JsonArray words = words(recorder.finals.get(0));
        assertTrue(accuracy(words, 0) < 10);
        assertTrue(accuracy(words, 1) > 90);
        assertEquals(0, recorder.starts);
        assertTrue(recorder.messages.isEmpty());
    }

    @Test
    public void silenceStopsTheEvaluationWhenVadAutoStopIsOn() {
        // 400 ms of tone, 2400 ms of silence, then 2000 ms more of tone. With auto-stop on,
        // recording should end inside the silence, before the last tone is read.
        AudioFeed.play(concat(tone(400, 8000), new short[2400 * 16], tone(2000, 8000)));
        TAIOralController controller = new TAIOralController(config(KEY, 0, "apple")
                .enableVAD(true).vadInterval(500L).stopOnVadDetected(true).build());
        controller.startOralEvaluation(recorder, recorder);
        waitFor("the end of the recording", () -> recorder.stops == 1);

        // Exactly one VAD event ends the recording, and a final answer still follows it.
        assertEquals(1, recorder.vads);
        assertEquals(1, recorder.finals.size());
        // vadInterval is raised to 2000 ms: 400 ms of tone, then 2000 ms of silence.
        assertEquals(2400 * 16, recorder.samples);
    }

    @Test
    public void failedRequestsEndTheRecordingWithoutAFinalAnswer() {
        AudioFeed.play(tone(3000, 8000));
        // With a key that differs from the server's, the refusal arrives through onMessage with a
        // non-zero code and a null result, and recording stops after that single message.
        new TAIOralController(config("wrong-key", 0, "apple").build()).startOralEvaluation(recorder, recorder);
        waitFor("the end of the recording", () -> recorder.stops == 1);
        JsonObject answer = JsonParser.parseString(recorder.messages.get(0)).getAsJsonObject();
        assertTrue(answer.get("code").getAsInt() != 0);
        assertTrue(answer.get("result").isJsonNull());
        assertEquals(1, recorder.messages.size());

        // The timestamp carries the clock offset: one an hour off is refused.
        QCloudServiceTimeManager.getInstance().setDiffTime(-3600);
        new TAIOralController(config(KEY, 0, "apple").build()).startOralEvaluation(recorder, recorder);
        waitFor("the end of the recording", () -> recorder.stops == 2);
        assertTrue(JsonParser.parseString(recorder.messages.get(1)).getAsJsonObject().get("code").getAsInt() != 0);

        // With the server stopped, the request cannot connect. This surfaces through onError as a
        // ClientException rather than through onMessage, and recording still stops.
        server.stop();
        new TAIOralController(config(KEY, 0, "apple").build()).startOralEvaluation(recorder, recorder);
        waitFor("the end of the recording", () -> recorder.stops == 3);
        assertEquals(1, recorder.clientErrors);
        // None of the three failures produced a final answer.
        assertTrue(recorder.finals.isEmpty());
    }

    /**
     * Callbacks arrive on worker threads, so the lists are copy-on-write and the counters
     * volatile, letting the test thread polling in waitFor see each update.
     */
    private static final class Recorder implements TAIListener, OralEvaluationStateListener {
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<String> finals = new CopyOnWriteArrayList<>();
        volatile int starts;
        volatile int stops;
        volatile int samples;
        volatile int volumes;
        volatile int vads;
        volatile int clientErrors;

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }

        @Override
        public void onFinish(String message) {
            finals.add(message);
        }

        @Override
        public void onError(OralEvaluationRequest request, ClientException clientException,
                ServerException serverException, String response) {
            // Only client-side errors are expected here, so a server error makes the assertion
            // fail on the callback thread.
            assertNotNull(clientException);
            assertNull(serverException);
            clientErrors++;
        }

        @Override
        public void onStartRecord(OralEvaluationRequest request) {
            starts++;
        }

        @Override
        public void onStopRecord(OralEvaluationRequest request) {
            stops++;
        }

        @Override
        public void onAudioData(short[] audioData, int length) {
            // Adds up each chunk's length, so samples totals everything the recorder delivered.
            samples += length;
        }

        @Override
        public void onVolumeDb(float decibel) {
            volumes++;
        }

        @Override
        public void onVad() {
            vads++;
        }
    }
}
