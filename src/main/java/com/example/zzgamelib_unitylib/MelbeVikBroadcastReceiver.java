/*
 * Forwards selected system and app broadcasts to the Unity object "GameAppManager" as
 * UnitySendMessage calls. A caller first passes an Activity to registerReceiver, which creates a
 * new receiver, subscribes it to two custom actions and the screen on/off actions, and returns it.
 * The caller must keep that returned object and later pass it, with the same Activity, to
 * unregisterReceiver. Delivery then runs through onReceive for as long as the registration lasts.
 */
package com.example.zzgamelib_unitylib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/// <summary>
/// Unity广播接收器
/// 这个广播接收器的作用是接收来自其他应用的广播消息，并将消息发送给Unity的GameObject。
/// </summary>
public class MelbeVikBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every received broadcast is first sent to ReceiveAndroidMessageAll. There is no colon
        // after "message", so action X with message "hi" gives "action:X,messagehi", and a missing
        // extra gives "messagenull".
        String action = intent.getAction();
        Log.d("BroadcastReceiver", "Received message action: " + action);
        
        // 调用 Unity 方法并传递消息
        UnityPlayer.UnitySendMessage("GameAppManager", "ReceiveAndroidMessageAll", "action:" + action + ",message" + intent.getStringExtra("message"));
        // Both custom actions pass only the "message" extra to the same Unity method. Any other
        // action ends after the ReceiveAndroidMessageAll call.
        if("cn.melbevik.ACTION_SEND_MESSAGE".equals(action)) {
            UnityPlayer.UnitySendMessage("GameAppManager", "ReceiveAndroidMessage", intent.getStringExtra("message"));
        }
        else if("cn.melbevik.world.ACTION_RECEIVE_MESSAGE".equals(action)){
            UnityPlayer.UnitySendMessage("GameAppManager", "ReceiveAndroidMessage", intent.getStringExtra("message"));
        }
        else if("android.intent.action.SCREEN_OFF".equals(action)){
            // The screen actions carry no payload, so an empty string is sent.
            UnityPlayer.UnitySendMessage("GameAppManager", "DeviceScreenOff", "");
        }
        else if("android.intent.action.SCREEN_ON".equals(action)){
            UnityPlayer.UnitySendMessage("GameAppManager", "DeviceScreenOn", "");
            
        }
    }
    
    /**
     * 注册广播接收器
     * @param context 上下文 通常是Activity
     */
    public static Object registerReceiver(Object context) {
        // Parameters are typed Object, so this check is the only type guard. A null return means
        // nothing was registered.
        if(!(context instanceof Activity)) {
            Log.e("BroadcastReceiver", "registerReceiver: invalid activity object");
            return null;
        }
        Activity activity = (Activity) context;
        MelbeVikBroadcastReceiver receiver = new MelbeVikBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.melbevik.ACTION_SEND_MESSAGE");
        intentFilter.addAction("cn.melbevik.world.ACTION_RECEIVE_MESSAGE");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        // From API 34 on, registering with non-system actions needs an export flag.
        // RECEIVER_EXPORTED lets the custom actions arrive from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 (API 34) 及以上版本
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            // Android 14 以下版本
            activity.registerReceiver(receiver, intentFilter);
        }
        // Each call creates a separate receiver, so this instance is what must be unregistered.
        return receiver;
    }
        
    /** 
     * 注销广播接收器
     * @param context 注册时使用的Activity
     * @param receiver 注册时返回的接收器
     */
    public static void unregisterReceiver(Object context,Object receiver ) {
        // A mismatched pair is only logged, and nothing is unregistered.
        if(context instanceof Activity && receiver instanceof MelbeVikBroadcastReceiver) {
            Activity activity = (Activity) context;
            MelbeVikBroadcastReceiver melbeVikBroadcastReceiver = (MelbeVikBroadcastReceiver) receiver;
            activity.unregisterReceiver(melbeVikBroadcastReceiver);
        }
        else {
            Log.e("BroadcastReceiver", "unregisterReceiver: invalid parameters");

        }
    }
}
