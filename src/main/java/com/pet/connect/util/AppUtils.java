/*
 * Static helpers for screen size, store links, board parsing and package checks.
 */
package com.pet.connect.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.crashlytics.android.Crashlytics;
import com.pet.connect.activity.GameActivity;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class AppUtils {

    /**
     * Divides each pixel dimension by its axis dpi and takes the hypotenuse; for example 1080x1920
     * pixels at 480 dpi gives 2.25 and 4 inches, so about 4.59 inches.
     */
    public static float screenDiagonalInches(DisplayMetrics displayMetrics) {
        try {
            int w = displayMetrics.widthPixels;
            int h = displayMetrics.heightPixels;
            float x = displayMetrics.xdpi;
            float y = displayMetrics.ydpi;
            float inchesX = w / x;
            float inchesY = h / y;
            return (float) Math.sqrt(Math.pow(inchesX, 2) + Math.pow(inchesY, 2));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return 5;
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web store page when no activity handles
     * it.
     */
    public static void openStore(Context c, String appId) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException se) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
        }
    }

    // Returns a 1x1 board unless the token count matches the board size including its border.
    public static int[][] parseBoard(String boardData) {
        // Null is treated as empty, which yields no tokens and the 1x1 result.
        if(boardData == null) {
            boardData = "";
        }
        int[][] board = new int[1][1];

        ArrayList<Integer> numbers = new ArrayList<>();
        // Runs of spaces make no empty tokens, but a token that is not an integer makes parseInt
        // throw NumberFormatException to the caller.
        StringTokenizer st = new StringTokenizer(boardData, " ");

        while (st.hasMoreTokens()) {
            int n = Integer.parseInt(st.nextToken());
            numbers.add(n);
        }

        // One border cell on each side. Example: if boardRows were 6 and boardCols 8, exactly 80
        // tokens are needed.
        if(numbers.size() == (GameActivity.boardRows + 2) * (GameActivity.boardCols + 2)) {
            board = new int[GameActivity.boardRows + 2][GameActivity.boardCols + 2];

            for(int i = 0; i < GameActivity.boardRows + 2; i++) {
                for(int j = 0; j < GameActivity.boardCols + 2; j++) {
                    // The first index is the row; each run of boardCols + 2 tokens fills one
                    // row.
                    board[i][j] = numbers.get(i * (GameActivity.boardCols + 2) + j);
                }
            }
        }

        return board;
    }

    /**
     * Any exception, including the not-found case, counts as not installed.
     */
    public static boolean isPackageInstalled(Context c, String packageName) {
        if(packageName == null || packageName.isEmpty()) return false;
        try {
            c.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
