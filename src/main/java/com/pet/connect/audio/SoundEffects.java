/*
 * Loads five short sound effects into a SoundPool once, at construction, and plays them by
 * app-level key. playSound first checks the activity's soundOn flag, then maps the key to the
 * sample id the pool returned, and plays only after a load callback has arrived.
 */
package com.pet.connect.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.onet.pet.connect.R;
import com.pet.connect.activity.GameActivity;

public final class SoundEffects {

    /**
     * These keys are only switch labels in playSound; the pool's own sample ids are kept in the
     * private fields.
     */
    public static final class SoundId {
        public static final int click= 1,
                                right = 2,
                                wrong = 3,
                                nextGame = 4,
                                gameOver= 5;
    }

    private GameActivity activity;
    private int clickSoundId,
                rightSoundId,
                wrongSoundId,
                nextGameSoundId,
                gameOverSoundId;
    /**
     * Set by the first load-complete callback for any sample, whatever its status, and never
     * reset.
     */
    private boolean loaded;

    public SoundPool pool;

    public SoundEffects(GameActivity a) {
        activity = a;
        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // SoundPool.Builder and AudioAttributes exist from API 21; older devices use the
        // stream-type constructor, with the same limit of five simultaneous streams.
        if(Build.VERSION.SDK_INT >= 21) {
            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder b = new SoundPool.Builder();
            b.setAudioAttributes(att).setMaxStreams(5);
            pool = b.build();
        } else {
            pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Registered before the load calls, so no completion callback can be missed.
        pool.setOnLoadCompleteListener(this::onLoadComplete);
        clickSoundId = pool.load(activity, R.raw.click, 1);
        rightSoundId = pool.load(activity, R.raw.right, 1);
        wrongSoundId = pool.load(activity, R.raw.wrong, 1);
        nextGameSoundId = pool.load(activity, R.raw.next_game, 1);
        gameOverSoundId = pool.load(activity, R.raw.game_over, 1);
    }

    /**
     * The pool, sample id and status are ignored; any completion allows playback.
     */
    private void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        loaded = true;
    }

    private void playIfLoaded(int soundId) {
        if(loaded) {
            // Arguments: full left and right volume, priority 1, loop 0 so it plays once, and
            // normal rate 1.
            pool.play(soundId, 1, 1, 1, 0, 1);
        }
    }

    public final void playSound(int soundId) {
        if(activity.soundOn) {
            // A key outside the five constants matches no case and plays nothing.
            switch (soundId) {
                case SoundId.click:
                    playIfLoaded(clickSoundId);
                    break;
                case SoundId.right:
                    playIfLoaded(rightSoundId);
                    break;
                case SoundId.wrong:
                    playIfLoaded(wrongSoundId);
                    break;
                case SoundId.nextGame:
                    playIfLoaded(nextGameSoundId);
                    break;
                case SoundId.gameOver:
                    playIfLoaded(gameOverSoundId);
                    break;
            }
        }
    }
}
