/*
 * Holds four corner points named by position; the four-argument constructor takes them clockwise
 * from topleft, and LinesHelper.setcorners fills them by sorting.
 */
package com.zenveza;

import org.opencv.core.Point;

public class Quad {
    public Point topleft;
    public Point topright;
    public Point bottomright;
    public Point bottomleft;

    public Quad(Point a,Point b,Point c,Point d){
        this.topleft=a;
        this.topright=b;
        this.bottomright=c;
        this.bottomleft=d;

}

    public Quad() {

    }
}
