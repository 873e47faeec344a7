/*
 * Four volatile switches, read on every call, decide which levels reach android.util.Log. Debug
 * starts off and the rest on. info can only be turned off here, and warn and error only turned on.
 */
package com.tencent.cloud.soe.log;

import android.util.Log;

/**
 * The SDK's log switches, one a level, gating android.util.Log.
 */
public class AAILogger {

  /**
   * Volatile so that a switch flipped on one thread applies at once to logging on others.
   */
  private static volatile boolean debug = false;
  private static volatile boolean info = true;
  private static volatile boolean warn = true;
  private static volatile boolean error = true;

  public static void enableDebug() {
    debug = true;
  }

  public static void disableDebug() {
    debug = false;
  }

  public static void disableInfo() {
    info = false;
  }

  public static void enableWarn() {
    warn = true;
  }

  public static void enableError() {
    error = true;
  }

  public static void debug(String tag, String message) {
    if (debug) {
      Log.d(tag, message);
    }
  }

  public static void info(String tag, String message) {
    if (info) {
      Log.i(tag, message);
    }
  }

  public static void warn(String tag, String message) {
    if (warn) {
      Log.w(tag, message);
    }
  }

  public static void error(String tag, String message) {
    if (error) {
      Log.e(tag, message);
    }
  }
}
