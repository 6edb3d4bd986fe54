/*
 * Checks GameBoard and its views inside a running GameActivity: tests plant tile layouts straight
 * into the board matrix, tap tiles or call findPath and the shift methods, and compare the matrix,
 * view visibility, drawables and labels. The helpers count tiles, read the resource a view's
 * drawable came from and move a tile's twin next to another tile.
 */
package com.pet.connect.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.onet.pet.connect.R;
import com.pet.connect.GameTestBase;
import com.pet.connect.prefs.PrefsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BoardTest extends GameTestBase {

    // a full 9 x 16 board in which each tile has a twin beside it
    private static int[][] pairedLayout() {
        int[][] cells = new int[11][18];
        // Columns 1–2, 3–4 and so on share a kind, and the kind rises by one each row, so twins
        // sit side by side and tiles above each other differ: row 1 holds 2, 2, 3, 3 and so on.
        for (int row = 1; row <= 9; row++)
            for (int column = 1; column <= 16; column++)
                cells[row][column] = ((column - 1) / 2 + row) % 8 + 1;
        return cells;
    }

    private long tileCount() {
        // Counts the non-zero cells of the whole padded matrix.
        return Arrays.stream(board().game.board).flatMapToInt(Arrays::stream).filter(tile -> tile != 0).count();
    }

    private int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void swap(int[][] cells, Point a, Point b) {
        int tile = cells[a.x][a.y];
        cells[a.x][a.y] = cells[b.x][b.y];
        cells[b.x][b.y] = tile;
    }

    // moves a twin of the tile at first to second
    private void bringTwin(Point first, Point second) {
        // Changes only the matrix, not the views: the first other tile of the same kind in
        // row-major order is swapped into second, and nothing happens if there is none.
        int[][] cells = board().game.board;
        for (int row = 1; row <= 9; row++)
            for (int column = 1; column <= 16; column++)
                if (cells[row][column] == cells[first.x][first.y] && !(row == first.x && column == first.y)) {
                    swap(cells, new Point(row, column), second);
                    return;
                }
    }

    @Test
    public void matchJoinsTwoTilesAroundTheFrame() {
        start();
        GameBoard game = board().game;
        bringTwin(new Point(1, 1), new Point(1, 16));
        // Bends run over the top frame row, (0,1) then (0,16), as traced in findPath; giving the
        // tiles in reverse still starts from column 1.
        PointPair bends = game.findPath(1, 16, 1, 1);
        assertEquals(new Point(0, 1), bends.startPoint);
        assertEquals(new Point(0, 16), bends.endPoint);

        ImageView[][] tiles = board().getImg();
        tap(1, 1);
        assertEquals(R.drawable.clicked, shadowOf(tiles[1][1].getBackground()).getCreatedFromResId());
        tap(1, 16);
        // The second tap scores 20 and draws a PathView on top, but the tiles stay visible until
        // the match delay has passed.
        assertEquals("Điểm: 20", text(R.id.textScore));
        assertTrue(activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1) instanceof PathView);
        assertEquals(View.VISIBLE, tiles[1][16].getVisibility());
        waitForTheMatch();
        assertEquals(View.INVISIBLE, tiles[1][1].getVisibility());
        assertEquals(View.INVISIBLE, tiles[1][16].getVisibility());
        // Afterwards both cells are 0, their views hidden and the path gone.
        assertEquals(0, game.board[1][1] + game.board[1][16]);
        assertTrue(!(activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1) instanceof PathView));
    }

    @Test
    public void pairsWithoutALineOrOfTwoKindsDoNotMatch() {
        start();
        GameBoard game = board().game;
        // On a full deal (5,5) is boxed in by tiles, so no path reaches its twin.
        bringTwin(new Point(5, 5), new Point(5, 8));
        int[][] before = Arrays.stream(game.board).map(int[]::clone).toArray(int[][]::new);
        tap(5, 5);
        tap(5, 8);
        // A failed pair leaves score and matrix alone and resets the first tile's background;
        // tapping the second again selects it.
        assertEquals("Điểm: 0", text(R.id.textScore));
        assertTrue(Arrays.deepEquals(before, game.board));
        ImageView[][] tiles = board().getImg();
        assertEquals(R.drawable.border_icon_min_1_4, shadowOf(tiles[5][5].getBackground()).getCreatedFromResId());
        tap(5, 8);
        assertEquals(R.drawable.clicked, shadowOf(tiles[5][8].getBackground()).getCreatedFromResId());

        // Adjacent tiles connect only when of one kind, and one cell never pairs with itself.
        game.board[3][3] = 1;
        game.board[3][4] = 2;
        assertNull(game.findPath(3, 3, 3, 4));
        assertNull(game.findPath(3, 3, 3, 3));
        game.board[3][4] = 1;
        assertNotNull(game.findPath(3, 3, 3, 4));
    }

    @Test
    public void shiftMovesTilesAndTheirViews() {
        start();
        // On level 3, matching (1,1) and (1,2) lifts columns 1 and 2 by one row, empties row 9
        // there and updates those views; column 3 is untouched.
        activity.initBoard(3);
        int[][] before = pairedLayout();
        // The views still show the old deal, so only cells the shift rewrote are checked against
        // drawables.
        board().game.board = pairedLayout();
        tap(1, 1);
        tap(1, 2);
        waitForTheMatch();
        ImageView[][] tiles = board().getImg();
        for (int column = 1; column <= 2; column++) {
            for (int row = 1; row < 9; row++) {
                assertEquals(before[row + 1][column], board().game.board[row][column]);
                assertEquals(board().getTileDrawable(before[row + 1][column]), resourceOf(tiles[row][column]));
            }
            assertEquals(0, board().game.board[9][column]);
            assertEquals(View.INVISIBLE, tiles[9][column].getVisibility());
        }
        assertEquals(before[1][3], board().game.board[1][3]);
    }

    @Test
    public void eachShiftLevelClosesUpInItsOwnWay() {
        start();
        Set<String> results = new HashSet<>();
        for (int level = 2; level <= 9; level++) {
            GameBoard game = board().game;
            game.board = pairedLayout();
            // Rows 4 and 7 and columns 5 and 12 each get a different gap pattern, so every level
            // gives a distinct board: level 2 moves rows 1 to 3 of column 5 down one and rows 1 to
            // 5 of column 12 down two.
            game.board[4][5] = game.board[4][6] = game.board[6][12] = game.board[7][12] = 0;
            game.lastFirstPoint = new Point(4, 5);
            game.lastSecondPoint = new Point(7, 12);
            try {
                GameBoard.class.getMethod("shiftLevel" + level).invoke(game);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            assertEquals(144 - 4, tileCount());
            results.add(Arrays.deepToString(game.board));
        }
        assertEquals(8, results.size());
    }

    @Test
    public void stuckBoardIsDealtAgain() {
        start();
        GameBoard game = board().game;
        int[][] cells = new int[11][18];
        // After the 1s go, 2s and 3s fill one 2 × 2 block crosswise: both one-bend corners of each
        // tile hold the other kind, and every bend reachable from a tile is cut off from its twin
        // by the other kind, so no pair can be removed.
        cells[5][5] = cells[5][6] = 1;
        cells[1][1] = cells[2][2] = 2;
        cells[1][2] = cells[2][1] = 3;
        game.board = cells;
        tap(5, 5);
        tap(5, 6);
        // The matrix is cleared at the second tap, before the match delay ends.
        assertNull(game.findAvailablePair());
        waitForTheMatch();

        // Once the delay passes, the stuck board is dealt again: the same four tiles, now with a
        // removable pair, and views shown only where tiles are.
        assertNotNull(board().game.findAvailablePair());
        List<Integer> left = new ArrayList<>();
        ImageView[][] tiles = board().getImg();
        for (int row = 1; row <= 9; row++)
            for (int column = 1; column <= 16; column++) {
                int tile = board().game.board[row][column];
                if (tile != 0)
                    left.add(tile);
                assertEquals(tile != 0 ? View.VISIBLE : View.INVISIBLE, tiles[row][column].getVisibility());
            }
        left.sort(null);
        assertEquals(Arrays.asList(2, 2, 3, 3), left);
    }

    @Test
    public void clearingTheLastPairStartsTheNextLevelWithTheScore() {
        int[][] cells = new int[11][18];
        cells[3][3] = cells[3][4] = 6;
        Bundle save = new Bundle();
        save.putInt("level", 1);
        save.putInt("time", 6000);
        save.putInt("score", 100);
        save.putInt("help", 5);
        // The matrix is saved as all 11 × 18 padded cells, row by row, separated by spaces.
        save.putString("matrix", Arrays.stream(cells).flatMapToInt(Arrays::stream).mapToObj(String::valueOf)
                .collect(Collectors.joining(" ")));
        PrefsManager.getInstance(RuntimeEnvironment.getApplication()).saveBundle("GAME_STATE", save);
        start();
        // Start restores the saved game, so only the planted pair is on the board.
        assertEquals(2, tileCount());
        tap(3, 3);
        tap(3, 4);
        waitForTheMatch();
        // Clearing it moves to level 2 with 100 + 20 points and a full 144-tile deal.
        assertEquals("Màn 2", text(R.id.textLevel));
        assertEquals("Điểm: 120", text(R.id.textScore));
        assertEquals(144, tileCount());
    }
}
