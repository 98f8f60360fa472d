/*
 * Checks the plan geometry helpers against hand-worked cases: segment and line crossings with an
 * end tolerance, projection of a point onto a segment, number and colour text that must parse
 * back, and flat bounding boxes widened to one unit.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.drawing.BoundingBox;
import app.floorplan.edge.Vector3;
import org.junit.Test;

public class GeometryTest {

    @Test
    public void segmentsCrossInsideBothOrNotAtAll() {
        // Each successful intersection call overwrites this array with the crossing point, so one
        // array serves every check below.
        double[] out = new double[2];
        // The diagonals of a 10 by 10 square cross at their midpoints, (5, 5); true bounds both
        // segments and the last 0 is the end tolerance.
        assertTrue(Geometry.intersectSegments(out, 0, 0, 10, 10, 0, 10, 10, 0, true, 0));
        assertArrayEquals(new double[]{5, 5}, out, 1e-9);
        // The lines meet at (15, 15), past the end of both segments.
        assertFalse(Geometry.intersectSegments(out, 0, 0, 10, 10, 20, 10, 10, 20, true, 0));
        // With false both are unbounded lines, so the same pair now passes and the crossing at
        // (15, 15) is written out.
        assertTrue(Geometry.intersectSegments(out, 0, 0, 10, 10, 20, 10, 10, 20, false, 0));
        assertArrayEquals(new double[]{15, 15}, out, 1e-9);
        // Only the first line is unbounded; the second segment must be crossed.
        assertTrue(Geometry.intersectSegments(out, 0, 0, 1, 1, 20, 10, 10, 20, false, true, 0));
        // The segment from (0, 5) to (10, 15) has slope 1, parallel to y = x, so even the
        // unbounded line finds no crossing.
        assertFalse(Geometry.intersectSegments(out, 0, 0, 1, 1, 0, 5, 10, 15, false, 0));
    }

    @Test
    public void negativeToleranceExcludesTouchingEnds() {
        double[] out = new double[2];
        // The vertical segment at x = 10 touches the horizontal one exactly at its end point (10,
        // 0), which a zero tolerance accepts.
        assertTrue(Geometry.intersectSegments(out, 0, 0, 10, 0, 10, -5, 10, 5, true, 0));
        // A tolerance of -0.01 narrows the accepted range below the end points, so the exact end
        // touch now fails.
        assertFalse(Geometry.intersectSegments(out, 0, 0, 10, 0, 10, -5, 10, 5, true, -0.01));
    }

    @Test
    public void projectionGivesFootDistanceAndParameter() {
        // The result carries the foot in originX and originY, the squared distance in originZ and
        // the position along the segment in weight.
        Vector3 out = new Vector3(0, 0);
        // (3, 4) drops onto the x axis at (3, 0): squared distance 4 * 4 = 16 and parameter 3 / 10
        // = 0.3.
        assertTrue(Geometry.projectOntoSegment(3, 4, 0, 0, 10, 0, true, out));
        assertEquals(3, out.originX, 1e-9);
        assertEquals(0, out.originY, 1e-9);
        assertEquals(16, out.originZ, 1e-9);
        assertEquals(0.3, out.weight, 1e-9);
        // Past the end: rejected when bounded, projected onto the line otherwise.
        assertFalse(Geometry.projectOntoSegment(15, 2, 0, 0, 10, 0, true, out));
        // Unbounded, (15, 2) lands at (15, 0), parameter 15 / 10 = 1.5.
        assertTrue(Geometry.projectOntoSegment(15, 2, 0, 0, 10, 0, false, out));
        assertEquals(1.5, out.weight, 1e-9);
        // The overload without an out object gives null where the bounded projection fails.
        assertNull(Geometry.projectOntoSegment(15, 2, 0, 0, 10, 0, true));
        // The clamped form stops at the end point.
        assertEquals(Math.hypot(5, 2), Geometry.projectOntoSegment(15, 2, 0, 0, 10, 0, out), 1e-9);
        assertEquals(1, out.weight, 1e-9);
    }

    @Test
    public void planNumbersAndColoursRoundTrip() {
        // Trailing zeros are dropped, so 250.0 prints as 250, while one third keeps six decimals.
        assertEquals("250", Geometry.formatDouble(250.0));
        assertEquals("0.333333", Geometry.formatDouble(1 / 3.0));
        assertEquals("-12.5", Geometry.formatDouble(-12.5));
        // Only the first four characters are compared, so whatever follows 1.50 is left open.
        assertEquals("1.50", Geometry.formatNumber(1.5, false).substring(0, 4));
        assertEquals(-12.5, Geometry.parseDouble(Geometry.formatDouble(-12.5)), 0);
        // A null string parses to 0 rather than throwing.
        assertEquals(0, Geometry.parseDouble(null), 0);
        // The alpha byte is dropped, leaving six lower-case hex digits.
        assertEquals("d9d4ad", Geometry.formatColor(0xffd9d4ad));
        assertEquals(0xd9d4ad, Geometry.parseColor("d9d4ad", 0));
        // Text that is only a space gives back the default passed second; parseInt below falls
        // back the same way.
        assertEquals(0xdee5c3, Geometry.parseColor(" ", 0xdee5c3));
        assertEquals(7, Geometry.parseInt("x", 7));
    }

    @Test
    public void flatBoundsGrowToOneUnitAroundTheLine() {
        // the aspect ratio that symbol icons and image exports size themselves by
        BoundingBox upright = new BoundingBox();
        // Both points share x = 3, so the box has zero width until ensureNonDegenerate widens it
        // to 1 around the line: minX 3 - 0.5 = 2.5.
        upright.extend(3, 1);
        upright.extend(3, 5);
        upright.ensureNonDegenerate();
        assertEquals(2.5, upright.getMinX(), 1e-9);
        assertEquals(1, upright.getWidth(), 1e-9);
        BoundingBox level = new BoundingBox();
        level.extend(1, 4);
        level.extend(7, 4);
        level.ensureNonDegenerate();
        // The level line at y = 4 gets minY 3.5 and height 1, leaving a width of 6 and an aspect
        // ratio of 6 / 1.
        assertEquals(3.5, level.getMinY(), 1e-9);
        assertEquals(1, level.getHeight(), 1e-9);
        assertEquals(6, level.getAspectRatio(), 1e-9);
    }
}
