// Stand-in for Firebase Analytics, which is not served: each event goes to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * Context is ignored; Firebase itself rejects null.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String event, Bundle bundle) {
        Log.i("FirebaseAnalytics", event + " " + bundle);
    }
}
