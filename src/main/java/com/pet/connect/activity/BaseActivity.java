/*
 * Full-screen, title-less base activity that holds the analytics handle, a single reusable toast
 * and a temporary ad overlay view. Both ad methods show the overlay and hide it again 3 seconds
 * later. They do nothing until a subclass sets adsReady, which onCreate resets to false, and they
 * read the connected flag that subclasses keep up to date. Interstitial display is also throttled
 * through a shared timestamp and a delay in seconds read from preferences.
 */
package com.pet.connect.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onet.pet.connect.R;
import com.pet.connect.prefs.PrefsManager;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    /**
     * Static, so the throttle window is shared by every activity instance in the process.
     */
    private static long lastAdShowTime;
    /**
     * The toast currently on screen; it is cancelled before a new one is made, so a new message
     * replaces the old one instead of waiting behind it.
     */
    private Toast toast;
    protected boolean connected;
    protected boolean adsReady;
    protected FirebaseAnalytics analytics;
    protected boolean pendingAd = false;
    protected boolean adAllowed = true;
    protected boolean rewardPending = false;
    protected boolean adsEnabled = true;

    private void showAdsView() {
        try {
            // If the layout has no overlay view, findViewById returns null and setVisibility
            // throws; the exception is logged instead of crashing the activity.
            findViewById(R.id.init_ads_v2).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    protected final void showRewardAd() {
        // Unlike showAd, rewards skip the recent-install check and the time throttle.
        if (!adsReady)
            return;
        showAdsView();
        // new Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread.
        new Handler().postDelayed(this::hideAdsView, 3000);
        try {
            if (rewardPending)
                rewardPending = false;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // When offline, the error toast is shown and the overlay is hidden at once instead of
        // after 3 seconds.
        if (!connected) {
            showToast(getString(R.string.reward_network_error));
            hideAdsView();
        }
    }

    public final void logEvent(String event) {
        Bundle bundle = new Bundle();
        analytics.logEvent(event, bundle);
    }

    protected final void showAd(boolean checkSavedTime) {
        if (!adsReady)
            return;
        if (GameActivity.isRecentInstall)
            return;
        // Passing false for checkSavedTime skips the throttle. With the default of 480 seconds the
        // limit is 480000 ms, so an ad shown 300 s ago (300000 ms) blocks this one.
        if (checkSavedTime && System.currentTimeMillis() - lastAdShowTime < 1000 * PrefsManager.getInstance(this).preferences.getInt("TIME_DELAY_SHOW_ADS", 480))
            return;
        showAdsView();
        // The timestamp is recorded before the connectivity check, so an offline attempt also
        // restarts the throttle window.
        lastAdShowTime = System.currentTimeMillis();
        new Handler().postDelayed(this::hideAdsView, 3000);
        try {
            if (pendingAd)
                pendingAd = false;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (!connected)
            hideAdsView();
    }

    protected void hideAdsView() {
        try {
            findViewById(R.id.init_ads_v2).setVisibility(View.GONE);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public final void showToast(String text) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public final void showToastLong(String text) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so subclasses need to call
        // setContentView after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        adsReady = false;
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
