/*
 * Holds the tile matrix of one deal and decides whether two tiles connect: by a straight line, by
 * one corner, or by a bend found by walking out from the first tile plus a corner.
 * findAvailablePair runs findPath over every pair of cells, and getSolvedPairs returns one such
 * pair with its bends. After a match, the shiftLevel methods pack the rows or columns through
 * lastFirstPoint and lastSecondPoint, which must be set first, and keep BoardView's tile views in
 * step with the matrix.
 */
package com.pet.connect.board;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Random;

/**
 * The rules of one board: which pairs connect, and how the tiles close up after a match. Points
 * are padded positions, x the row and y the column; row and column 0 and the last ones are the
 * frame, which is always empty.
 */
public final class GameBoard {
    public int[][] board;
    public int rows, columns;
    public int paddedRows, paddedColumns;
    public Random random;
    public int moveCount;
    public int remainder;
    /**
     * packLines reads these two points, so they must be set before any shiftLevel method runs.
     */
    public Point lastFirstPoint, lastSecondPoint;
    private final BoardView boardView;

    public GameBoard(BoardMatrix matrix, BoardView boardView) {
        this(matrix, boardView, new Random());
    }

    public GameBoard(BoardMatrix matrix, BoardView boardView, long seed) {
        this(matrix, boardView, new Random(seed));
    }

    private GameBoard(BoardMatrix matrix, BoardView boardView, Random random) {
        this.board = matrix.cells;
        this.paddedRows = board.length;
        this.paddedColumns = board[0].length;
        this.rows = paddedRows - 2;
        this.columns = paddedColumns - 2;
        this.boardView = boardView;
        this.random = random;
    }

    public boolean isEmpty(Point point) {
        return board[point.x][point.y] == 0;
    }

    // whether every cell strictly between a and b, on one row or one column, is empty
    private boolean isLineClear(Point a, Point b) {
        // Diagonal pairs have no straight line; the end cells themselves are never checked, and
        // adjacent or identical points count as clear since nothing lies between them.
        if (a.x != b.x && a.y != b.y)
            return false;
        int stepX = Integer.signum(b.x - a.x), stepY = Integer.signum(b.y - a.y);
        for (int x = a.x + stepX, y = a.y + stepY; x != b.x || y != b.y; x += stepX, y += stepY)
            if (board[x][y] != 0)
                return false;
        return true;
    }

    // the corner of a path with at most one turn from a to b, or null
    private Point findCorner(Point a, Point b) {
        // Tries the corner in a's row first, then the one in b's row; a corner that is a or b
        // itself passes only if that cell is empty.
        for (Point corner : new Point[] { new Point(a.x, b.y), new Point(b.x, a.y) })
            if (board[corner.x][corner.y] == 0 && isLineClear(a, corner) && isLineClear(corner, b))
                return corner;
        return null;
    }

