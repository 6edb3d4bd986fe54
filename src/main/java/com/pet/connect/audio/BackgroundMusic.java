/*
 * Wraps one looping player for an audio file at a fixed on-device path, with play and pause that
 * do nothing while no player exists.
 */
package com.pet.connect.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;

public final class BackgroundMusic {

    /**
     * Stays null after the no-argument constructor, or when creation throws or returns null.
     */
    public MediaPlayer player;

    public BackgroundMusic() {
    }

    public BackgroundMusic(Context c) {
        try {
            player = MediaPlayer.create(c, Uri.parse("/data/data/com.onet.pet.connect/background.mp3"));
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // MediaPlayer.create returns null when the file cannot be prepared.
        if(player != null) {
            player.setLooping(true);
            player.setVolume(1, 1);
        }
    }

    public final void play() {
        if(player != null) {
            player.start();
        }
    }

    public final void pause() {
        if(player != null) {
            player.pause();
        }
    }
}
