/*
 * Writes debug and error lines to the Android log under one tag; String.valueOf makes a null
 * message print as null.
 */
package sdk.internal.core.util;

import android.util.Log;

/**
 * Writes the SDK's messages to Android's log.
 */
public class Logger {

    private static final String TAG = "SDK";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
