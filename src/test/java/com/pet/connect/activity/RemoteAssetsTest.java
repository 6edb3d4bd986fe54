/*
 * Runs GameActivity against AssetServer and checks what the game's own network code does with the
 * answers: stored settings, the prompt dialog, the music file and its player, and the background
 * picture asked for on each level. The server is started and its request log cleared before each
 * test, then stopped after it, so the paths seen belong to one test.
 */
package com.pet.connect.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.onet.pet.connect.R;
import com.pet.connect.GameTestBase;
import com.pet.connect.audio.BackgroundMusic;
import com.pet.connect.prefs.PrefsManager;
import com.pet.connect.stub.AssetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The config, the music and the level pictures, fetched by the game's own code from the asset
 * server's stand-in.
 */
public class RemoteAssetsTest extends GameTestBase {

    private static SharedPreferences prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication()).preferences;
    }

    @Before
    public void startServer() throws Exception {
        AssetServer.start();
        AssetServer.requests.clear();
    }

    @After
    public void stopServer() {
        AssetServer.stop();
    }

    @Test
    public void newerSettingsAreStoredAndTheDownloadPromptShows() throws Exception {
        start();
        // The server's version 2 is above the stored default of 0, so its values are kept: no ads
        // on pause, background type 2, and a prompt dialog shows.
        waitFor(() -> prefs().getInt("versionSettings", 0) == 2);
        assertFalse(prefs().getBoolean("SHOW_ADS_WHEN_PAUSE_GAME", true));
        assertEquals(2, prefs().getInt("type_background", 1));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Trò chơi mới", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) prompt.findViewById(R.id.content)).getText().toString().startsWith("Một trò chơi"));
    }

    @Test
    public void olderSettingsStayAndAnInstalledAppIsNotPrompted() throws Exception {
        // A stored version 5 keeps the server's settings out, and with the named package installed
        // no dialog shows; responseHandled tells when the answer has been dealt with.
        prefs().edit().putInt("versionSettings", 5).apply();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "example.pet.connect.next";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        start();
        waitFor(() -> ReflectionHelpers.getField(activity, "responseHandled"));
        assertFalse(prefs().contains("type_background"));
        assertEquals(5, prefs().getInt("versionSettings", 0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void musicIsDownloadedOnceThenPlaysWhileMusicIsOn() throws Exception {
        // the device's folder for the app and its decoder
        File mp3 = new File("/data/data/com.onet.pet.connect/background.mp3");
        mp3.getParentFile().mkdirs();
        mp3.delete();
        // Gives every media source a 60 s duration so the shadow player can prepare and play the
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        start();
        // The download is the first task queued; it runs here on the test thread.
        tasks.get(0).run();
        idle();
        assertTrue(mp3.length() >= 2_641_075);
        BackgroundMusic music = ReflectionHelpers.getField(activity, "musicPlayer");
        assertTrue(music.player.isPlaying());
        assertTrue(music.player.isLooping());
        // The player follows the activity: pause stops it, resume starts it again.
        controller.pause();
        assertFalse(music.player.isPlaying());
        controller.resume();
        assertTrue(music.player.isPlaying());

        controller.pause().stop().destroy();
        tasks.clear();
        start();
        music = ReflectionHelpers.getField(activity, "musicPlayer");
        assertTrue(music.player.isPlaying());
        // With the file kept, the second start queues a single task and plays at once.
        assertTrue(tasks.size() == 1);
    }

    @Test
    public void backgroundPictureFollowsTheLevel() throws Exception {
        start();
        waitFor(() -> AssetServer.requests.contains("/pikachu2/b1.jpg"));
        // Each level asks for its own picture: level 1 for b1, level 2 for b2.
        activity.initBoard(2);
        waitFor(() -> AssetServer.requests.contains("/pikachu2/b2.jpg"));
        activity.initBoard(40);
        ImageView background = activity.findViewById(R.id.imgBackground);
        waitFor(() -> background.getDrawable() instanceof BitmapDrawable);
        // Level 40 also asks only for a picture numbered 1 to 36, since every request seen is such
        // a picture or the config.
        for (String path : AssetServer.requests)
            assertTrue(path, path.matches("/pikachu2/b([1-9]|[12][0-9]|3[0-6])\\.jpg|/pet-connect/download\\.json"));
    }
}
