/*
 * Splits a board area into equal whole-pixel cells over the padded grid and centres the inner
 * tiles, leaving the remainder as margin.
 */
package com.pet.connect.board;

public final class BoardFactory {

    /**
     * Fits columns tiles across and rows down into the board area, with one cell more on each
     * side for the frame that paths run through, and centres them.
     */
    public static BoardSettings create(int width, int height, int rows, int columns) {
        BoardSettings settings = new BoardSettings();
        settings.width = width;
        settings.height = height;
        settings.cellWidth = settings.slotWidth = width / (columns + 2);
        settings.cellHeight = settings.slotHeight = height / (rows + 2);
        // With width 1810 and 16 columns, cellWidth = 1810 / 18 = 100 and originX = (1810 − 1600)
        // / 2 = 105.
        settings.originX = (width - columns * settings.cellWidth) / 2;
        settings.originY = (height - rows * settings.cellHeight) / 2;
        return settings;
    }
}
