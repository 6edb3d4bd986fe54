/*
 * Drives GameActivity through whole sessions: each test starts it through GameTestBase, taps views
 * or calls its click handlers, and checks labels, visibility, toasts, started intents and the
 * values PrefsManager keeps. Time is controlled by running the caught countdown by hand or
 * advancing the looper, and the network is set through the shadow ConnectivityManager's active
 * network plus a connectivity broadcast.
 */
package com.pet.connect.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.onet.pet.connect.R;
import com.pet.connect.GameTestBase;
import com.pet.connect.audio.SoundEffects;
import com.pet.connect.prefs.PrefsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

public class GameActivityTest extends GameTestBase {

    private static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void tapView(int id) {
        activity.findViewById(id).performClick();
    }

    private ProgressBar timer() {
        return activity.findViewById(R.id.progressBar);
    }

    /**
     * Null entries in getImg are skipped.
     */
    private int tilesShown() {
        int shown = 0;
        for (View[] row : board().getImg())
            for (View tile : row)
                if (tile != null && tile.getVisibility() == View.VISIBLE)
                    shown++;
        return shown;
    }

    private void connect(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network when online, none when offline; the broadcast and idle let the
        // activity see the change before the test goes on.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    // today's daily bonus already given
    private static void skipDailyBonus() {
        // Storing today's date under the daily-bonus key makes start treat the bonus as given, so
        // the resurrect count starts at 0.
        prefs().preferences.edit().putString("DATE_TIME_FIRST_OPEN_GAME_TODAY", PrefsManager.getTodayDate()).apply();
    }

    @Test
    public void startDealsLevelOneAndRunsTheTimer() {
        start();
        assertEquals("Màn 1", text(R.id.textLevel));
        assertEquals("Điểm: 0", text(R.id.textScore));
        // The help label reads counted+free hints: 5 counted and 25 free at the start.
        assertEquals("5+25", text(R.id.textHelp));
        assertEquals(6000, timer().getMax());
        assertEquals(6000, timer().getProgress());
        assertEquals(144, tilesShown());
        View area = activity.findViewById(R.id.layout_board);
        // The board spans 16 of 18 padded cell widths and 9 of 11 heights in whole pixels: an area
        // 1800 × 1100 gives 100 × 16 = 1600 by 100 × 9 = 900.
        assertEquals(area.getWidth() / 18 * 16, board().getWidth());
        assertEquals(area.getHeight() / 11 * 9, board().getHeight());
        // The caught countdown runs to its end at once, leaving the timer empty.
        runCountdown();
        assertEquals(0, timer().getProgress());
    }

    @Test
    public void hintSpendsCountedThenFreeHints() {
        start();
        // A board holding one pair only, at (3,3) and (7,10), so the hint has a single choice.
        int[][] cells = new int[11][18];
        cells[3][3] = cells[7][10] = 4;
        board().game.board = cells;
        activity.helpCount = 1;
        activity.freeHelp = 1;
        // A hint asked for while paused spends nothing.
        tapView(R.id.imgPause);
        activity.onClickHelp(null);
        assertEquals(1, activity.helpCount);
        tapView(R.id.imgPause);

        // Counted hints go first: 1+1 becomes 0+1, then 0+0, and both hinted tiles get an
        // animation.
        activity.onClickHelp(null);
        assertEquals("0+1", text(R.id.textHelp));
        assertNotNull(board().getImg()[3][3].getAnimation());
        assertNotNull(board().getImg()[7][10].getAnimation());
        activity.onClickHelp(null);
        assertEquals("0+0", text(R.id.textHelp));
        // With none left a toast appears and the gift icon animates.
        activity.onClickHelp(null);
        assertEquals("Bạn đã hết lượt gợi ý", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.imgGift).getAnimation());
    }

    @Test
    public void pauseHidesTheBoardAndKeepsTheTime() {
        start();
        timer().setProgress(4000);
        tapView(R.id.imgPause);
        assertEquals(View.GONE, board().getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.textPause));
        // The countdown queued before the pause, run now, leaves the timer and the game as they
        // were.
        int started = tasks.size();
        runCountdown();
        assertEquals(4000, timer().getProgress());
        assertEquals(View.GONE, visibility(R.id.game_over));

        tapView(R.id.imgPause);
        assertEquals(View.VISIBLE, board().getVisibility());
        assertEquals(View.GONE, visibility(R.id.textPause));
        // Resuming queues one new task, and the timer keeps 4000.
        assertEquals(started + 1, tasks.size());
        assertEquals(4000, timer().getProgress());

