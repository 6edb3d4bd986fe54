package com.pet.connect.board;

public final class BoardFactory {

    /**
     * Fits boardRows tiles across and boardCols down into the board area, with one cell more on
     * each side for the frame that paths run through, and centres them.
     */
    public static BoardSettings create(int width, int height, int boardCols, int boardRows) {
        BoardSettings settings = new BoardSettings();
        settings.width = width;
        settings.height = height;
        settings.cellWidth = settings.slotWidth = width / (boardRows + 2);
        settings.cellHeight = settings.slotHeight = height / (boardCols + 2);
        settings.originX = (width - boardRows * settings.cellWidth) / 2;
        settings.originY = (height - boardCols * settings.cellHeight) / 2;
        return settings;
    }
}
