package com.rd.lib.utils;

import android.util.Log;

/**
 * Stand-in for LogUtil of the maker's utility library: logs to android.util.Log, info lines
 * only while debug is on.
 */
public class LogUtil {
    private static boolean debug = false;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
