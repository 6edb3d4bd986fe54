/*
 * Adds connectivity tracking on top of BaseActivity: a broadcast receiver for connectivity changes
 * recomputes the inherited connected flag that the ad methods read. Subclasses opt in by calling
 * registerConnectivityReceiver, and onDestroy unregisters the receiver when one is present.
 */
package com.pet.connect.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

@SuppressLint("Registered")
public class NetworkActivity extends BaseActivity {
    protected ConnectivityReceiver connectivityReceiver;

    /**
     * A network that is still connecting counts as connected; a missing service or any exception
     * gives false.
     */
    private static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager conManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager == null) return false;
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    protected final void updateConnectionState() {
        connected = isNetworkConnected(this);
        Log.d("ntmod", "isConnected: " + connected);
    }

    final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.d("ntmod", "onReceive");
            // The intent's contents are ignored, and the active network is queried again.
            updateConnectionState();
        }
    }

    protected final void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers activities that never registered, because unregistering a receiver
        // that was never registered throws.
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
    }
}
