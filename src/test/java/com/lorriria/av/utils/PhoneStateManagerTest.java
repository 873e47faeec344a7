/*
 * Drives PhoneStateManager through Robolectric's telephony and audio shadows and records which
 * listener callbacks fire. Each test starts the manager, moves into a call and back, stops the
 * manager and then starts another call. The expected pair "interrupted", "resumed" therefore also
 * proves that stop() detaches the manager from each source.
 */
package com.lorriria.av.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * The listener only appends to heard, so the order of entries is the order in which the
     * manager reported events.
     */
    private final PhoneStateManager manager = new PhoneStateManager(app, new PhoneStateManager.PhoneStatusListener() {
        @Override
        public void onInterruptedByPhoneCall() {
            heard.add("interrupted");
        }

        @Override
        public void onResumedByPhoneCall() {
            heard.add("resumed");
        }
    });

    @Test
    public void callStateReportsInterruptionAndResume() {
        // Granting READ_PHONE_STATE lets the manager follow the call state. The other test leaves
        // it out and gets the same pair from audio mode changes alone.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        manager.start();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        manager.stop();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Idling the main looper runs any callback still queued there before the list is compared,
        // so a late callback after stop() would show up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("interrupted", "resumed"), heard);
    }

    @Test
    public void audioModeReportsInterruptionAndResumeWithoutThePermission() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        manager.start();
        audio.setMode(AudioManager.MODE_IN_CALL);
        // The looper is idled after each mode change so that any callback queued by that change
        // runs before the next one is made.
        shadowOf(Looper.getMainLooper()).idle();
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idle();
        manager.stop();
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("interrupted", "resumed"), heard);
    }
}
