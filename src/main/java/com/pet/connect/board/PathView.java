/*
 * Custom view that draws the link between two matched cells as three straight segments: start to
 * first bend, first bend to second bend, second bend to end. Points are in padded grid
 * coordinates, where x is the row, y is the column and index 0 is the ring outside the board.
 * onDraw maps each point to pixels from the board's offset and cell size. The constructor copies
 * every point, so later changes made by the caller do not move the drawn path.
 */
package com.pet.connect.board;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.onet.pet.connect.R;

@SuppressLint("ViewConstructor")
public final class PathView extends View {
    private Paint paint = new Paint();
    private Point startPoint, endPoint, sidePoint1, sidePoint2;
    /**
     * Supplies offsetX, offsetY, cellWidth and cellHeight, which are read on every draw.
     */
    private BoardSettings board;
    /**
     * Used only to recognise the padded bottom row, index paddedRows - 1.
     */
    private int paddedRows;

    public PathView(Context context, Point startPoint, Point endPoint, Point sidePoint1, Point sidePoint2, BoardSettings board, int paddedRows) {
        super(context);
        paint.setColor(0xff000000);
        // Orders the endpoints so that startPoint has the smaller column, or the smaller row when
        // the columns are equal. The first segment always starts from this point, so sidePoint1 is
        // joined to it whatever order the endpoints were passed in.
        if (startPoint.y < endPoint.y) {
            this.startPoint = new Point(startPoint);
            this.endPoint = new Point(endPoint);
        } else if (startPoint.y == endPoint.y) {
            if (startPoint.x < endPoint.x) {
                this.startPoint = new Point(startPoint);
                this.endPoint = new Point(endPoint);
            } else {
                this.startPoint = new Point(endPoint);
                this.endPoint = new Point(startPoint);
            }
        } else {
            this.startPoint = new Point(endPoint);
            this.endPoint = new Point(startPoint);
        }
        this.sidePoint1 = new Point(sidePoint1);
        this.sidePoint2 = new Point(sidePoint2);
        // Replaces the black set earlier in the constructor; round joins and caps fill in the
        // corners where segments meet.
        paint.setColor(context.getResources().getColor(R.color.path_line));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.board = board;
        this.paddedRows = paddedRows;
    }

    // Draws the three segments start -> side1 -> side2 -> end; bends lying on the board border are pulled in by 5 pixels.
    @Override
    public final void onDraw(Canvas canvas) {
        // A first bend in column 0 means the path runs outside the left edge. Both bends then use
        // x = offsetX - 5 instead of the centre of column 0: with offsetX 20 and cellWidth 40, 20
        // + 40 - 5 - 40 = 15 rather than 0. Only sidePoint1 is tested; sidePoint2 gets the same x
        // because the middle segment is drawn vertically.
        if (sidePoint1.y == 0) {
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (startPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (startPoint.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth - 5 + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint1.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth - 5 + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint1.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth - 5 + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint2.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth - 5 + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint2.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (endPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (endPoint.x - 1) * board.cellHeight, paint);
        } else if (sidePoint1.x == paddedRows - 1) {
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (startPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (startPoint.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + 5 + (sidePoint1.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + 5 + (sidePoint1.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + 5 + (sidePoint2.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + 5 + (sidePoint2.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (endPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (endPoint.x - 1) * board.cellHeight, paint);
        } else {
            // Every other case, including bends in row 0 or in the right padded column, uses cell
            // centres. Column y maps to offsetX + cellWidth * (y - 0.5), so with offsetX 20 and
            // cellWidth 40, column 3 is at 120.
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (startPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (startPoint.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint1.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (sidePoint1.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint1.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint2.x - 1) * board.cellHeight, paint);
            canvas.drawLine(board.offsetX + board.cellWidth * 0.5f + (sidePoint2.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (sidePoint2.x - 1) * board.cellHeight,
                    board.offsetX + board.cellWidth * 0.5f + (endPoint.y - 1) * board.cellWidth, board.offsetY + board.cellHeight * 0.5f + (endPoint.x - 1) * board.cellHeight, paint);
        }
    }
}
