/*
 * Picks the four border lines of a quadrilateral from detected line segments, inside a frame twice
 * the size of the given mid point. The constructor stretches each segment to the frame edges with
 * getExpandedMid and splits the results into near-horizontal and other lines. It takes the lowest
 * horizontal line as the baseline and the highest one of similar angle as the topline. It then
 * keeps the outermost left and right lines that meet both of them inside the frame, and finally
 * runs CheckIfCrossQuad. Results are left in the public baseline, topline, leftline, rightline and
 * CrossQuad fields, which keep their null or false defaults when a step fails. getintersection and
 * getExpandedMid read framesize, so they rely on the constructor having set it; setcorners,
 * getAngle and getmid are static.
 */
package com.zenveza;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.opencv.core.Point;

public class LinesHelper {

    /**
     * Half-width, in degrees, of the angle window used to match the topline to the baseline;
     * sector adds it to and subtracts it from the base angle.
     */
    private final int ANGLE_THRESHOLD = 8;
    /**
     * Frame width and height, set first in the constructor; getintersection and getExpandedMid
     * reject points outside 0..framesize.
     */
    private  Point framesize=null;
    public Line baseline=null;
    public Line topline=null;
    private static final int TOP=2;
    private static final int LEFT=1;
    private static final int RIGHT=3;
    public Line leftline=null;
    private static final int BOTTOM=4;
    public Line rightline=null;
    /**
     * Set by CheckIfCrossQuad when leftline and rightline meet between leftline's top intersection
     * and rightline's bottom intersection.
     */
    public boolean CrossQuad=false;
    int screenwidth;
    int screenhieght;

    public LinesHelper(Vector<Line> lines, Point screenmid) {

        // A mid point of (320,240) gives a 640x480 frame.
        framesize = new Point(screenmid.x*2, screenmid.y*2);

        // Horizontal lines keyed by the y of their mid point, largest first.
        TreeMap<Double, Line> HorizontalLinesMap = new TreeMap<Double, Line>(
                Collections.reverseOrder());

        List<Line> verticals = new Vector<Line>();
        Line temp;
        double val;
        Iterator<Double> it;

        for(Line line :lines ){

            // getAngle already returns 0 or more (or NaN), so this only matters for an angle
            // assigned some other way.
            if (line.angle < 0) {
                line.angle = 360.0 + line.angle;
            }

            // near-horizontal lines
            if (line.angle >= 0 && line.angle <= 45
                    || line.angle <= 360 && line.angle >= 315
                    || line.angle >= 135 && line.angle <= 180
                    || line.angle >= 180 && line.angle <= 225) {
                // Angles within 45 degrees of either horizontal direction count as horizontal; for
                // example, (0,0) to (100,30) gives about 16.7 degrees. A line that cannot be
                // stretched to two frame edges gets a null mid and is dropped.
                line.mid = getExpandedMid(line);
                if(line.mid!=null){
                    // Two lines whose mid points share a y replace each other in the map.
                    HorizontalLinesMap.put(line.mid.y, line);}

                continue;

            } else {
                if (verticals == null) {
                    verticals = new Vector<>();
                }
                // Everything else, such as (0,0) to (10,100) at about 84.3 degrees, is a vertical
                // candidate; expanding it also rewrites its start and end to the frame-border
                // points.
                line.mid = getExpandedMid(line);

                if(line.mid!=null){
                    verticals.add(line);}

            }

        }
        // One horizontal line is needed for the baseline and another for the topline; with fewer,
        // all result fields stay null.
        if(HorizontalLinesMap.size()>1){
        it = HorizontalLinesMap.keySet().iterator();

        if ((it.hasNext())) {

            // With the reversed ordering the first key is the largest y, so the baseline is the
            // lowest line in image coordinates; removing it keeps it from also becoming the
            // topline.
            val = it.next();
            baseline = HorizontalLinesMap.get(val);
            HorizontalLinesMap.remove(val);
        }}
        else{Log.e("line helper","horizontal lines less than 2");
            return;
        }

        // topmost remaining line with an angle close to the baseline
        it = HorizontalLinesMap.descendingKeySet().iterator();
        // Descending on a reversed map walks y upward from the smallest, so the topmost line whose
        // angle lies in the baseline's sector wins; if none matches, topline stays null and no
        // side lines are searched.
        while (it.hasNext()) {

            temp = HorizontalLinesMap.get(it.next());

            if (checkAngleWithingThreshold(baseline.angle, temp.angle)) {

                topline = temp;
                break;
            }
        }
        if(baseline!=null && topline!=null){
        if (verticals.size()>1) {

            for(Line vertical:verticals)
            {
                // Candidates are split by whether their mid point lies left of, or at, the
                // baseline's mid point.
                if (vertical.mid.x <= baseline.mid.x) {
                    getInterSectionPoints(vertical, baseline, topline);

                    // A candidate counts only if it meets both the baseline and the topline inside
                    // the frame; among these, the smallest mid x becomes leftline.
                    if (vertical.intersectionBottom!=null && vertical.intersectionTop!=null) {
                        if (leftline == null) {
                            leftline = vertical;
                        } else {


                            if (leftline.mid.x > vertical.mid.x) {

                                leftline = vertical;
                            }
                        }
                    }
                } else {
                    getInterSectionPoints(vertical, baseline, topline);
                    if (vertical.intersectionBottom!=null && vertical.intersectionTop!=null) {
                        if (rightline == null) {
                            rightline = vertical;
                        } else {
                            // On the right the largest mid x wins, so both sides end up as the
                            // outermost qualifying lines.
                            if (rightline.mid.x < vertical.mid.x) {
                                rightline = vertical;
                            }
                        }
                    }
                }
            }
            if(leftline!=null && rightline!=null){
                CheckIfCrossQuad();}

            }

        else { Log.e("lines", "vertical lines less than 2");
        return;}
    }
        else {Log.e("lines", "vertical or baseline is null");
            return;}

        return;
    }

