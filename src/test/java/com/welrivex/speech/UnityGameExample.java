/*
 * Plays the game's side in order. It binds the audio service and starts a UnityRecord session on a
 * word list, pausing it about halfway through the WAV and resuming it, then stopping after the
 * final result. It then sends the four broadcast actions through MelbeVikBroadcastReceiver and
 * runs a fade-in and a fade-out on an AnimatedWebView. The callback lines, the game log and the
 * view's final visibility are printed for reading, not asserted.
 */
package com.welrivex.speech;

import static com.welrivex.speech.AudioFeed.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.dralanix.uniwebview.AnimatedWebView;
import com.example.zzgamelib_unitylib.MelbeVikBroadcastReceiver;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.EvaluationServer;

/**
 * The example: does the Unity game's part under Robolectric, with the evaluation stand-in on
 * 127.0.0.1 and the microphone fed from the WAV file that -Dwav names, and prints what reached the
 * game and the callback. Not part of the test run:
 * mvn test -Dtest=UnityGameExample -Dwav=speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private static final String KEY = "game-secret-key";

    @Test
    public void run() throws Exception {
        EvaluationServer server = Host.startEvaluationServer(KEY);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Bound on the Activity's application before UnityRecord is created, so that its bind
        // finds the service.
        Host.bindAudioRecordService(game.getApplication());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        short[] audio = AudioFeed.readWav(new File(System.getProperty("wav")));
        AudioFeed.play(audio);

        List<String> callback = new CopyOnWriteArrayList<>();
        // The callback only collects lines from whatever thread calls it, hence the copy-on-write
        // list.
        UnityRecord record = new UnityRecord(game, new AudioRecordService.AudioRecordCallback() {
            @Override
            public void onRecordingStarted() {
                callback.add("Recording Started");
            }

            @Override
            public void onRecordingStopped() {
                callback.add("Recording Stopped");
            }

            @Override
            public void onRecordingResult(String result) {
                callback.add(result);
            }
        }, 1400, "game-secret-id", KEY);
        // -Dwords overrides the word list; without it, six words are evaluated.
        record.startRecording(System.getProperty("words", "apple|banana|book|car|cat|chair"));
        shadowOf(Looper.getMainLooper()).idle(); // the service connects and the held start runs
        // Pauses once at least half the samples have been read.
        waitFor("half the audio", () -> AudioFeed.position() >= audio.length / 2);
        record.pauseRecording();
        // The short sleep lets a read already under way finish before the position is noted. The
        // two positions logged a second apart show whether reading stayed paused.
        Thread.sleep(100);
        callback.add("-- paused after " + AudioFeed.position() + " samples");
        Thread.sleep(1000);
        callback.add("-- resumed after " + AudioFeed.position() + " samples");
        record.resumeRecording();
        waitFor("the final result", () -> callback.stream().anyMatch(line -> line.contains("\"final\":1")));
        // Stops only after the final result, so the evaluation has completed.
        record.stopRecording();

        // Registered on the Activity, since registration from an application context returns null.
        Object receiver = MelbeVikBroadcastReceiver.registerReceiver(game);
        for (String action : new String[] {"cn.melbevik.ACTION_SEND_MESSAGE", "cn.melbevik.world.ACTION_RECEIVE_MESSAGE",
                Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            game.sendBroadcast(new Intent(action).putExtra("message", "hello from " + action));
            // Idled after each broadcast so each one is delivered, and its game log lines written,
            // in the order sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        MelbeVikBroadcastReceiver.unregisterReceiver(game, receiver);

        View view = new FrameLayout(game);
        game.setContentView(view);
        AnimatedWebView webView = new AnimatedWebView(view, "UniWebView");
        webView.playTransition(true, "fade-in", 300);
        // Runs 400 ms of looper time, past the 300 ms transition, so each animation ends before
        // the next begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        webView.playTransition(false, "fade-out", 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        System.out.println("== what reached the callback ==");
        callback.forEach(System.out::println);
        System.out.println("== what reached the game ==");
        Host.gameLog().forEach(System.out::println);
        // After the fade-out, the view's visibility shows where the two transitions left it.
        System.out.println("== the web view is " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        server.stop();
    }
}
