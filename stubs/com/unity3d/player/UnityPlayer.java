/*
 * Plain stand-in for the Unity engine's UnityPlayer, which is not available here: UnitySendMessage
 * only. It logs each message under the tag "UnityPlayer" so that a run can show what reached the
 * game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

  public static void UnitySendMessage(String gameObject, String method, String message) {
    // Only logs here, whereas Unity calls the named method on the named GameObject.
    Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
  }
}