    /**
     * atan yields -90..90 degrees and negatives are shifted up, so results lie in 0..90 or
     * 270..360. For example, (0,0) to (10,-10) has slope -1, which is -45 degrees, returned as
     * 315. Equal x values give 90, 270, or NaN for identical points.
     */
    public static double getAngle(Point p1, Point p2) {

        double slope = (p2.y - p1.y) / (p2.x - p1.x);
        double atan = Math.atan(slope);
        double degr = Math.toDegrees(atan);
        if (degr < 0) {
            degr = 360 + degr;
        }
        return degr;
    }

    /**
     * Each a - b == |a - b| test means a >= b, so the crossing point must lie within the box from
     * leftline's top intersection to rightline's bottom intersection.
     */
    private void CheckIfCrossQuad() {
        Point lefttop = leftline.intersectionTop;
        Point bottomright = rightline.intersectionBottom;

        if(lefttop!=null && bottomright!=null){

        // Null for parallel lines or a crossing outside the frame, which leaves CrossQuad false.
        Point leftright = getintersection(leftline, rightline);
        if(leftright!=null){
        if ((leftright.x - lefttop.x) == Math.abs(leftright.x - lefttop.x)
                && (leftright.x) <= (bottomright.x)) {
            if ((leftright.y - lefttop.y) == Math.abs(leftright.y - lefttop.y)
                    && (leftright.y) <= (bottomright.y)) {

                CrossQuad = true;

            }
        }
        else{ Log.e("Cross Quad Check Failed",";linehelper 84");}
    }}


    }

    private sector getSector(double angle) {

        return new sector(angle);
    }

    /**
     * True when angle falls in any interval of the base angle's sector, bounds included; an empty
     * range gives false.
     */
    private boolean checkAngleWithingThreshold(double baseangle, double angle) {
        sector baseSector = getSector(baseangle);
        for (Point p : baseSector.range) {
            if (angle >= p.x && angle <= p.y) {
                return true;
            }

        }
        return false;
    }

