/*
 * Stores a segment's endpoints and its getAngle angle, plus the mid point and frame intersections
 * that LinesHelper fills in later.
 */
package com.zenveza;

import org.opencv.core.Point;

public class Line {
    public Point start;
    public Point end;
    public Point mid;
    public Point intersectionBottom;
    public Point intersectionTop;


    public double angle=361.0;

    public Line(Point s, Point e) {
        start = s;
        end = e;
        angle = LinesHelper.getAngle(start, end);
    }
}
