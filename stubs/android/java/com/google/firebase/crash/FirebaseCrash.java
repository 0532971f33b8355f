// Stand-in for Firebase Crash Reporting: everything goes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

/** Crash-report calls, written to the Android log. */
public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