    /**
     * The top crossing is only tried once the bottom crossing lies in the frame, so a set
     * intersectionTop implies a set intersectionBottom.
     */
    private void getInterSectionPoints(Line line, Line baseLine, Line topline) {

        Point intersect = getintersection(line, baseLine);
        if (intersect != null && !(intersect.x < 0)
                && !(intersect.x > framesize.x) && !(intersect.y < 0)
                && !(intersect.y > framesize.y)) {
            line.intersectionBottom = intersect;
            intersect = getintersection(line, topline);
            if (intersect != null && !(intersect.x < 0)
                    && !(intersect.x > framesize.x) && !(intersect.y < 0)
                    && !(intersect.y > framesize.y)) {
                line.intersectionTop = intersect;
            }
        }
    }

    /**
     * Builds the inclusive angle intervals within ANGLE_THRESHOLD of a base angle, limited to the
     * horizontal sectors 315..45 and 135..225.
     */
    class sector {
        ArrayList<Point> range = new ArrayList<Point>();

        sector(double angle) {
            // Bounds that match none of the cases below leave range empty. For example, a base of
            // 90 has bounds that clamp to 45 and 135, so every angle test against it fails.
            double start_angle = angle - ANGLE_THRESHOLD;
            double end_angle = angle + ANGLE_THRESHOLD;



            // For example, a base of 3 gives a start of -5, wrapped to 355, and an end of 11.
            if (start_angle < 0) {
                start_angle = 360 + start_angle;
            }
            if (start_angle > 360) {
                start_angle = start_angle - 360;
            }
            if (end_angle < 0) {
                end_angle = 360 + end_angle;
            }
            if (end_angle > 360) {
                end_angle = end_angle - 360;
            }
            // Clamp the bounds to the horizontal sectors
            if (start_angle > 45 && start_angle < 90) {
                start_angle = 45;
            } else if (start_angle > 90 && start_angle < 135) {
                start_angle = 135;
            } else if (start_angle > 225 && start_angle < 270) {
                start_angle = 225;
            } else if (start_angle > 270 && start_angle < 315) {
                start_angle = 315;
            }
            // For example, a base of 40 gives an end of 48, clamped to 45, so the range is 32..45.
            if (end_angle > 45 && end_angle < 90) {
                end_angle = 45;
            } else if (end_angle > 90 && end_angle < 135) {
                end_angle = 135;
            } else if (end_angle > 225 && end_angle < 270) {
                end_angle = 225;
            } else if (end_angle > 270 && end_angle < 315) {
                end_angle = 315;
            }
            // A range that wraps past 360 or crosses 180 is split in two
            if (start_angle >= 315 && start_angle <= 360 && end_angle >= 0
                    && end_angle <= 45) {
                // A base of 3 lands here and gives the intervals 355..360 and 0..11.
                Point p = new Point();
                p.x = start_angle;
                p.y = 360;
                range.add(p);
                p = new Point();
                p.x = 0;
                p.y = end_angle;
                range.add(p);

            } else if (start_angle >= 315 && start_angle <= 360
                    && end_angle >= 315 && end_angle <= 360) {
                Point p = new Point();
                p.x = start_angle;
                p.y = end_angle;
                range.add(p);
            } else if (start_angle >= 0 && start_angle <= 45 && end_angle >= 0
                    && end_angle <= 45) {
                Point p = new Point();
                p.x = start_angle;
                p.y = end_angle;
                range.add(p);
            } else if (start_angle >= 135 && start_angle <= 180
                    && end_angle >= 180 && end_angle <= 225) {
                // For example, a base of 175 gives the intervals 167..180 and 180..183.
                Point p = new Point();
                p.x = start_angle;
                p.y = 180;
                range.add(p);
                p = new Point();
                p.x = 180;
                p.y = end_angle;
                range.add(p);
            } else if (start_angle >= 135 && start_angle <= 180
                    && end_angle >= 135 && end_angle <= 180) {
                Point p = new Point();
                p.x = start_angle;
                p.y = end_angle;
                range.add(p);
            } else if (start_angle >= 180 && start_angle <= 225
                    && end_angle >= 180 && end_angle <= 225) {
                Point p = new Point();
                p.x = start_angle;
                p.y = end_angle;
                range.add(p);
            }
        }
    }

