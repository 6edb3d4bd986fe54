// Stand-in for Crashlytics, the crash-report service, which is not served: what it is given goes
// to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void log(String message) {
        // Crashlytics itself adds this to reports, not logcat.
        Log.i(TAG, message);
    }
}
