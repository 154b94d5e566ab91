/*
 * Writes to the platform log under one fixed tag: debug lines formatted with String.format, and
 * errors with their stack trace.
 */
package io;

import android.util.Log;

public class Logger {
    private static final String TAG = "FMA";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }
}