    /**
     * Keys of 10000*x + y sort by x, then by y while y stays below 10000. The two leftmost points
     * form the left side and the next two the right side, and each side is split by y into top and
     * bottom. For example, (10,20), (12,300), (500,25) and (498,310) give topleft (10,20),
     * bottomleft (12,300), topright (500,25) and bottomright (498,310).
     */
    public static Quad setcorners(final List<Point> list) {
        TreeMap<Double, Point> map = new TreeMap<>();

        // sort by x first, then y
        for (Point p : list) {
            // Points with the same key replace each other.
            map.put(10000 * p.x + p.y, p);
        }
        TreeMap<Double, Point> leftmap = new TreeMap<>();
        TreeMap<Double, Point> rightmap = new TreeMap<>();
        Point temp;


        Iterator<Double> it = map.keySet().iterator();
        // At least four distinct keys are needed, and each side's two points need different y
        // values, or a next() call throws NoSuchElementException; points after the fourth are
        // ignored.
        temp = map.get(it.next());

        leftmap.put(temp.y, temp);
        temp = map.get(it.next());

        leftmap.put(temp.y, temp);
        temp = map.get(it.next());

        rightmap.put(temp.y, temp);
        temp = map.get(it.next());

        rightmap.put(temp.y, temp);
        it = leftmap.keySet().iterator();
        Quad q = new Quad();
        q.topleft = leftmap.get(it.next());
        q.bottomleft = leftmap.get(it.next());
        it = rightmap.keySet().iterator();
        q.topright = rightmap.get(it.next());
        q.bottomright = rightmap.get(it.next());

        return q;

    }

