/*
 * Holds a start point and an end point, storing the given references without copying.
 */
package com.pet.connect.board;

import android.graphics.Point;

public final class PointPair {
    public Point startPoint, endPoint;

    PointPair(Point startPoint, Point endPoint) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }
}
