/*
 * Runs one timed tile-matching level and everything around it. onCreate reads preferences, grants
 * daily bonuses, starts the music download and the remote config request, binds views, then posts
 * startLoadedGame so that initBoard runs only after layout has given the board container a size.
 * initBoard sets the level, score, help and countdown, then builds a fresh BoardView.
 * CountdownTask drains the ProgressBar off the UI thread and calls showGameOver when time runs
 * out, unless it was stopped first. Overlays (pause, yes/no, settings, rate, game over) are layout
 * views shown and hidden in place, and isSelected marks that their listeners are already bound.
 * onStop saves a five-entry Bundle that onCreate loads back.
 */
package com.pet.connect.activity;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.onet.pet.connect.R;
import com.pet.connect.audio.BackgroundMusic;
import com.pet.connect.audio.SoundEffects;
import com.pet.connect.board.BoardFactory;
import com.pet.connect.board.BoardSettings;
import com.pet.connect.board.BoardView;
import com.pet.connect.board.PointPair;
import com.pet.connect.dialog.DownloadDialog;
import com.pet.connect.model.AppConfig;
import com.pet.connect.model.ConfigService;
import com.pet.connect.prefs.PrefsManager;
import com.pet.connect.util.AppUtils;
import com.pet.connect.util.DelayTable;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GameActivity extends NetworkActivity implements Callback<List<AppConfig>> {

    /**
     * True when onCreate found the music file on disk at full size. It chooses which
     * BackgroundMusic constructor onCreate uses.
     */
    private boolean musicDownloaded;
    /**
     * Background image addresses, filled in onCreate. initBoard picks one by level - 1, or picks
     * at random once the level is past the end of the list.
     */
    private List<String> imageUrls = new ArrayList<>();
    /**
     * Lets onResponse act on the first response only. onFailure leaves it false.
     */
    private boolean responseHandled = false;

    /**
     * Values held in pendingAction. They tell showYesNoDialog which text to show and onYesClicked
     * what to do.
     */
    static final class DialogAction {
        public static final int REWARD = 1;
        public static final int REPLAY = 2;
        public static final int EXIT = 3;
    }

    /**
     * Set in onCreate: true while less than one day has passed since the first recorded launch. It
     * picks the larger daily bonus.
     */
    public static boolean isRecentInstall;
    /**
     * Default grid size. initBoard lowers it to 8 by 14 on small screens, and because the field is
     * static that change lasts as long as the process.
     */
    public static int boardRows = 9;
    public static int boardCols = 16;
    /**
     * Both are read from preferences in onCreate: the background type the config stored, and a
     * seed that PrefsManager creates once.
     */
    public static int backgroundType;
    public static long seed;

    /**
     * The one countdown that should be live. Every place that replaces or stops it clears running,
     * which makes the old task end its loop without showing game over.
     */
    private CountdownTask countdownTask;
    /**
     * pauseGame clears this around its performClick, so a pause it triggers does not show the
     * pause ad that a user's own pause may show.
     */
    private boolean allowPauseAds = true;

    public int level;
    /**
     * One of the DialogAction values, set before showYesNoDialog and read back when Yes is
     * pressed.
     */
    private int pendingAction;
    /**
     * Set when initBoard resumes a saved game. It makes initBoard take the remaining time from
     * savedState and skip the level-1 score reset.
     */
    public boolean levelFromSave;
    /**
     * Board geometry from BoardFactory. initBoard computes it only while it is null or has no
     * positive size, then reuses it.
     */
    public BoardSettings boardSettings;

    public Animation animation;

    /**
     * Enlarges a pressed view to 1.25 times its size and restores it on release. Because it
     * returns false, the view still gets the touch and fires its click listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchScaleListener = (view, motionEvent) -> scaleOnTouch(view, motionEvent);

    private static boolean scaleOnTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                view.setScaleX(1f);
                view.setScaleY(1f);
                return false;
            case MotionEvent.ACTION_DOWN:
                view.setScaleX(1.25f);
                view.setScaleY(1.25f);
                return false;
        }
        return false;
    }

    private BoardView board;
    private SoundEffects soundPlayer;
    private BackgroundMusic musicPlayer;
    /**
     * Set by onPause only when music was actually playing, and used up by onResume. Music the user
     * had turned off therefore stays off.
     */
    private boolean resumeMusic;
    /**
     * musicOn is stored under the preference key "EFFECT" and soundOn under "SOUND" (see onCreate
     * and onStop).
     */
    private boolean musicOn;
    public boolean soundOn;
    /**
     * helpCount is the per-level hint stock: initBoard sets it to 5, or to the saved value.
     * freeHelp persists across games in "FREE_HELP". onClickHelp spends helpCount before freeHelp.
     */
    public int helpCount;
    public int freeHelp;
    public int score;
    /**
     * Set just before finish() so onPause does not pause the game or touch the music while the
     * activity is leaving.
     */
    private boolean finishRequested;

    /**
     * The saved game loaded from preferences under "GAME_STATE". Empty means there is no game to
     * resume.
     */
    public Bundle savedState;

    public int boardWidth;

    /**
     * Overlay views are looked up the first time they are used. Their isSelected flag marks that
     * their click listeners have already been attached.
     */
    private View yesNoView;
    View rateDialog;
    private View gameOverView;
    private TextView helpText;
    private TextView pauseText;
    private ImageView giftImage;

    private View settingsView;
    private View giftView;
    private ImageView backgroundImage;
    public TextView scoreText;
    private ProgressBar timerBar;
    private ImageView pauseButton;
    private RelativeLayout boardLayout;
    public TextView levelText;

    public RelativeLayout rootLayout;

    /**
     * Runs through boardLayout.post from onCreate. With no saved state it starts level 1;
     * otherwise it passes the sentinel that makes initBoard resume.
     */
    private void startLoadedGame() {
        initBoard(savedState.isEmpty() ? 1 : LOAD_CONTINUE_GAME);
    }

    /**
     * Checks overlays from the most blocking to the least. Back does nothing while the game-over
     * or rate dialog is open, closes the yes/no or settings panel if one is showing, and otherwise
     * starts the exit flow.
     */
    @Override
    public void onBackPressed() {
        if (gameOverView != null && gameOverView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (rateDialog != null && rateDialog.getVisibility() == View.VISIBLE) {
            return;
        }
        if (yesNoView != null && yesNoView.getVisibility() == View.VISIBLE) {
            yesNoView.setVisibility(View.GONE);
            return;
        }
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
            settingsView.setVisibility(View.GONE);
            return;
        }
        onClickExit(null);
    }

    /**
     * Clears the gift's selected mark, then asks whether to watch a reward ad. Yes leads to
     * showRewardAd through onYesClicked.
     */
    public void onClickGift(View view) {
        logEvent("onClickGift");
        if (giftView != null) {
            giftView.setSelected(false);
        }
        pendingAction = DialogAction.REWARD;
        showYesNoDialog();
    }

    /**
     * Ignored while paused or while the board refuses input. For example, with helpCount 0 and
     * freeHelp 3, one hint leaves freeHelp at 2 and the label reads "0+2". With both at zero it
     * shows a toast, animates the gift icon, and spends nothing.
     */
    public void onClickHelp(View view) {
        logEvent("onClickHelp");
        if (pauseButton.isSelected()) {
            return;
        }
        if (!board.inputEnabled) {
            return;
        }
        if (helpCount <= 0) {
            if (freeHelp <= 0) {
                showToast(getString(R.string.game_help_equal_zero));
                try {
                    giftImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.reward));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return;
            } else {
                freeHelp--;
            }
        } else {
            helpCount--;
        }
        updateHelpText();
        // Takes a pair from the game's solved-pair list and plays the selection animation between
        // its two points, which shows the player a match.
        PointPair solvedPair = board.game.getSolvedPairs().get(1);
        board.playSelectionAnimation(solvedPair.startPoint, solvedPair.endPoint);
    }

    /**
     * Toggles pause. Pausing stops the countdown by clearing running and hides the board. Resuming
     * starts a new countdown from the bar's current progress, so the time left carries over.
     */
    public void onClickPause(View view) {
        logEvent("onClickPause");
        pauseButton.setSelected(!pauseButton.isSelected());
        if (pauseButton.isSelected()) {
            pauseButton.setImageResource(R.drawable.ic_play);
            try {
                logEvent("pause");
                showPauseOverlay(true);
                if (countdownTask != null) {
                    countdownTask.running = false;
                }
                // The ad preference defaults to true until a remote config has written it.
                if (allowPauseAds && PrefsManager.getInstance(GameActivity.this).preferences.getBoolean("SHOW_ADS_WHEN_PAUSE_GAME", true)) {
                    GameActivity.this.showAd(true);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else {
            pauseButton.setImageResource(R.drawable.ic_pause);
            try {
                logEvent("play");
                showPauseOverlay(false);
                startTimer(currentProgress());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Time left in bar units. Without a bar it falls back to the full time for the level.
     * CountdownTask removes 3 units every 300 ms, which is 10 per second, so delayForLevel(level)
     * * 10 units lasts about delayForLevel(level) seconds.
     */
    private int currentProgress() {
        if (timerBar == null) {
            return DelayTable.delayForLevel(level) * 10;
        }
        return timerBar.getProgress();
    }

    public void onClickReplay(View view) {
        logEvent("onClickReplay");
        pendingAction = DialogAction.REPLAY;
        showYesNoDialog();
    }

    /**
     * Shows the panel on every call, but attaches its listeners only on the first one, then marks
     * that with setSelected(true). Child 1 of each toggle row is its "on" indicator.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void onClickSettings(View view) {
        logEvent("onClickSettings");
        if (settingsView == null) {
            settingsView = findViewById(R.id.game_settings);
        }
        settingsView.setVisibility(View.VISIBLE);
        if (settingsView.isSelected()) {
            return;
        }

        RelativeLayout layoutSound = settingsView.findViewById(R.id.layoutSound);
        RelativeLayout layoutMusic = settingsView.findViewById(R.id.layoutEffect);

        layoutSound.setOnTouchListener(touchScaleListener);
        layoutMusic.setOnTouchListener(touchScaleListener);
        layoutSound.getChildAt(1).setVisibility(soundOn ? View.VISIBLE : View.GONE);
        layoutMusic.getChildAt(1).setVisibility(musicOn ? View.VISIBLE : View.GONE);
        layoutSound.setOnClickListener(view1 -> GameActivity.this.toggleSound(layoutSound, view1));
        layoutMusic.setOnClickListener(view1 -> GameActivity.this.toggleMusic(layoutMusic, view1));

        settingsView.findViewById(R.id.imgClose).setOnClickListener(view1 -> GameActivity.this.onSettingsClose(view1));
        settingsView.findViewById(R.id.imgClose).setOnTouchListener(touchScaleListener);

        settingsView.findViewById(R.id.imgMail).setOnClickListener(view1 -> GameActivity.this.onMailClicked(view1));
        settingsView.findViewById(R.id.imgMail).setOnTouchListener(touchScaleListener);
        settingsView.findViewById(R.id.imgShare).setOnClickListener(view1 -> GameActivity.this.onShareClicked(view1));
        settingsView.findViewById(R.id.imgShare).setOnTouchListener(touchScaleListener);
        settingsView.findViewById(R.id.img5Star).setOnClickListener(view1 -> GameActivity.this.on5StarClicked(view1));
        settingsView.findViewById(R.id.img5Star).setOnTouchListener(touchScaleListener);
        settingsView.setSelected(true);
    }


    private void onSettingsClose(View view) {
        settingsView.setVisibility(View.GONE);
    }

    /**
     * A sentinel passed to initBoard in place of a level number. It asks initBoard to restore
     * level, score and help from savedState.
     */
    private static final int LOAD_CONTINUE_GAME = -1;

    /**
     * Needs boardLayout to have been laid out, because board geometry is measured from its size
     * the first time. The steps are: restore or reset state, load the background, clear pause,
     * update labels, restart the countdown, then replace the board view.
     */
    public final void initBoard(int startLevel) {
        if (startLevel != LOAD_CONTINUE_GAME) {
            logEvent("initBoard");
        }
        // Every new level starts with 5 hints. A resumed game overwrites this just below.
        helpCount = 5;
        if (startLevel == LOAD_CONTINUE_GAME) {
            levelFromSave = true;
            startLevel = savedState.getInt("level");
            score = savedState.getInt("score");
            helpCount = savedState.getInt("help");
        }
        updateHelpText();
        level = startLevel;
        try {
            if (!imageUrls.isEmpty()) {
                // Level n uses image n - 1. With the 36 images from onCreate, level 40 gives idx
                // 39, which is past 35, so a random image is picked instead.
                int idx = level - 1;
                if (idx > imageUrls.size() - 1) {
                    idx = new Random().nextInt(imageUrls.size());
                }
                Picasso.with(this)
                        .load(imageUrls.get(idx))
                        .placeholder(R.color.black)
                        .error(R.color.black)
                        .fit()
                        .centerCrop()
                        .into(backgroundImage);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Crashlytics.log("this.level=" + level);
        }
        // A new level always starts running, so any pause from the previous level is cleared here.
        if (pauseButton.isSelected()) {
            pauseButton.setSelected(false);
            pauseButton.setImageResource(R.drawable.ic_pause);
        }
        // Score is zeroed only for a fresh level 1. Later levels carry the score forward.
        if (level == 1 && !levelFromSave) {
            score = 0;
        }
        updateScoreText();

        levelText.setText(String.format(getString(R.string.game_current_level), level));

        // Full time in bar units: 10 per second of the level's delay, matching CountdownTask's
        // rate.
        int timerMax = DelayTable.delayForLevel(level) * 10;
        timerBar.setMax(timerMax);
        startTimer(levelFromSave ? savedState.getInt("time") : timerMax);


        // Requires the container's real size, which is why onCreate posts startLoadedGame instead
        // of calling it directly.
        if (boardSettings == null || boardSettings.width <= 0 || boardSettings.height <= 0) {
            GameActivity.this.boardWidth = boardLayout.getWidth();
            Log.d("GameLog", "boardWidth:" + GameActivity.this.boardWidth);
            float diagonal = AppUtils.screenDiagonalInches(getResources().getDisplayMetrics());
            Log.d("GameLog", String.valueOf(diagonal));
            // Small screens get a smaller board
            if (diagonal <= 4.2f) {
                boardRows = 8;
                boardCols = 14;
            }
            boardSettings = BoardFactory.create(GameActivity.this.boardWidth, boardLayout.getHeight(), boardRows, boardCols);
            // Offsets are the board's position inside the whole layout: the container's position
            // plus the board origin inside it.
            boardSettings.offsetX = boardLayout.getX() + boardSettings.originX;
            boardSettings.offsetY = boardLayout.getY() + boardSettings.originY;
        }

        // Each call builds a new BoardView, and removeAllViews drops the previous one, so a replay
        // or a new level starts from a fresh board.
        board = new BoardView(boardRows, boardCols, this);
        board.setX(boardSettings.originX);
        board.setY(boardSettings.originY);
        boardLayout.removeAllViews();
        boardLayout.addView(board);
        // Makes sure the board and background are visible, in case the level started while the
        // pause overlay was showing.
        showPauseOverlay(false);
    }

    /**
     * Treats the response list as two entries. The first holds settings to store; the second, if
     * present, describes an app-download prompt. Any exception is only logged.
     */
    @Override
    public final void onResponse(Call<List<AppConfig>> call, Response<List<AppConfig>> response) {
        Log.d("GameLog", "onResponse");
        try {
            if (responseHandled) {
                return;
            }
            responseHandled = true;
            List<AppConfig> configs = response.body();
            if (configs == null || configs.isEmpty()) {
                return;
            }
            // remove(0) takes the settings entry out of the list, so a prompt entry, if any,
            // becomes index 0 for the check further down.
            AppConfig config = configs.remove(0);
            Log.d("GameLog", new Gson().toJson(config));
            // Any versionCode above 5 produces an update toast.
            if (config.versionCode > 5) {
                showToast(getString(R.string.new_update));
            }

            // Settings are applied only when their versionSettings is higher than the stored one.
            // Because the new version is saved last, the same settings are not applied again on
            // the next launch.
            if (config.versionSettings > PrefsManager.getInstance(GameActivity.this).preferences.getInt("versionSettings", 0)) {
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putBoolean("isShowBackground", config.showBackground).apply();
                // showBackgroundBeforeTime is stored only when it is above this fixed threshold;
                // otherwise the previous stored value stays.
                if (config.showBackgroundBeforeTime > 1538417675000L) {
                    PrefsManager.getInstance(GameActivity.this).preferences.edit()
                            .putLong("showBackgroundBeforeTime", config.showBackgroundBeforeTime).apply();
                }
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putBoolean("SHOW_ADS_WHEN_PAUSE_GAME", config.showAdsWhenPauseGame).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putBoolean("SHOW_RATE_GAME", config.showRateGame).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putBoolean("USE_MY_SEED", config.useMySeed).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putInt("TIME_DELAY_SHOW_ADS", config.timeDelayShowAds).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putInt("timeDelayLoadJson", config.timeDelayLoadJson).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putInt("type_background", config.typeBackground).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putBoolean("showAds", config.showAds).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putString("ad_id", config.adId).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putString("ad_unit_banner_game", config.adUnitBannerGame).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putString("ad_unit_interstitial_game", config.adUnitInterstitialGame).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putString("ad_unit_reward_game", config.adUnitRewardGame).apply();
                PrefsManager.getInstance(GameActivity.this).preferences.edit()
                        .putInt("versionSettings",config.versionSettings).apply();
                // This can only turn ads off for this session. A config with showAds true does not
                // set adsReady here.
                if (adsReady) {
                    if (!config.showAds) {
                        adsReady = false;
                    }
                }

                Log.d("GameLog", "NEW SETTINGS");
            }

            if (configs.isEmpty()) {
                return;
            }
            config = configs.get(0);
            // No prompt when the linked package is already installed.
            if (AppUtils.isPackageInstalled(GameActivity.this, config.link)) {
                return;
            }
            // For once-a-day prompts, isFirstDownloadPromptToday returns true only on the first
            // call of each day, and that call records the day.
            if (config.showOnceInDay) {
                if (!isFirstDownloadPromptToday(GameActivity.this)) {
                    return;
                }
            }
            // Pauses first so the countdown does not run behind the download dialog.
            pauseGame();
            DownloadDialog.show(this, config.title, config.content, config.link, config.closeable);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Uses its own preference key, separate from isFirstGameToday's, so the daily bonus check and
     * this prompt check do not use each other up.
     */
    private boolean isFirstDownloadPromptToday(Context context) {
        PrefsManager prefsManager = PrefsManager.getInstance(context);
        String today = PrefsManager.getTodayDate();

        String dateTimeLastOpenToday = prefsManager.preferences
                .getString("DATE_TIME_SHOW_DOWNLOAD_TODAY", "");
        if (!dateTimeLastOpenToday.equals(today)) {
            prefsManager.preferences.edit().putString("DATE_TIME_SHOW_DOWNLOAD_TODAY", today).apply();
            return true;
        }
        return false;
    }

    /**
     * Only logs. The settings stored from an earlier response stay in effect.
     */
    @Override
    public final void onFailure(Call<List<AppConfig>> call, Throwable throwable) {
        Log.d("GameLog", "onFailure");
    }

    public final void playEffect(int effectId) {
        soundPlayer.playSound(effectId);
    }

    /**
     * Shows the score through the game_current_score format string.
     */
    public final void updateScoreText() {
        scoreText.setText(String.format(getString(R.string.game_current_score), score));
    }

    /**
     * Closes the rate, yes/no and settings overlays first so that game over is the only dialog on
     * screen. It then plays the sound, shows the gift offer only when no bonus time is left, shows
     * the remaining bonus count, shows an ad, and attaches button listeners only on the first
     * call.
     */
    public final void showGameOver() {
        try {
            logEvent("gameOver");
            if (rateDialog != null && rateDialog.getVisibility() == View.VISIBLE) {
                rateDialog.setVisibility(View.GONE);
            }
            if (yesNoView != null && yesNoView.getVisibility() == View.VISIBLE) {
                yesNoView.setVisibility(View.GONE);
            }
            if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
                settingsView.setVisibility(View.GONE);
            }

            soundPlayer.playSound(SoundEffects.SoundId.gameOver);
            if (gameOverView == null) {
                gameOverView = findViewById(R.id.game_over);
            }
            gameOverView.setVisibility(View.VISIBLE);
            if (giftView == null) {
                giftView = gameOverView.findViewById(R.id.game_over_layout_gift);
            }
            // The number of resurrections the player has left. It grows through daily bonuses and
            // rating, and onResurrectClicked spends one.
            int bonusTime = PrefsManager.getInstance(this).getBonusTime();
            if (bonusTime <= 0) {
                giftView.setVisibility(View.VISIBLE);
                try {
                    giftView.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.reward));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            } else {
                giftView.setVisibility(View.GONE);
            }
            ((TextView) gameOverView.findViewById(R.id.game_over_amount_resurect))
                    .setText(String.format(getString(R.string.reward_resurrect), bonusTime));
            showAd(false);
            if (gameOverView.isSelected()) {
                return;
            }
            gameOverView.findViewById(R.id.game_over_btn_resurrect).setOnClickListener(view -> GameActivity.this.onResurrectClicked(view));
            gameOverView.findViewById(R.id.game_over_btn_replay).setOnClickListener(view -> onReplayClicked(view));
            gameOverView.findViewById(R.id.game_over_btn_exit).setOnClickListener(view -> onExitClicked(view));
            giftView.findViewById(R.id.game_over_gift).setOnClickListener(view -> onGiftClicked(view));
            giftView.findViewById(R.id.game_over_gift).setOnTouchListener(touchScaleListener);
            gameOverView.setSelected(true);

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Marks the gift as used and starts the reward ad. onClickGift clears this mark again.
     */
    private void onGiftClicked(View view) {
        logEvent("gameOverGift");
        giftView.setSelected(true);
        showRewardAd();
    }

    /**
     * finishRequested keeps onPause from pausing or handling music while the activity finishes.
     */
    private void onExitClicked(View view) {
        finishRequested = true;
        finish();
    }

    private void onReplayClicked(View view) {
        logEvent("gameOverReplay");
        deductScoreAndRestart();
    }

    /**
     * Needs at least one stored bonus. It closes the game-over view, clears pause, and restarts
     * the clock at 500 units, about 50 seconds at 10 units per second. Then it spends one bonus.
     */
    private void onResurrectClicked(View view) {

        int bonusTime = PrefsManager.getInstance(this).getBonusTime();
        if (bonusTime <= 0) {
            showToast(getString(R.string.game_over_resurrect_fail));
            try {
                giftView.startAnimation(AnimationUtils.loadAnimation(GameActivity.this, R.anim.reward));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return;
        }
        logEvent("bonusTime");
        gameOverView.setVisibility(View.GONE);
        if (pauseButton.isSelected()) {
            pauseButton.setSelected(false);
            pauseButton.setImageResource(R.drawable.ic_pause);
            showPauseOverlay(false);
        }
        startTimer(500);
        GameActivity.this.showToast(getString(R.string.game_over_bonus_time_success));
        PrefsManager.getInstance(this).addBonusTime(-1);
    }

    /**
     * The new score is computed from the old board before initBoard replaces it, and applied
     * afterwards. At level 1 this also overrides initBoard's reset to 0.
     */
    private void deductScoreAndRestart() {
        if (gameOverView != null) {
            gameOverView.setVisibility(View.GONE);
        }

        // Restarting the level costs 20 points per board pair
        int newScore = score - board.getSolvedPairs() * 20;
        if (newScore < 0) {
            newScore = 0;
        }

        initBoard(level);

        score = newScore;
        updateScoreText();
    }

    /**
     * Resets the Yes label and hides both content panels on every call, then sets up only what the
     * pending action needs. The same view therefore serves exit, replay and reward. Listeners are
     * attached once.
     */
    private void showYesNoDialog() {
        try {
            if (yesNoView == null) {
                yesNoView = findViewById(R.id.game_yes_no);
            }
            String title = "";
            yesNoView.setVisibility(View.VISIBLE);
            ((TextView) yesNoView.findViewById(R.id.game_yes_no_yes)).setText(R.string.game_yes);
            yesNoView.findViewById(R.id.game_yes_no_reward_content).setVisibility(View.GONE);
            yesNoView.findViewById(R.id.game_yes_no_exit_content).setVisibility(View.GONE);
            switch (pendingAction) {
                case DialogAction.EXIT:
                    title = getString(R.string.game_exit_title);
                    yesNoView.findViewById(R.id.game_yes_no_exit_content).setVisibility(View.VISIBLE);
                    ((TextView) yesNoView.findViewById(R.id.game_yes_no_yes)).setText(R.string.game_exit);
                    break;
                case DialogAction.REPLAY:
                    title = getString(R.string.game_replay_title);
                    break;
                case DialogAction.REWARD:
                    title = getString(R.string.game_view_ads_content);
                    yesNoView.findViewById(R.id.game_yes_no_reward_content).setVisibility(View.VISIBLE);
                    ((TextView) yesNoView.findViewById(R.id.game_yes_no_yes)).setText(R.string.game_view_ads_ok);
                    break;
            }
            ((TextView) yesNoView.findViewById(R.id.game_yes_no_title)).setText(title);
            if (yesNoView.isSelected()) {
                return;
            }
            yesNoView.findViewById(R.id.game_yes_no_no).setOnClickListener(view -> GameActivity.this.onNoClicked(view));
            yesNoView.findViewById(R.id.game_yes_no_yes).setOnClickListener(view -> GameActivity.this.onYesClicked(view));
            yesNoView.setSelected(true);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * The settings row layoutEffect switches the background music; layoutSound switches the sound
     * effects.
     */
    private void toggleMusic(RelativeLayout layoutMusic, View view) {
        // Flips the flag and the row's indicator, then plays or pauses straight away. musicOn is
        // saved in onStop.
        musicOn = !musicOn;
        layoutMusic.getChildAt(1).setVisibility(musicOn ? View.VISIBLE : View.GONE);
        if (musicOn) {
            musicPlayer.play();
        } else {
            musicPlayer.pause();
        }
    }

    /**
     * Changes only the flag and the indicator. Other code that plays effects reads soundOn.
     */
    private void toggleSound(RelativeLayout layoutSound, View view) {
        soundOn = !soundOn;
        layoutSound.getChildAt(1).setVisibility(soundOn ? View.VISIBLE : View.GONE);
    }


    /**
     * The rate dialog takes priority when its conditions hold, and in that case no exit
     * confirmation is shown on this press.
     */
    public void onClickExit(View view) {
        logEvent("onClickExit");
        if (showRateDialog(false)) return;
        pendingAction = DialogAction.EXIT;
        showYesNoDialog();
    }

    /**
     * Records when and how many times Later was pressed. showRateDialog uses both for its
     * back-off.
     */
    private void dismissRateLater(View view1) {
        logEvent("dialog_rate5sao_later");
        rateDialog.setVisibility(View.GONE);
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putLong("lastTimeClickLater", System.currentTimeMillis()).apply();
        int countClickLater = PrefsManager.getInstance(GameActivity.this).getCountClickLater();
        countClickLater++;
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putInt("CountClickLater", countClickLater).apply();
    }

    private void onRateRetry(View view) {
        showRateDialog(true);
    }

    /**
     * Once the player has rated, the star opens the store listing; before that it opens the rate
     * dialog. The settings panel closes either way.
     */
    private void on5StarClicked(View view) {
        if (PrefsManager.getInstance(GameActivity.this).isRateGameClicked()) {
            AppUtils.openStore(this, getPackageName());
        } else {
            showRateDialog(true);
        }
        settingsView.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the dialog is shown. Unless forceShow is set it must pass every
     * check: rate prompts enabled, not yet rated, online, level 2 or higher, at most 5 Later
     * presses, and enough time since the last one. It pauses the game and attaches listeners once.
     */
    private boolean showRateDialog(boolean forceShow) {
        if (!forceShow) {
            try {
                boolean showRate = PrefsManager.getInstance(GameActivity.this).preferences.getBoolean("SHOW_RATE_GAME", true);
                if (!showRate) return false;
                boolean rateGameClicked = PrefsManager.getInstance(GameActivity.this).isRateGameClicked();
                if (rateGameClicked) return false;
                if (!connected) return false;
                if (level < 2) return false;
                int countClickLater = PrefsManager.getInstance(GameActivity.this).getCountClickLater();
                if (countClickLater > 5) return false;
                long lastTimeClickLater = PrefsManager.getInstance(GameActivity.this).preferences.getLong("lastTimeClickLater", 0);
                // Wait half a day more for every "later" click
                if ((System.currentTimeMillis() - lastTimeClickLater) < (countClickLater * 0.5d * DAY_IN_MILLIS)) return false;
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                return false;
            }
        }

        try {
            logEvent("dialog_rate5sao");
            if (rateDialog == null) {
                rateDialog = findViewById(R.id.dialog_rate);
            }
            rateDialog.setVisibility(View.VISIBLE);
            pauseGame();
            if (rateDialog.isSelected()) return true;
            rateDialog.findViewById(R.id.yes).setOnClickListener(view -> onRateClicked(view));
            rateDialog.findViewById(R.id.no).setOnClickListener(view -> dismissRateLater(view));
            rateDialog.setSelected(true);
            return true;
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return false;
    }

    /**
     * Offline it closes the dialog with an error toast and gives nothing. Online it opens the
     * store, gives 10 free help and 5 bonus times, marks the game as rated so automatic prompts
     * stop, and updates the star button.
     */
    private void onRateClicked(View view) {
        if (!connected) {
            rateDialog.setVisibility(View.GONE);
            showToast(getString(R.string.reward_network_error));
            return;
        }
        logEvent("dialog_rate5sao_rate");
        rateDialog.setVisibility(View.GONE);
        AppUtils.openStore(GameActivity.this, getPackageName());
        freeHelp += 10;
        GameActivity.this.updateHelpText();
        PrefsManager.getInstance(GameActivity.this).addBonusTime(5);
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putBoolean("isClickRateGame", true).apply();
        updateStarButton();
    }

    /**
     * Hides the dialog first, then carries out whichever action opened it.
     */
    private void onYesClicked(View view) {
        yesNoView.setVisibility(View.GONE);
        switch (pendingAction) {
            case DialogAction.EXIT:
                finishRequested = true;
                finish();
                break;
            case DialogAction.REPLAY:
                deductScoreAndRestart();
                break;
            case DialogAction.REWARD:
                showRewardAd();
                break;
        }
    }

    private void onNoClicked(View view) {
        yesNoView.setVisibility(View.GONE);
    }

    /**
     * Opens a mail chooser with a fixed recipient and subject. A failure is only logged.
     */
    private void onMailClicked(View view) {
        try {
            logEvent("mail");
            Intent it = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "feedback@mail.example", null));
            it.putExtra(Intent.EXTRA_SUBJECT, "Góp ý về trò chơi Nối Thú");
            startActivity(Intent.createChooser(it,
                    "Chọn ứng dụng để gửi mail góp ý"));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Shares a plain-text store link built from this app's package name, through a chooser.
     */
    private void onShareClicked(View view) {
        String packageName = getPackageName();
        try {
            logEvent("share");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Game Nối Thú hay nhất");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
            this.startActivity(Intent.createChooser(sendIntent, "Chọn hình thức chia sẻ đến bạn bè"));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Stops the old task before starting the new one, so only one countdown drives the bar. It
     * runs on the thread pool executor, so it is not queued behind the music download, which runs
     * on the default serial executor.
     */
    private void startTimer(int duration) {
        if (countdownTask != null) {
            countdownTask.running = false;
        }
        if (timerBar == null) {
            timerBar = findViewById(R.id.progressBar);
            // The max is set here only when the bar is found lazily. Otherwise initBoard sets it
            // to the level's full time.
            timerBar.setMax(duration);
        }
        timerBar.setProgress(duration);
        countdownTask = new CountdownTask(duration);
        countdownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * From level 2, until the player has rated, the star is rebound to reopen the rate dialog. In
     * every other case it is hidden. When onCreate calls this, level is still 0, so the star is
     * hidden there.
     */
    private void updateStarButton() {
        View view = findViewById(R.id.img5Star);
        if (level >= 2) {
            if (!PrefsManager.getInstance(GameActivity.this).isRateGameClicked()) {
                view.setOnClickListener(view1 -> onRateRetry(view1));
                return;
            }
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Does nothing when already paused or while game over is on screen. Otherwise it goes through
     * onClickPause via performClick, with the pause ad turned off for that one call.
     */
    private void pauseGame() {
        if (pauseButton.isSelected()) {
            return;
        }
        if (gameOverView != null && gameOverView.getVisibility() != View.GONE) {
            return;
        }
        // Pause without showing the pause ad
        allowPauseAds = false;
        pauseButton.performClick();
        allowPauseAds = true;
    }

    /**
     * Hides the board and background while paused and shows the pause label. The null checks let
     * this run before those views exist.
     */
    private void showPauseOverlay(boolean pause) {
        if (pauseText != null) {
            pauseText.setVisibility(pause ? View.VISIBLE : View.GONE);
        }
        if (board != null) {
            board.setVisibility(pause ? View.GONE : View.VISIBLE);
        }
        if (backgroundImage != null) {
            backgroundImage.setVisibility(pause ? View.GONE : View.VISIBLE);
        }
    }

    private void updateHelpText() {
        // Shows the two hint stocks as "helpCount+freeHelp", for example "3+10".
        helpText.setText(MessageFormat.format("{0}+{1}", helpCount, freeHelp));
    }

    /**
     * Removes 3 units every 300 ms until progress drops below 0 or running is cleared. For
     * example, a duration of 600 takes 201 ticks, about 60.3 seconds. onPostExecute runs on the UI
     * thread and shows game over only if nobody stopped the task.
     */
    @SuppressLint("StaticFieldLeak")
    final class CountdownTask extends AsyncTask<Void, Integer, Void> {
        boolean running = true;
        private int progress;

        CountdownTask(int duration) {
            progress = duration;
        }

        @Override
        protected final Void doInBackground(Void... voids) {
            if (running) {
                while (running && progress >= 0) {
                    SystemClock.sleep(300);
                    progress -= 3;
                    publishProgress(progress);
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (running) {
                showGameOver();
            }
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (timerBar != null) {
                // The last tick is negative, so the bar is held at 0.
                timerBar.setProgress(values[0] >= 0 ? values[0] : 0);
            }
        }
    }

    /**
     * Streams the music file into the app's data directory in 1 KB chunks. It counts as downloaded
     * only when the byte total reaches the same size that onCreate checks. On success
     * onPostExecute replaces musicPlayer on the UI thread and starts it if music is on.
     */
    @SuppressLint("StaticFieldLeak")
    final class BackgroundMusicDownloader extends AsyncTask<Void, Void, Void> {

        private boolean downloaded;

        @Override
        protected final Void doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL("https://assets-a.example/pet-connect/background.mp3");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task with downloaded left false.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                Log.d("GameLog", "fileLength:" + connection.getContentLength());
                input = connection.getInputStream();
                output = new FileOutputStream("/data/data/com.onet.pet.connect/background.mp3");
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                Log.d("GameLog", "total:" + total);
                downloaded = total >= 2_641_075;
            } catch (Exception e) {
                Crashlytics.logException(e);
            } finally {
                // Closes the streams and disconnects whether the copy succeeded or not.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }


        @Override
        protected final void onPostExecute(Void aVoid) {
            Log.d("GameLog", "download background music done");
            if (!downloaded) {
                Log.d("GameLog", "download background music fail");
                return;
            }
            musicPlayer = new BackgroundMusic(GameActivity.this);
            if (musicOn) {
                musicPlayer.play();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops screenshots and keeps the window off screens that are not secure.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_game);

        long now = System.currentTimeMillis();
        PrefsManager prefsManager = PrefsManager.getInstance(this);
        // The first launch time is stored only once. isRecentInstall is then true for the first 24
        // hours after it.
        long install = prefsManager.preferences.getLong("FIRST_TIME_OPEN_GAME", 0);
        if (install == 0) {
            install = System.currentTimeMillis();
            prefsManager.preferences.edit().putLong("FIRST_TIME_OPEN_GAME", install).apply();
        }
        isRecentInstall = (now - install) < DAY_IN_MILLIS;


        backgroundType = PrefsManager.getInstance(GameActivity.this).preferences.getInt("type_background", 1);
        seed = PrefsManager.getInstance(GameActivity.this).getOrCreateSeed();

        // Two one-time checks. Each logs an event if a given package is installed, then sets its
        // flag so the check never runs again.
        if (PrefsManager.getInstance(GameActivity.this).isFlagMissing("pikachu1")) {
            if (AppUtils.isPackageInstalled(this, "example.pikachu.codien2003")) {
                logEvent("pikachu1");
            }
            PrefsManager.getInstance(GameActivity.this).setFlag("pikachu1");
        }

        if (PrefsManager.getInstance(GameActivity.this).isFlagMissing("pikachu2")) {
            if (AppUtils.isPackageInstalled(this, "example.noi.thu.co.dien")) {
                logEvent("pikachu2");
            }
            PrefsManager.getInstance(GameActivity.this).setFlag("pikachu2");
        }

        // Daily bonus on the first launch of each day
        if (isFirstGameToday(GameActivity.this)) {
            // Recent installs get 10 bonus times and 25 free help; later days get 4 and 10.
            // isFirstGameToday stores today's date, so further launches on the same day get
            // nothing.
            if (isRecentInstall) {
                PrefsManager.getInstance(GameActivity.this).addBonusTime(10);
                PrefsManager.getInstance(GameActivity.this).addFreeHelp(25);
            } else {
                PrefsManager.getInstance(GameActivity.this).addBonusTime(4);
                PrefsManager.getInstance(GameActivity.this).addFreeHelp(10);
            }
        }

        try {
            File mp3 = new File("/data/data/com.onet.pet.connect/background.mp3");

            // A smaller file is an incomplete download
            if (mp3.exists() && mp3.length() >= 2641075) {
                Log.d("GameLog", "isDownloadedBackgroundMusic = true");
                musicDownloaded = true;
            } else {
                musicDownloaded = false;
                // The file is missing or short, so the download starts. In the meantime the player
                // built below uses the no-argument constructor.
                new BackgroundMusicDownloader().execute();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        // Requests the config list. Retrofit delivers the callback to onResponse or onFailure on
        // the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://assets-a.example/")
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        ConfigService service = retrofit.create(ConfigService.class);
        Call<List<AppConfig>> call = service.fetchConfigs();
        call.enqueue(this);

        rootLayout = findViewById(R.id.root);
        boardLayout = findViewById(R.id.layout_board);
        levelText = findViewById(R.id.textLevel);
        timerBar = findViewById(R.id.progressBar);
        scoreText = findViewById(R.id.textScore);
        backgroundImage = findViewById(R.id.imgBackground);
        giftImage = findViewById(R.id.imgGift);


        pauseButton = findViewById(R.id.imgPause);
        pauseText = findViewById(R.id.textPause);
        helpText = findViewById(R.id.textHelp);

        // The star is set up before any level is loaded.
        updateStarButton();

        // With no full music file, an empty player is built. BackgroundMusicDownloader replaces it
        // when the download finishes.
        musicPlayer = musicDownloaded ? new BackgroundMusic(this) : new BackgroundMusic();
        soundPlayer = new SoundEffects(this);
        musicOn = PrefsManager.getInstance(GameActivity.this).preferences.getBoolean("EFFECT", true);
        soundOn = PrefsManager.getInstance(GameActivity.this).preferences.getBoolean("SOUND", true);
        if (musicOn) {
            musicPlayer.play();
        }
        // Read after the daily bonus above, so today's free help is included.
        freeHelp = PrefsManager.getInstance(GameActivity.this).getFreeHelp();
        // 36 backgrounds: levels 1 to 36 each get their own image, and later levels get a random
        // one.
        imageUrls.add("https://assets-a.example/pikachu2/b1.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b2.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b3.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b4.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b5.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b6.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b7.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b8.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b9.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b10.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b11.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b12.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b13.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b14.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b15.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b16.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b17.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b18.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b19.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b20.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b21.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b22.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b23.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b24.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b25.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b26.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b27.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b28.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b29.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b30.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b31.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b32.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b33.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b34.jpg");
        imageUrls.add("https://assets-a.example/pikachu2/b35.jpg");
        imageUrls.add("https://assets-b.example/pikachu2/b36.jpg");

        // A valid save has exactly the five keys that onStop writes. Anything else is cleared, so
        // the game starts at level 1.
        savedState = PrefsManager.getInstance(GameActivity.this).loadBundle("GAME_STATE");
        if (!savedState.isEmpty()) {
            if (savedState.size() != 5) {
                savedState.clear();
            }
        }
        // post runs after the first layout pass, when boardLayout has the size that initBoard
        // measures.
        boardLayout.post(() -> GameActivity.this.startLoadedGame());
        registerConnectivityReceiver();
        logEvent("onCreate");
    }

    /**
     * Returns true on the first call of each day and stores today's date, so the daily bonus is
     * granted once a day.
     */
    private boolean isFirstGameToday(Context context) {
        PrefsManager prefsManager = PrefsManager.getInstance(context);
        String today = PrefsManager.getTodayDate();

        String dateTimeLastOpenToday = prefsManager.preferences
                .getString("DATE_TIME_FIRST_OPEN_GAME_TODAY", "");
        if (!dateTimeLastOpenToday.equals(today)) {
            prefsManager.preferences.edit().putString("DATE_TIME_FIRST_OPEN_GAME_TODAY", today).apply();
            return true;
        }
        return false;
    }

    /**
     * Stops the countdown so it cannot show game over after the activity is destroyed, then
     * releases the sound pool and the music player.
     */
    @Override
    protected void onDestroy() {
        Log.d("GameLog", "onDestroy");
        if (countdownTask != null) {
            countdownTask.running = false;
        }
        if (soundPlayer != null) {
            soundPlayer.pool.release();
        }
        if (musicPlayer != null && musicPlayer.player != null) {
            musicPlayer.player.release();
        }
        super.onDestroy();
    }

    /**
     * When the activity is leaving on purpose it skips this. Otherwise it pauses the game and
     * pauses music that is playing, remembering to resume it in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (finishRequested) {
            return;
        }
        pauseGame();
        if (musicPlayer.player != null && musicPlayer.player.isPlaying()) {
            resumeMusic = true;
            musicPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeMusic) {
            resumeMusic = false;
            musicPlayer.play();
        }
    }

    /**
     * Saves the free help, both sound switches, and the five entries onCreate checks for: level,
     * time left, score, board layout and help. A failure here is only logged.
     */
    @Override
    protected void onStop() {
        super.onStop();
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putInt("FREE_HELP", freeHelp).apply();
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putBoolean("EFFECT", musicOn).apply();
        PrefsManager.getInstance(GameActivity.this).preferences.edit().putBoolean("SOUND", soundOn).apply();
        logEvent("saveGame");
        try {
            if (savedState != null) {
                savedState.clear();
            } else {
                savedState = new Bundle();
            }
            savedState.putInt("level", level);
            savedState.putInt("time", currentProgress());
            savedState.putInt("score", score);
            savedState.putString("matrix", board.getMatrixBoard());
            savedState.putInt("help", helpCount);

            PrefsManager.getInstance(GameActivity.this).saveBundle("GAME_STATE", savedState);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
