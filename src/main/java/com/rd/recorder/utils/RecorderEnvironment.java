/*
 * One info line with manufacturer, model and SDK level goes through LogUtil, guarded by a flag
 * that is read and set under the class lock.
 */
package com.rd.recorder.utils;

import android.os.Build;

import com.rd.lib.utils.LogUtil;

/**
 * Logs the device and API level once.
 */
public final class RecorderEnvironment {
    private static boolean logged;

    public static synchronized void init() {
        if (!logged) {
            logged = true;
            LogUtil.i("RecorderEnvironment", "device:" + Build.MANUFACTURER + " " + Build.MODEL
                    + ", api:" + Build.VERSION.SDK_INT);
        }
    }
}
