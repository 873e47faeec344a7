/*
 * Forwards each level straight to the matching android.util.Log call, with no switch that turns it
 * off.
 */
package com.lorriria.av.utils;

import android.util.Log;

/**
 * Log lines of this package, handed on to android.util.Log.
 */
public class QLog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
