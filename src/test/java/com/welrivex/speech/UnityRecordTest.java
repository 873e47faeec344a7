/*
 * Runs UnityRecord end to end under Robolectric against a local evaluation server that signs with
 * KEY, feeding it audio through AudioFeed and collecting every callback in heard. setUp starts the
 * server, builds a bare Activity, binds the recording service and grants RECORD_AUDIO, and
 * tearDown undoes these. Each test builds its own UnityRecord and idles the main looper so it can
 * connect. It then polls heard with waitFor, because results arrive asynchronously.
 */
package com.welrivex.speech;

import static com.welrivex.speech.AudioFeed.sleep;
import static com.welrivex.speech.AudioFeed.tone;
import static com.welrivex.speech.AudioFeed.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.EvaluationServer;

@RunWith(RobolectricTestRunner.class)
public class UnityRecordTest {

    private static final String KEY = "game-secret-key";
    /**
     * Callbacks can land off the test thread while waitFor polls this list, so it has to take
     * concurrent reads and writes.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final AudioRecordService.AudioRecordCallback callback = new AudioRecordService.AudioRecordCallback() {
        @Override
        public void onRecordingStarted() {
            heard.add("started");
        }

        @Override
        public void onRecordingStopped() {
            heard.add("stopped");
        }

        @Override
        public void onRecordingResult(String result) {
            heard.add(result);
        }
    };
    private EvaluationServer server;
    private AudioRecordService service;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = Host.startEvaluationServer(KEY);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        service = Host.bindAudioRecordService(game.getApplication());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop();
        // Clears the shadow's audio source so that nothing played in one test is read in the next.
        ShadowAudioRecord.clearSource();
    }

    private boolean finished() {
        // Matches the server's "final":1 marker, which the server writes without spaces, anywhere
        // in a collected line.
        return heard.stream().anyMatch(line -> line.contains("\"final\":1"));
    }

    @Test
    public void startBeforeConnectionIsReplayedWithTheCredentials() {
        AudioFeed.play(tone(400, 8000));
        UnityRecord record = new UnityRecord(game, callback, 1400, "game-secret-id", KEY);
        record.startRecording("apple|banana");
        // Nothing is reported before the main looper runs, so the start is held, and the asserts
        // below show it is carried out afterwards.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the final result", this::finished);
        assertEquals("started", heard.get(0));
        // Equal scores for both words mean that each half of the audio measured the same loudness.
        assertTrue(heard.toString(), heard.contains("apple:100.00:83.39|banana:100.00:83.39"));

        heard.clear();
        AudioFeed.play(tone(400, 8000));
        // A key other than the server's makes every signature mismatch, so the server answers code
        // 4001 with a null result, and only the start and stop callbacks are expected.
        UnityRecord wrongKey = new UnityRecord(game, callback, 1400, "game-secret-id", "wrong-key");
        shadowOf(Looper.getMainLooper()).idle();
        wrongKey.startRecording("apple|banana");
        waitFor("the refusal", () -> heard.contains("stopped"));
        assertEquals(List.of("started", "stopped"), heard);
    }

    @Test
    public void pauseHoldsTheAudioUntilResume() {
        AudioFeed.play(tone(1500, 8000));
        UnityRecord record = new UnityRecord(game, callback, 1400, "game-secret-id", KEY);
        shadowOf(Looper.getMainLooper()).idle();
        // A pause before the start must not block it, because a result is still expected below.
        record.pauseRecording();
        record.startRecording("apple");
        waitFor("a first result", () -> heard.size() > 1);
        record.pauseRecording();
        sleep(300); // the slice being read when the pause came still goes on
        // Read position, result count and cache size are recorded here, and all three must stay
        // put while paused.
        int read = AudioFeed.position();
        int results = heard.size();
        File pcm = new File(game.getFilesDir(), "tencent_audio_sdk_cache/record.pcm");
        long cached = pcm.length();
        sleep(500);
        assertEquals(read, AudioFeed.position());
        assertEquals(results, heard.size());
        assertEquals(cached, pcm.length());

        record.resumeRecording();
        waitFor("the final result", this::finished);
        // After resume the whole tone is read: 1500 × 16 = 24000 positions, with 48000 bytes
        // cached below, two per position.
        assertEquals(1500 * 16, AudioFeed.position());
        // Resuming must not report a second start.
        assertEquals(1, heard.stream().filter("started"::equals).count());
        waitFor("the whole recording cached", () -> pcm.length() == 1500 * 16 * 2);
    }
}
