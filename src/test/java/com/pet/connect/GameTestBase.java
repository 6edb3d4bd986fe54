/*
 * Base for Robolectric tests of GameActivity: before each test, AsyncTask work is caught in tasks
 * and the static singletons are cleared, and start launches the activity through its whole
 * start-up and drains the main looper. The helpers read views, tap tiles by padded position, and
 * move the paused looper clock either by the fixed match delay or, with real sleeps, until a
 * condition holds.
 */
package com.pet.connect;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onet.pet.connect.R;
import com.pet.connect.board.BoardView;
import com.pet.connect.board.PointPair;

import com.pet.connect.activity.GameActivity;
import com.pet.connect.prefs.PrefsManager;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts GameActivity from the manifest's launcher entry. AsyncTasks (the countdown, the music
 * download) wait in tasks until a test runs them, since Robolectric's clock makes the countdown
 * end at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Runnables of AsyncTasks in the order they were submitted; none runs until a test calls run()
     * on one, which then executes on the test thread.
     */
    protected final List<Runnable> tasks = new ArrayList<>();
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void resetProcess() {
        // Set before start, so even the first tasks the activity submits land in the list.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // a new process: the singletons of the last test held its application
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    protected GameActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.onet.pet.connect");
        // setup() takes the activity from create through resume and makes it visible; the idle
        // after it drains what those steps posted.
        controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        idle();
        return activity = controller.get();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    // the countdown is the last AsyncTask started
    protected void runCountdown() {
        // Runs it on the test thread, then idles so its posted updates reach the views.
        tasks.get(tasks.size() - 1).run();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected BoardView board() {
        // The board view is the first child of layout_board.
        return (BoardView) ((ViewGroup) activity.findViewById(R.id.layout_board)).getChildAt(0);
    }

    protected void tap(int row, int column) {
        board().getImg()[row][column].performClick();
    }

    // taps a removable pair, as the hint finds it, and lets the match clear
    protected void matchAPair() {
        // Needs a removable pair on the board; element 1 holds its two tiles.
        PointPair pair = board().game.getSolvedPairs().get(1);
        tap(pair.startPoint.x, pair.startPoint.y);
        tap(pair.endPoint.x, pair.endPoint.y);
        waitForTheMatch();
    }

    // runs the main looper, and the clock that other threads keep, until what they do has come
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 50 ms of both real and looper time, about 15 s, before the
        // assertion fails.
        for (int tries = 0; tries < 300 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    // the matched tiles go 250 ms after the second tap
    protected static void waitForTheMatch() {
        // Advances only the looper clock; no real time passes.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
    }
}