    /**
     * Intersects the infinite lines through each pair of endpoints with the determinant formula,
     * after truncating the coordinates to int. d is zero for parallel lines, and a point outside
     * the frame is also returned as null. For example, (0,0)-(10,10) and (0,10)-(10,0) give d =
     * -200 and the point (5,5).
     */
    public Point getintersection(Line a, Line b) {
        int x1 = (int) a.start.x;
        int y1 = (int) a.start.y;
        int x2 = (int) a.end.x;
        int y2 = (int) a.end.y;
        int x3 = (int) b.start.x;
        int y3 = (int) b.start.y;
        int x4 = (int) b.end.x;
        int y4 = (int) b.end.y;
        Point p;
        float d = (float) (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (d != 0) {
            p = new Point();
            // The cross products are widened to long before they are multiplied, and the quotient
            // is truncated to int.
            p.x = (int) (((long) ((x1 * y2) - (y1 * x2)) * (x3 - x4) - (long) (x1 - x2)
                    * ((x3 * y4) - (y3 * x4)))
                    / d);

            p.y = (int) (((long) ((x1 * y2) - (y1 * x2)) * (y3 - y4) - (long) (y1 - y2)
                    * ((x3 * y4) - (y3 * x4)))
                    / d);

            if (p.x > framesize.x || p.y > framesize.y || p.x < 0 || p.y < 0) {
                p = null;

            }

        } else {
            p = null;
        }

        return p;
    }


    /**
     * A vertical line divides by zero here, giving an infinite or NaN value that fails every range
     * check in getExpandedMid.
     */
    public double getYForX(Line line, double x) {

        double slope = (line.end.y - line.start.y) / (line.end.x - line.start .x);

        return line.start.y + slope * (x - line.start.x);
    }

    /**
     * For a horizontal line the division gives an infinite or NaN value, so that edge is skipped.
     */
    public double getXForY(Line line, double y) {

        return line.start.x + (y - line.start.y)
                / (line.end.y - line.start.y) * (line.end.x - line.start.x);
    }

    // Extends the line to the frame borders and returns the mid point of the extended segment.
    public Point getExpandedMid(Line line) {
        // In a 640x480 frame, (100,100)-(300,200) meets the top at x = -100, so the top test
        // fails. The left edge gives start (0,50) and the right edge gives end (640,370), so the
        // mid point is (320,210).
        Point start = null;
        Point end = null;
        boolean success = false;
        boolean second_success = false;
        double val;

        // check for top
        val = getXForY(line, 0);

        // Entry edges are tried in the order top, left, right, bottom; the first hit becomes
        // start, and the other edges are then tried in turn for end.
        if (val >= 0 && val <= framesize.x) {
            success = true;
            start = new Point(val, 0);
            val = getYForX(line, framesize.x);
            if (val >= 0 && val <= framesize.y) {
                second_success = true;
                end = new Point(framesize.x, val);
            }

            if (!second_success) {

                val = getYForX(line, 0);
                if (val >= 0 && val <= framesize.y) {
                    second_success = true;
                    end = new Point(0, val);
                }
            }

            if (!second_success) {

                val = getXForY(line, framesize.y);
                if (val >= 0 && val <= framesize.x) {
                    second_success = true;
                    end = new Point(val, framesize.y);
                }
            }
        }
        // check for left
        if (!success) {

            val = getYForX(line, 0);
            // Unlike the top test, the left, right and bottom entry tests exclude the frame
            // corners.
            if (val > 0 && val < framesize.y) {
                success = true;
                start = new Point(0, val);
                val = getXForY(line, 0);

                if (val >= 0 && val <= framesize.x) {
                    second_success = true;
                    end = new Point(val, 0);
                }
                if (!second_success) {

                    val = getYForX(line, framesize.x);
                    if (val >= 0 && val <= framesize.y) {
                        second_success = true;
                        end = new Point(framesize.x, val);
                    }
                }
                if (!second_success) {

                    val = getXForY(line, framesize.y);
                    if (val >= 0 && val <= framesize.x) {
                        second_success = true;
                        end = new Point(val, framesize.y);
                    }
                }

            }

        }

        // check for right
        if (!success) {
            val = getYForX(line, framesize.x);
            if (val > 0 && val < framesize.y) {
                success = true;
                start = new Point(framesize.x, val);
                val = getXForY( line, framesize.y);

                if (val >= 0 && val <= framesize.x) {
                    second_success = true;
                    end = new Point(val, framesize.y);
                }
                if (!second_success) {

                    val = getYForX(line, 0);
                    if (val >= 0 && val <= framesize.y) {
                        second_success = true;
                        end = new Point(0, val);
                    }
                }
                if (!second_success) {

                    val = getXForY(line, 0);
                    if (val >= 0 && val <= framesize.x) {
                        second_success = true;
                        end = new Point(val, 0);
                    }
                }

            }

        }
        // check for bottom
        if (!success) {
            val = (getXForY(line, framesize.y));

            if (val > 0 && val < framesize.x) {
                start = new Point(val, framesize.y);
                double val1 = getYForX( line, framesize.x);
                if (val1 >= 0 && val1 <= framesize.y) {
                    second_success = true;
                    end = new Point(framesize.x, val1);
                }
                if (!second_success) {

                    val1 = getYForX(line, 0);

                    if (val1 >= 0 && val1 <= framesize.y) {
                        second_success = true;
                        end = new Point(0, val1);
                    }
                }
                if (!second_success) {

                    val1 = getXForY(line, 0);
                    if (val < 0 || val > framesize.x) {

                    } else {
                        end = new Point(val1, 0);

                    }
                }
            }
        }

        // Without two border points the line is left unchanged and null is returned, which drops
        // it in the constructor. Otherwise start and end become the border points, so later
        // intersections use the stretched segment.
        if (start == null || end == null) {

            start = null;
        } else {
            line.start = start;
            line.end = end;
            start = LinesHelper.getmid(start, end);

        }
        return start;
    }

    public static Point getmid(Point start, Point end) {
        Point p = new Point();
        p.x = (start.x + end.x)/2;
        p.y = (start.y + end.y)/2;
        return p;

    }

}
