/*
 * Stand-in for Google's Firebase Crashlytics (com.google.firebase.crashlytics), which reports
 * errors to Google's service and needs the maker's project keys. This one sends nothing: it
 * writes each recorded exception to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