        // a ready ad shows on a pause, then not again within its delay
        activity.adsReady = true;
        GameActivity.isRecentInstall = false;
        connect(true);
        tapView(R.id.imgPause);
        assertEquals(View.VISIBLE, visibility(R.id.init_ads_v2));
        // After three looper seconds the ad view hides again; the next pause falls within the
        // delay, so no ad shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, visibility(R.id.init_ads_v2));
        tapView(R.id.imgPause);
        tapView(R.id.imgPause);
        assertEquals(View.GONE, visibility(R.id.init_ads_v2));
    }

    @Test
    public void timeOutShowsGameOverWithTheGiftWhenNoBonusIsLeft() {
        skipDailyBonus();
        start();
        // With no resurrect left the game over shows the gift, back keeps it open, and resurrect
        // only shows a toast.
        runCountdown();
        assertEquals(View.VISIBLE, visibility(R.id.game_over));
        assertEquals("Hồi sinh: 0 lượt", text(R.id.game_over_amount_resurect));
        assertEquals(View.VISIBLE, visibility(R.id.game_over_layout_gift));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.game_over));
        tapView(R.id.game_over_btn_resurrect);
        assertEquals("Bạn đã hết lượt hồi sinh", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.game_over));
        tapView(R.id.game_over_btn_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeRunsOutWhileTheMusicDownloads() throws InterruptedException {
        // Deleting the saved music makes start begin the download.
        new File("/data/data/com.onet.pet.connect/background.mp3").delete();
        // the serial executor, busy with the download, runs nothing else
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Every AsyncTask on the default executor lands in tasks and never runs, so the download
        // never ends; only one task lands there, so the countdown runs elsewhere and waitFor gives
        // its thread real time to end the game.
        AsyncTask.setDefaultExecutor(tasks::add);
        try {
            start();
            assertEquals(1, tasks.size());
            waitFor(() -> visibility(R.id.game_over) == View.VISIBLE);
        } finally {
            // Restored in finally because the default executor is static and would carry into
            // later tests.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Test
    public void resurrectSpendsABonusTimeForMoreTime() {
        start();
        runCountdown();
        // Without skipDailyBonus the first start grants 10 resurrects; spending one hides the game
        // over and refills the timer to 500.
        assertEquals("Hồi sinh: 10 lượt", text(R.id.game_over_amount_resurect));
        assertEquals(View.GONE, visibility(R.id.game_over_layout_gift));
        tapView(R.id.game_over_btn_resurrect);
        assertEquals(View.GONE, visibility(R.id.game_over));
        assertEquals(500, timer().getProgress());
        assertEquals(9, prefs().getBonusTime());
    }

    @Test
    public void replayRestartsTheLevelLessItsSolvedPairs() {
        start();
        // One match adds 20 to the score.
        activity.score = 100;
        matchAPair();
        assertEquals("Điểm: 120", text(R.id.textScore));
        activity.onClickReplay(null);
        assertEquals("Chơi lại màn này?", text(R.id.game_yes_no_title));
        // Confirming the replay takes back the 20 earned this round, shows level 1 again and deals
        // all 144 tiles.
        tapView(R.id.game_yes_no_yes);
        assertEquals("Điểm: 100", text(R.id.textScore));
        assertEquals("Màn 1", text(R.id.textLevel));
        assertEquals(144, tilesShown());

        matchAPair();
        // Running out of time and then replaying from the game-over panel closes it and shows a
        // score of 0.
        activity.score = 10;
        runCountdown();
        tapView(R.id.game_over_btn_replay);
        assertEquals(View.GONE, visibility(R.id.game_over));
        assertEquals("Điểm: 0", text(R.id.textScore));
    }

    @Test
    public void exitAsksFirstAndBackClosesDialogs() {
        start();
        // Exit asks through the yes/no dialog, and back closes that dialog and the settings
        // without leaving.
        activity.onClickExit(null);
        assertEquals(View.VISIBLE, visibility(R.id.game_yes_no));
        assertEquals("Thoát trò chơi", text(R.id.game_yes_no_title));
        assertEquals(View.VISIBLE, visibility(R.id.game_yes_no_exit_content));
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.game_yes_no));
        activity.onClickSettings(null);
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.game_settings));
        assertFalse(activity.isFinishing());

        // Back with no dialog open brings up the exit question, whose yes finishes the activity.
        activity.onBackPressed();
        tapView(R.id.game_yes_no_yes);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsToggleSoundAndMusicAndSendMailAndShare() {
        start();
        activity.onClickSettings(null);
        assertEquals(View.VISIBLE, visibility(R.id.game_settings));
        assertEquals(View.GONE, visibility(R.id.img5Star));
        ViewGroup sound = activity.findViewById(R.id.layoutSound);
        sound.performClick();
        assertFalse(activity.soundOn);
        // Turning a setting off hides the second child of its row; musicOn is read by reflection.
        assertEquals(View.GONE, sound.getChildAt(1).getVisibility());
        ViewGroup music = activity.findViewById(R.id.layoutEffect);
        music.performClick();
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "musicOn"));
        assertEquals(View.GONE, music.getChildAt(1).getVisibility());

        tapView(R.id.imgMail);
        // Mail and share each start a chooser wrapping the real intent: a mailto SENDTO, and a
        // SEND whose text ends with the app's package name.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        tapView(R.id.imgShare);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("com.onet.pet.connect"));
        tapView(R.id.imgClose);
        assertEquals(View.GONE, visibility(R.id.game_settings));
    }

    @Test
    public void rateDialogRewardsOnceAndBacksOffOnLater() {
        start();
        // On level 2 and online, exit shows the rate dialog in place of the exit question, and
        // back does not close it.
        connect(true);
        activity.initBoard(2);
        activity.onClickExit(null);
        assertEquals(View.VISIBLE, visibility(R.id.dialog_rate));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.dialog_rate));
        connect(false);
        // Rating while offline only shows a toast and grants nothing: free hints stay 25.
        tapView(R.id.yes);
        assertEquals("Không có kết nối mạng", ShadowToast.getTextOfLatestToast());
        assertEquals(25, activity.freeHelp);

        connect(true);
        activity.onClickExit(null);
        // Later hides the dialog and counts the tap; the next exit goes straight to the exit
        // question.
        tapView(R.id.no);
        assertEquals(View.GONE, visibility(R.id.dialog_rate));
        assertEquals(1, prefs().getCountClickLater());
        activity.onClickExit(null);
        assertEquals(View.GONE, visibility(R.id.dialog_rate));
        assertEquals(View.VISIBLE, visibility(R.id.game_yes_no));
        activity.onBackPressed();

        // Moving the later tap back in time brings the dialog back; rating online opens the store
        // page and grants 10 free hints and 5 resurrects, and the next exit skips the dialog.
        prefs().preferences.edit().putLong("lastTimeClickLater", System.currentTimeMillis() - 43_300_000L).apply();
        activity.onClickExit(null);
        tapView(R.id.yes);
        assertEquals("market://details?id=com.onet.pet.connect", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(35, activity.freeHelp);
        assertEquals(15, prefs().getBonusTime());
        activity.onClickExit(null);
        assertEquals(View.GONE, visibility(R.id.dialog_rate));
        assertEquals(View.VISIBLE, visibility(R.id.game_yes_no));
    }

    @Test
    public void giftAsksForTheRewardAndShowsNoAdWhenNoneIsReady() {
        start();
        activity.onClickGift(null);
        assertEquals(View.VISIBLE, visibility(R.id.game_yes_no_reward_content));
        assertEquals("Xem", text(R.id.game_yes_no_yes));
        // With no ad ready, yes only closes the dialog.
        tapView(R.id.game_yes_no_yes);
        assertEquals(View.GONE, visibility(R.id.game_yes_no));
        assertEquals(View.GONE, visibility(R.id.init_ads_v2));
    }

    @Test
    public void leavingSavesTheGameAndTheNextStartContinuesIt() {
        start();
        matchAPair();
        activity.helpCount = 3;
        String matrix = board().getMatrixBoard();
        // Tearing the activity down saves the game; the next start restores matrix, score and
        // counted hints, with 144 − 2 tiles shown.
        controller.pause().stop().destroy();

        start();
        assertEquals(matrix, board().getMatrixBoard());
        assertEquals("Điểm: 20", text(R.id.textScore));
        assertEquals("3+25", text(R.id.textHelp));
        assertEquals(142, tilesShown());
    }

    @Test
    public void dailyBonusComesOnceADay() {
        start();
        // The first start grants 10 resurrects; a second start the same day grants none.
        assertEquals(10, prefs().getBonusTime());
        controller.pause().stop().destroy();
        start();
        assertEquals(10, prefs().getBonusTime());
        controller.pause().stop().destroy();

        // A first open two days back and a last bonus day in the past bring the day's bonus: 4
        // more resurrects and 10 more free hints.
        prefs().preferences.edit().putLong("FIRST_TIME_OPEN_GAME", System.currentTimeMillis() - 2 * 86_400_000L)
                .putString("DATE_TIME_FIRST_OPEN_GAME_TODAY", "20000101").apply();
        start();
        assertEquals(14, prefs().getBonusTime());
        assertEquals("5+35", text(R.id.textHelp));
    }

    @Test
    public void soundEffectsPlayOnlyWhileSoundIsOn() {
        start();
        // soundPlayer is read by reflection, and the shadow pool records which resources were
        // played.
        SoundEffects effects = ReflectionHelpers.getField(activity, "soundPlayer");
        ShadowSoundPool pool = shadowOf(effects.pool);
        pool.notifyResourceLoaded(R.raw.click, true);
        matchAPair();
        assertTrue(pool.wasResourcePlayed(R.raw.click));
        assertTrue(pool.wasResourcePlayed(R.raw.right));
        // With sound off, no tap plays the click.
        activity.soundOn = false;
        pool.clearPlayed();
        matchAPair();
        assertFalse(pool.wasResourcePlayed(R.raw.click));
    }

    @Test
    public void connectedFlagFollowsTheNetwork() {
        start();
        connect(true);
        assertTrue(activity.connected);
        connect(false);
        assertFalse(activity.connected);
    }
}
