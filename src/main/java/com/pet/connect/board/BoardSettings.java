/*
 * Mutable geometry that BoardFactory.create fills; it leaves offsetX and offsetY at 0 for other
 * code to set.
 */
package com.pet.connect.board;

/**
 * Where the board lies and how big its cells are. Slots are the tile views, cells the steps that
 * paths are drawn on; offsetX and offsetY place the first inner cell in the root layout.
 */
public final class BoardSettings {
    public int width, height;
    public int originX, originY;
    public int slotWidth, slotHeight;
    public int cellWidth, cellHeight;
    public float offsetX, offsetY;
}