    /**
     * Joins two tiles of one kind by at most three straight segments through empty cells. The
     * pair holds the two bends, the first on the segment of the tile that PathView draws from:
     * the one with the smaller column, then the smaller row.
     */
    public PointPair findPath(int x1, int y1, int x2, int y2) {
        // Rejects one cell given twice, an empty first cell and different kinds; an empty second
        // cell is rejected too, since it then differs from the non-empty first.
        if ((x1 == x2 && y1 == y2) || board[x1][y1] == 0 || board[x1][y1] != board[x2][y2])
            return null;
        // Swapping makes start the tile with the smaller column, then the smaller row, which fixes
        // the order of the returned bends.
        if (y2 < y1 || (y1 == y2 && x2 < x1))
            return findPath(x2, y2, x1, y1);
        Point start = new Point(x1, y1), end = new Point(x2, y2);
        // With no bend the pair holds the two tiles themselves.
        if (isLineClear(start, end))
            return new PointPair(start, end);
        Point corner = findCorner(start, end);
        // A single bend is returned twice, as two separate Points.
        if (corner != null)
            return new PointPair(corner, new Point(corner));
        // two turns: walk out from the start in each direction while the cells are empty
        int[][] steps = { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
        // The first path found wins, not the shortest. Example on a full board from (1,1) to
        // (1,16): steps right and down hit tiles at once, left reaches (1,0) with no corner, and
        // up reaches (0,1), whose corner (0,16) gives bends (0,1) and (0,16) along the top frame
        // row.
        for (int[] step : steps)
            for (int x = x1 + step[0], y = y1 + step[1]; x >= 0 && y >= 0 && x < paddedRows
                    && y < paddedColumns && board[x][y] == 0; x += step[0], y += step[1]) {
                Point bend = new Point(x, y);
                corner = findCorner(bend, end);
                if (corner != null)
                    return new PointPair(bend, corner);
            }
        return null;
    }

    /**
     * The two tiles of a removable pair, or null when none is left.
     */
    public PointPair findAvailablePair() {
        // Scans every unordered pair of padded cells in row-major order, frame included, up to
        // 19,503 findPath calls on 11 × 18 cells; findPath itself skips empty or mismatched cells.
        for (int a = 0; a < paddedRows * paddedColumns; a++)
            for (int b = a + 1; b < paddedRows * paddedColumns; b++) {
                Point first = new Point(a / paddedColumns, a % paddedColumns);
                Point second = new Point(b / paddedColumns, b % paddedColumns);
                if (findPath(first.x, first.y, second.x, second.y) != null)
                    return new PointPair(first, second);
            }
        return null;
    }

    /**
     * A removable pair: element 0 holds the bends of its path, element 1 its two tiles.
     */
    public ArrayList<PointPair> getSolvedPairs() {
        ArrayList<PointPair> pairs = new ArrayList<>();
        // Needs a removable pair to exist; findAvailablePair gives null when none is left.
        PointPair tiles = findAvailablePair();
        // Asking findPath again returns the bends in PathView's order, whichever tile came first
        // in the scan.
        pairs.add(findPath(tiles.startPoint.x, tiles.startPoint.y, tiles.endPoint.x, tiles.endPoint.y));
        pairs.add(tiles);
        return pairs;
    }

    // Packs the tiles of one row (across) or column, from one index to another, towards the
    // first, keeping their order, and shows the moved tiles in their views.
    private void pack(boolean across, int line, int from, int to) {
        // Both from and to are included, and tiles end up at the from end; with from equal to to
        // there is one cell and nothing moves.
        int step = from <= to ? 1 : -1;
        ArrayList<Point> cells = new ArrayList<>();
        for (int index = from; index != to + step; index += step)
            cells.add(across ? new Point(line, index) : new Point(index, line));
        int next = 0;
        int[] tiles = new int[cells.size()];
        // Non-empty tiles are copied forward in order and the rest of tiles stays 0: column cells
        // [A, 0, B] packed from 1 to 3 become [A, B, 0].
        for (Point cell : cells)
            if (board[cell.x][cell.y] != 0)
                tiles[next++] = board[cell.x][cell.y];
        ImageView[][] views = boardView.getImg();
        for (int index = 0; index < cells.size(); index++) {
            Point cell = cells.get(index);
            // Only changed cells are written, so views of unmoved tiles are left alone.
            if (board[cell.x][cell.y] == tiles[index])
                continue;
            board[cell.x][cell.y] = tiles[index];
            ImageView view = views[cell.x][cell.y];
            if (tiles[index] == 0) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setImageResource(boardView.getTileDrawable(tiles[index]));
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    // packs the rows (across) or columns of both matched tiles
    private void packLines(boolean across, int from, int to) {
        // Across, a point's row (x) names its line; down, its column (y).
        int first = across ? lastFirstPoint.x : lastFirstPoint.y;
        int second = across ? lastSecondPoint.x : lastSecondPoint.y;
        pack(across, first, from, to);
        if (second != first)
            pack(across, second, from, to);
    }

    // fall down
    public void shiftLevel2() {
        packLines(false, rows, 1);
    }

    // rise up
    public void shiftLevel3() {
        packLines(false, 1, rows);
    }

    // slide left
    public void shiftLevel4() {
        packLines(true, 1, columns);
    }

    // slide right
    public void shiftLevel5() {
        packLines(true, columns, 1);
    }

    // gather towards the middle, across
    public void shiftLevel6() {
        // With 16 columns, columns 8 down to 1 pack towards 8 and columns 9 to 16 towards 9,
        // closing on the middle.
        packLines(true, columns / 2, 1);
        packLines(true, columns / 2 + 1, columns);
    }

    // spread from the middle, across
    public void shiftLevel7() {
        packLines(true, 1, columns / 2);
        packLines(true, columns, columns / 2 + 1);
    }

    // gather towards the middle, down
    public void shiftLevel8() {
        // With 9 rows the halves are rows 1 to 4 and 5 to 9, so an odd middle row falls in the
        // lower half.
        packLines(false, rows / 2, 1);
        packLines(false, rows / 2 + 1, rows);
    }

    // spread from the middle, down
    public void shiftLevel9() {
        packLines(false, 1, rows / 2);
        packLines(false, rows, rows / 2 + 1);
    }
}
