// The start: the host's part of running the game on this machine, with Robolectric as the device.
// It starts the asset server's stand-in, launches GameActivity from the manifest's launcher entry
// as Android does, lets the first board come up, prints what the screen shows and saves a PNG of
// the window to target/screen.png. The game runs its own code; the countdown, the last AsyncTask
// started, is left waiting, since Robolectric's clock would run it out at once.
package com.pet.connect.stub;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.onet.pet.connect.R;
import com.pet.connect.activity.GameActivity;
import com.pet.connect.board.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    @Test
    public void start() throws Exception {
        // the device: the app's data folder, and a decoder for its music
        new File("/data/data/com.onet.pet.connect").mkdirs();
        // Every media source is ready at once with a 60-second length and nothing decoded, unlike
        // MediaPlayer on Android, which reads the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        AssetServer.start();
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is only added to this list and runs when the code below calls it, unlike
        // Android, where execute hands it to a background thread at once.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.onet.pet.connect");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idle();
        // all but the countdown: the music download, if one was started
        new ArrayList<>(tasks.subList(0, tasks.size() - 1)).forEach(Runnable::run);
        for (int step = 0; step < 60; step++) {
            Thread.sleep(50);
            // The main looper's clock moves only here, 50 ms per step and 3 s in all, unlike
            // Android, where it follows real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View root = activity.getWindow().getDecorView();
        ProgressBar timer = activity.findViewById(R.id.progressBar);
        System.out.println(text(root, R.id.textLevel) + " | " + text(root, R.id.textScore)
                + " | gợi ý " + text(root, R.id.textHelp) + " | thời gian " + timer.getProgress() + "/" + timer.getMax()
                + (activity.findViewById(R.id.textPause).getVisibility() == View.VISIBLE ? " | " + text(root, R.id.textPause) : ""));
        BoardView board = (BoardView) ((ViewGroup) activity.findViewById(R.id.layout_board)).getChildAt(0);
        for (int[] row : board.game.board) {
            StringBuilder line = new StringBuilder();
            for (int tile : row)
                line.append(tile == 0 ? " ." : " " + tile);
            System.out.println(line);
        }
        for (int overlay : new int[] { R.id.game_over, R.id.game_yes_no, R.id.game_settings, R.id.dialog_rate })
            if (activity.findViewById(overlay).getVisibility() == View.VISIBLE)
                System.out.println("overlay: " + activity.getResources().getResourceEntryName(overlay));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + text(dialog.getWindow().getDecorView(), R.id.title) + " - "
                    + text(dialog.getWindow().getDecorView(), R.id.content));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        AssetServer.stop();
    }
}
