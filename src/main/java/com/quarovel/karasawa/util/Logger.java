package com.quarovel.karasawa.util;

import android.util.Log;

/**
 * Writes the app's log lines under one tag.
 */
public class Logger implements Constants {

    private static final String TAG = "karasawa";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
