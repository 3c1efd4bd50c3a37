/*
 * Checks LinesHelper on a 640x480 frame whose centre is MID. It covers which of a set of lines
 * become the base, top, left and right lines, and how four points are ordered into a Quad. It also
 * covers the angle, mid-point, line-extension and intersection helpers.
 */
package com.zenveza;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EdgeFindingTest {

	/**
	 * Half of 640x480. In the asserts that follow, lines are extended to the borders x 0..640 and
	 * y 0..480.
	 */
	private static final Point MID = new Point(320, 240);

	private static Line line(double x1, double y1, double x2, double y2) {
		return new Line(new Point(x1, y1), new Point(x2, y2));
	}

	/**
	 * Points are compared by their printed form, so they must match to every printed digit rather
	 * than within a tolerance.
	 */
	private static void same(Point want, Point got) {
		assertEquals(want.toString(), got.toString());
	}

	private static LinesHelper helper(Line... lines) {
		return new LinesHelper(new Vector<>(Arrays.asList(lines)), MID);
	}

	@Test
	public void picksBottomTopAndOutermostCrossingSides() {
		Line bottom = line(50, 400, 600, 400), top = line(50, 150, 600, 150);
		Line tilted = line(200, 0, 300, 50), left = line(50, 100, 50, 300), right = line(550, 100, 550, 300);
		Line steep = line(560, 0, 600, 69);
		// The lines are given out of order, with distractors such as the inner vertical at x=100.
		// The test expects the outermost verticals, at x 50 and 550, as the sides.
		LinesHelper h = helper(line(100, 100, 100, 300), tilted, bottom, right, top, left, steep);
		assertSame(bottom, h.baseline);
		assertSame(top, h.topline);
		assertSame(left, h.leftline);
		assertSame(right, h.rightline);
		same(new Point(50, 400), left.intersectionBottom);
		same(new Point(50, 150), left.intersectionTop);
		// Steep has slope 69/40 = 1.725, so it reaches y=400 only at x = 560 + 400/1.725 ≈ 792,
		// past the 640 border.
		assertNull(steep.intersectionBottom);
		assertFalse(h.CrossQuad);

		// At y=150 the two sides sit at x 235 and 330, and at y=400 at x 460 and 380. They swap
		// order between top and bottom, so the quad is expected to cross.
		h = helper(line(0, 400, 640, 400), line(0, 150, 640, 150), line(100, 0, 532, 480), line(300, 0, 396, 480));
		assertTrue(h.CrossQuad);

		// With no top line, neither the base line nor the sides are expected to be chosen.
		h = helper(bottom, left, right);
		assertNull(h.baseline);
		assertNull(h.leftline);
	}

	@Test
	public void setcornersOrdersByXThenY() {
		// Sorted by x, the points are (10,200), (20,10), (300,20), (310,220). Within each pair the
		// smaller y is expected as the top corner, which puts (20,10) at top left even though
		// (10,200) is further left.
		Quad q = LinesHelper.setcorners(Arrays.asList(new Point(310, 220), new Point(20, 10),
				new Point(300, 20), new Point(10, 200)));
		same(new Point(20, 10), q.topleft);
		same(new Point(10, 200), q.bottomleft);
		same(new Point(300, 20), q.topright);
		same(new Point(310, 220), q.bottomright);
	}

	@Test
	public void geometry() {
		// Angles are expected in 0..360 from the first point to the second, so dy=-10 gives 315
		// rather than -45.
		assertEquals(45, LinesHelper.getAngle(new Point(0, 0), new Point(10, 10)), 1e-9);
		assertEquals(315, LinesHelper.getAngle(new Point(0, 0), new Point(10, -10)), 1e-9);
		assertEquals(270, LinesHelper.getAngle(new Point(5, 9), new Point(5, 1)), 1e-9);
		same(new Point(320, 100), LinesHelper.getmid(new Point(0, 100), new Point(640, 100)));

		LinesHelper h = helper();
		Line d = line(300, 100, 400, 200);
		// d has slope 1 through (300,100). At y=0 it is at x=200, and at x=640 it is at y=440.
		assertEquals(200, h.getXForY(d, 0), 1e-9);
		assertEquals(440, h.getYForX(d, 640), 1e-9);
		// Extended across the frame, d runs from (200,0) to (640,440), so its mid point is
		// (420,220). The expected end shows the call moves d's own end to the border.
		same(new Point(420, 220), h.getExpandedMid(d));
		same(new Point(640, 440), d.end);
		Line flat = line(100, 100, 200, 100);
		same(new Point(320, 100), h.getExpandedMid(flat));
		same(new Point(0, 100), flat.start);
		Line v = line(100, 50, 100, 400);
		same(new Point(100, 240), h.getExpandedMid(v));
		// A vertical at x=700 lies outside the 640-wide frame, so no mid point is expected.
		assertNull(h.getExpandedMid(line(700, 0, 700, 10)));

		same(new Point(100, 100), h.getintersection(v, flat));
		// Two horizontal lines are parallel, so no intersection is expected.
		assertNull(h.getintersection(flat, line(0, 300, 10, 300)));
		// Slopes +1 and -1 meet at (500,500), below the 480 border, so null is expected.
		assertNull(h.getintersection(line(0, 0, 10, 10), line(0, 1000, 10, 990)));

		// portrait frame 480x640: from the left edge the line leaves through the right edge, not past the top's end
		same(new Point(240, 70), new LinesHelper(new Vector<>(), new Point(240, 320)).getExpandedMid(line(0, 130, 520, 0)));
		// an HD frame's diagonals
		h = new LinesHelper(new Vector<>(), new Point(960, 540));
		same(new Point(960, 540), h.getintersection(line(0, 0, 1920, 1080), line(0, 1080, 1920, 0)));
	}
}
