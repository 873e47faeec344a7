/*
 * Binds the audio service, feeds the microphone from the WAV file and launches the app's launcher
 * activity. It then taps start, waits until the whole file has been read and a final result has
 * been logged, and taps cancel. Finally it prints the screen's log and the cached WAV's path and
 * size, with no assertions.
 */
package com.welrivex.speech;

import static com.welrivex.speech.AudioFeed.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalralin.soe.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EvaluationServer;

/**
 * The start: the demo screen run as a user runs it, with Robolectric as the Android host, the
 * evaluation stand-in on 127.0.0.1 and the microphone fed from the WAV file that -Dwav names. It
 * does the host's part and the user's taps only. Not part of the test run:
 * mvn test -Dtest=DemoStart -Dwav=speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class DemoStart {

    @Test
    public void run() throws Exception {
        // The demo screen hands no credentials over, so the service signs with its own default key.
        EvaluationServer server = Host.startEvaluationServer("YOUR_SECRET_KEY");
        Application app = RuntimeEnvironment.getApplication();
        // The service is bound before the activity is created, so the activity's bind request
        // finds it.
        Host.bindAudioRecordService(app);
        short[] audio = AudioFeed.readWav(new File(System.getProperty("wav")));
        AudioFeed.play(audio);

        // The launcher activity is looked up from the manifest rather than named, so the run uses
        // whichever screen the app opens with.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // Idling runs whatever the screen's setup posted to the main looper before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
        // The permission is granted before the start tap that needs it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        screen.findViewById(R.id.startBtn).performClick();
        waitFor("the audio to play", () -> AudioFeed.position() == audio.length);
        waitFor("the final result", () -> Host.screenLog().stream().anyMatch(line -> line.contains("\"final\":1")));
        // Cancel comes only after the final result, closing the session the way a user would.
        screen.findViewById(R.id.cancelBtn).performClick();

        File wav = new File(app.getFilesDir(), "tencent_audio_sdk_cache/record.wav");
        // 44 header bytes plus two bytes per sample, so the length matches only once every sample
        // has been written.
        waitFor("the cached WAV file", () -> wav.length() == 44 + audio.length * 2);
        System.out.println("== what the screen's callback logged ==");
        Host.screenLog().forEach(System.out::println);
        System.out.println("== cached audio: " + wav + " (" + wav.length() + " bytes)");
        server.stop();
    }
}
