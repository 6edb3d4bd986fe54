/*
 * Lays shuffled tile pairs row by row into the inner cells of a padded matrix whose frame stays 0;
 * a seed makes the deal repeatable.
 */
package com.pet.connect.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A new deal: every inner cell of the padded matrix gets a tile, two of each kind at a time.
 */
public final class BoardMatrix {
    // number of tile kinds, drawn as icon1 to icon8
    static final int KINDS = 8;

    public int[][] cells;

    public BoardMatrix(int rows, int columns) {
        this(rows, columns, new Random());
    }

    public BoardMatrix(int rows, int columns, long seed) {
        this(rows, columns, new Random(seed));
    }

    private BoardMatrix(int rows, int columns, Random random) {
        List<Integer> tiles = new ArrayList<>();
        // Kinds cycle from 1 to KINDS, so a 9 × 16 board gets 72 pairs, nine of each kind; with an
        // odd cell count the last inner cell stays 0.
        for (int pair = 0; pair < rows * columns / 2; pair++) {
            tiles.add(pair % KINDS + 1);
            tiles.add(pair % KINDS + 1);
        }
        Collections.shuffle(tiles, random);
        cells = new int[rows + 2][columns + 2];
        for (int index = 0; index < tiles.size(); index++)
            cells[index / columns + 1][index % columns + 1] = tiles.get(index);
    }
}
