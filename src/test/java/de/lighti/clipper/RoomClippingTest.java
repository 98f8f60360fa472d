package de.lighti.clipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoomClippingTest {
    private static Path rect(long x0, long y0, long x1, long y1) {
        Path path = new Path();
        path.add(new Point.LongPoint(x0, y0, 1));
        path.add(new Point.LongPoint(x1, y0, 2));
        path.add(new Point.LongPoint(x1, y1, 3));
        path.add(new Point.LongPoint(x0, y1, 4));
        return path;
    }

    private static double area(Paths paths) {
        double area = 0;
        for (Path path : paths) {
            area += path.area();
        }
        return area;
    }

    @Test
    public void unionOfOverlappingRoomsCountsTheSharedAreaOnce() {
        Clipper clipper = new DefaultClipper(0);
        clipper.addPath(rect(0, 0, 400, 300), Clipper.PolyType.SUBJECT, true);
        clipper.addPath(rect(200, 100, 600, 400), Clipper.PolyType.CLIP, true);
        Paths union = new Paths();
        clipper.execute(Clipper.ClipType.UNION, union, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        assertEquals(1, union.size());
        assertTrue(union.get(0).orientation());
        assertEquals(200000, area(union), 0);
    }

    @Test
    public void cuttingAnInnerRoomLeavesAHoleAsChildOfTheOutline() {
        Clipper clipper = new DefaultClipper(0);
        clipper.addPath(rect(0, 0, 1000, 800), Clipper.PolyType.SUBJECT, true);
        clipper.addPath(rect(300, 200, 500, 400), Clipper.PolyType.CLIP, true);
        PolyTree tree = new PolyTree();
        clipper.execute(Clipper.ClipType.DIFFERENCE, tree, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        assertEquals(1, tree.getChildCount());
        PolyNode outline = tree.getChilds().get(0);
        assertFalse(outline.isHole());
        assertEquals(800000, outline.getContour().area(), 0);
        assertEquals(1, outline.getChildCount());
        assertTrue(outline.getChilds().get(0).isHole());
        assertEquals(-40000, outline.getChilds().get(0).getContour().area(), 0);
        assertEquals(2, tree.getAllPolys().size());
    }

    @Test
    public void fillRuleDecidesWhetherDoubledOutlinesCount() {
        Paths result = new Paths();
        Clipper clipper = new DefaultClipper(0);
        clipper.addPath(rect(0, 0, 100, 100), Clipper.PolyType.SUBJECT, true);
        clipper.addPath(rect(0, 0, 100, 100), Clipper.PolyType.SUBJECT, true);
        clipper.execute(Clipper.ClipType.UNION, result, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        assertEquals(10000, area(result), 0);
        clipper.execute(Clipper.ClipType.UNION, result, Clipper.PolyFillType.EVEN_ODD, Clipper.PolyFillType.EVEN_ODD);
        assertTrue(result.isEmpty());
    }

    @Test
    public void crossingPointsTakeTheirZFromTheCallbackAndCornersKeepTheirs() {
        DefaultClipper clipper = new DefaultClipper(4);
        clipper.zFillFunction = (bot1, top1, bot2, top2, pt) -> pt.setZ(99);
        clipper.addPath(rect(0, 0, 400, 100), Clipper.PolyType.SUBJECT, true);
        clipper.addPath(rect(150, -100, 250, 200), Clipper.PolyType.SUBJECT, true);
        Paths union = new Paths();
        clipper.execute(Clipper.ClipType.UNION, union, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        assertEquals(1, union.size());
        assertEquals(12, union.get(0).size());
        for (Point.LongPoint p : union.get(0)) {
            boolean crossing = (p.getX() == 150 || p.getX() == 250) && (p.getY() == 0 || p.getY() == 100);
            assertEquals(crossing, p.getZ() == 99);
            assertTrue(crossing || p.getZ() >= 1 && p.getZ() <= 4);
        }
    }

    @Test
    public void mitredOffsetGrowsEachSideOfTheRoom() {
        ClipperOffset offset = new ClipperOffset(2, 0.25);
        offset.addPath(rect(0, 0, 400, 300), Clipper.JoinType.MITER, Clipper.EndType.CLOSED_POLYGON);
        Paths grown = new Paths();
        offset.execute(grown, 10);
        assertEquals(1, grown.size());
        assertEquals(420 * 320, area(grown), 0);
        offset.execute(grown, -10);
        assertEquals(380 * 280, area(grown), 0);
    }
}
