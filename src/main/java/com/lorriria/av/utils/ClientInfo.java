package com.lorriria.av.utils;

import android.os.Build;

/**
 * Facts about the device this runs on.
 */
public class ClientInfo {

    /**
     * The running Android SDK level.
     */
    public static final int VERSION_SDK_INT = Build.VERSION.SDK_INT;
}
