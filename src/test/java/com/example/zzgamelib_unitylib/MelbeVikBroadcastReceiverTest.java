/*
 * Checks under Robolectric that the receiver registered on an Activity passes each of four
 * broadcast actions to the game as two logged calls: a general one carrying the action and message
 * extra, then one specific to the action. It also checks that nothing arrives once the receiver is
 * unregistered.
 */
package com.example.zzgamelib_unitylib;

import static com.welrivex.speech.Host.gameLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelbeVikBroadcastReceiverTest {

    /**
     * Sends a broadcast carrying the "hi" message extra, then idles the main looper, since
     * Robolectric delivers broadcasts through it and the log would otherwise still be empty when
     * checked.
     */
    private static void send(Activity activity, String action) {
        activity.sendBroadcast(new Intent(action).putExtra("message", "hi"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registeredActionsReachTheGameUntilUnregistered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering from an application context returns null. The exact eight-entry list below
        // also shows that nothing it might have set up hears the broadcasts.
        assertNull(MelbeVikBroadcastReceiver.registerReceiver(activity.getApplicationContext()));
        Object receiver = MelbeVikBroadcastReceiver.registerReceiver(activity);

        send(activity, "cn.melbevik.ACTION_SEND_MESSAGE");
        send(activity, "cn.melbevik.world.ACTION_RECEIVE_MESSAGE");
        send(activity, Intent.ACTION_SCREEN_OFF);
        send(activity, Intent.ACTION_SCREEN_ON);
        assertEquals(List.of(
                "GameAppManager.ReceiveAndroidMessageAll(action:cn.melbevik.ACTION_SEND_MESSAGE,messagehi)",
                "GameAppManager.ReceiveAndroidMessage(hi)",
                "GameAppManager.ReceiveAndroidMessageAll(action:cn.melbevik.world.ACTION_RECEIVE_MESSAGE,messagehi)",
                "GameAppManager.ReceiveAndroidMessage(hi)",
                "GameAppManager.ReceiveAndroidMessageAll(action:android.intent.action.SCREEN_OFF,messagehi)",
                "GameAppManager.DeviceScreenOff()",
                "GameAppManager.ReceiveAndroidMessageAll(action:android.intent.action.SCREEN_ON,messagehi)",
                "GameAppManager.DeviceScreenOn()"), gameLog());

        MelbeVikBroadcastReceiver.unregisterReceiver(activity, receiver);
        send(activity, "cn.melbevik.ACTION_SEND_MESSAGE");
        // Eight is the length of the list above, so any extra entry would mean the unregistered
        // receiver still heard the broadcast.
        assertEquals(8, gameLog().size());
    }
}
