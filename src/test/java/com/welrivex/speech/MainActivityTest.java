/*
 * Tests MainActivity through its buttons, with a bound AudioRecordService, a local
 * EvaluationServer and the AudioFeed microphone, checking results through what the activity logs.
 * Each test taps a button and idles the main looper, then waits on the log, because results arrive
 * from other threads. The tests cover a full evaluation of the screen's word list, cancel and
 * restart, unbinding on destroy, the permission screen's grant and denial paths, and the PCM and
 * WAV files a recording leaves in the app's files folder.
 */
package com.welrivex.speech;

import static com.welrivex.speech.AudioFeed.concat;
import static com.welrivex.speech.AudioFeed.tone;
import static com.welrivex.speech.AudioFeed.waitFor;
import static com.welrivex.speech.Host.screenLog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalralin.soe.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.EvaluationServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The key the service signs with until setRecordPara hands it another. */
    private static final String KEY = "YOUR_SECRET_KEY";
    private final Application app = RuntimeEnvironment.getApplication();
    private EvaluationServer server;
    private AudioRecordService service;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The server property and the bound service must exist before setup, when the activity
        // binds.
        server = Host.startEvaluationServer(KEY);
        service = Host.bindAudioRecordService(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // The service is destroyed by hand, since it was set up outside the activity's lifecycle.
        service.onDestroy();
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Clicks post work to the main looper, and idling lets it finish before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForResult(String result) {
        waitFor(result, () -> screenLog().contains(result));
    }

    @Test
    public void startEvaluatesTheWordList() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 1200 ms of tone then 1200 ms of silence.
        AudioFeed.play(concat(tone(1200, 8000), new short[1200 * 16]));
        tap(R.id.startBtn);
        waitFor("the final result", () -> screenLog().stream().anyMatch(line -> line.contains("\"final\":1")));

        assertTrue(screenLog().contains("Recording Started"));
        // The entry before the last one holds the scored word list.
        String last = screenLog().get(screenLog().size() - 2);
        // Each entry has the form word:accuracy:number. The pattern expects apple and banana at
        // 100.00 and clock at 0.00 with a second value of 0.00, and the list holds 30 words.
        assertTrue(last, last.matches("apple:100\\.00:\\d+\\.\\d\\d\\|banana:100\\.00:.*\\|clock:0\\.00:0\\.00"));
        assertEquals(30, last.split("\\|").length);
        // While recording, the service runs in the foreground with a notification on its own
        // channel.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("AudioRecordChannel"));
    }

    @Test
    public void cancelStopsAndStartWorksAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioFeed.play(tone(5000, 8000));
        tap(R.id.startBtn);
        // Only a first scored line is awaited, so cancel lands while most of the 5000 ms tone is
        // still unread.
        waitFor("a first result", () -> screenLog().stream().anyMatch(line -> line.startsWith("apple:")));
        tap(R.id.cancelBtn);
        assertTrue(screenLog().contains("Recording Stopped"));
        assertTrue(AudioFeed.position() < 5000 * 16);

        // The log is cleared so that the second run's checks see only its own lines.
        ShadowLog.clear();
        AudioFeed.play(tone(600, 8000));
        tap(R.id.startBtn);
        waitFor("the final result", () -> screenLog().stream().anyMatch(line -> line.contains("\"final\":1")));
        assertTrue(screenLog().contains("Recording Started"));
        // The second run reads all 9600 samples, because play() reset the position to zero.
        assertEquals(600 * 16, AudioFeed.position());
    }

    @Test
    public void leavingTheScreenUnbindsTheService() {
        // Setup left exactly one bound connection, and destroying the screen must release it.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        screen.destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Start without RECORD_AUDIO: the permission screen opens, as the system would start it. */
    private PermissionRequestActivity startWithoutPermission() {
        tap(R.id.startBtn);
        // Robolectric records started activities instead of launching them, so the test builds the
        // permission screen from that intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), intent.getComponent().getClassName());
        // The text to evaluate is held in a static before the permission screen opens, so it can
        // be replayed once permission is granted.
        assertTrue(AudioRecordService.pendingEvaText.startsWith("apple|banana|"));
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }

    @Test
    public void grantedPermissionReplaysTheStoredText() {
        AudioFeed.play(tone(600, 8000));
        PermissionRequestActivity permissionScreen = startWithoutPermission();
        assertTrue(!screenLog().contains("Recording Started"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        permissionScreen.onRequestPermissionsResult(1001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Either answer finishes the permission screen, but only a grant starts recording.
        assertTrue(permissionScreen.isFinishing());
        assertTrue(screenLog().contains("Recording Started"));
        waitFor("a result", () -> screenLog().stream().anyMatch(line -> line.startsWith("apple:100.00:")));
    }

    @Test
    public void deniedPermissionStartsNothing() {
        PermissionRequestActivity permissionScreen = startWithoutPermission();
        permissionScreen.onRequestPermissionsResult(1001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Permissions denied. Cannot start recording.", ShadowToast.getTextOfLatestToast());
        assertTrue(permissionScreen.isFinishing());
        assertTrue(!screenLog().contains("Recording Started"));
    }

    @Test
    public void recordingIsCachedAsPcmAndWav() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Two 300 ms tones at different amplitudes, so a reordered or cut copy would not match.
        short[] audio = concat(tone(300, 3000), tone(300, 12000));
        AudioFeed.play(audio);
        tap(R.id.startBtn);
        File folder = new File(app.getFilesDir(), "tencent_audio_sdk_cache");
        File wav = new File(folder, "record.wav");
        // 9600 samples make 19200 data bytes, so the complete WAV is 19244 bytes.
        waitFor("the WAV file", () -> wav.length() == 44 + audio.length * 2);

        assertArrayEquals(audio, AudioFeed.samplesOf(new File(folder, "record.pcm")));
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath()), 0, 44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes, 36 + 19200 = 19236. Offset 28
        // is the byte rate, 16000 samples times 2 bytes, and offset 40 is the data size, 19200.
        assertEquals(36 + audio.length * 2, header.getInt(4));
        assertEquals(16000 * 2, header.getInt(28));
        assertEquals(audio.length * 2, header.getInt(40));
        assertArrayEquals(audio, AudioFeed.readWav(wav));
    }
}
