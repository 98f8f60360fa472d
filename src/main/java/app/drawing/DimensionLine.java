/*
 * Builds a closed four-corner outline path around an opening or a furniture item, widened by a
 * margin, and then fills or strokes it. The path lives in a field: the first outline call creates
 * it from the canvas, later calls reset and reuse it, so each outline replaces the last shape and
 * fill or stroke draws whatever was built most recently.
 */
package app.drawing;

import app.core.Geometry;
import app.floorplan.edge.Opening;
import app.chart.shape.Furniture;
import app.chart.shape.LineItem;
import app.render.Canvas2;

public class DimensionLine {

    /**
     * Stays null until the first outline call, so fill and stroke do nothing before then.
     */
    Canvas2.PathBuilder path = null;

    public void fillPath(Canvas2 canvas) {
        if (path != null) {
            canvas.fillPath(path);
        }
    }

    public void strokePath(Canvas2 canvas) {
        if (path != null) {
            canvas.strokePath(path);
        }
    }

    public void outlineRect(Canvas2 canvas, Opening.Geometry geometry, double margin) {
        if (path == null) {
            path = canvas.createPath();
        } else {
            path.reset();
        }
        double[] outer = geometry.outerCoords;
        double dx = outer[2] - outer[0];
        double dy = outer[3] - outer[1];
        // scale is length over margin, so offsetX and offsetY are the outer segment's direction
        // scaled to margin length; e.g. outer (0,0)-(10,0) with margin 2 gives scale 5 and offsets
        // (2, 0).
        double scale = Geometry.length(dx, dy) / margin;
        double offsetX = dx / scale;
        double offsetY = dy / scale;
        double[] inner = geometry.innerCoords;
        // Outer corners move out along the segment and by the perpendicular (offsetY, -offsetX),
        // while inner corners use the opposite perpendicular; with the example above and inner
        // (0,5)-(10,5) the corners are (-2,-2), (12,-2), (12,7), (-2,7).
        path.moveTo(outer[0] - offsetX + offsetY, (outer[1] - offsetY) - offsetX);
        path.lineTo((outer[2] + offsetX) + offsetY, (outer[3] + offsetY) - offsetX);
        path.lineTo((inner[2] + offsetX) - offsetY, (inner[3] + offsetY) + offsetX);
        path.lineTo((inner[0] - offsetX) - offsetY, (inner[1] - offsetY) + offsetX);
        path.close();
    }

    public void outlineItem(Canvas2 canvas, Furniture furniture, double margin) {
        if (path == null) {
            path = canvas.createPath();
        } else {
            path.reset();
        }
        double absoluteX = furniture.getAbsoluteX();
        double absoluteY = furniture.getAbsoluteY();
        double firstX;
        double firstY;
        double secondX;
        double secondY;
        if (furniture instanceof LineItem) {
            LineItem lineShape = (LineItem) furniture;
            // Corners are drawn at plus and minus first and second around the absolute position,
            // so the band is point-symmetric about it; e.g. position (0,0), handle (10,0), line
            // width 2 and margin 1 give first (11,2), second (11,-2) and corners (-11,2), (11,2),
            // (11,-2), (-11,-2).
            double[] handlePosition = lineShape.getHandlePosition(0);
            double dx = handlePosition[0] - absoluteX;
            double dy = handlePosition[1] - absoluteY;
            double length = Geometry.length(dx, dy);
            double halfWidth = margin + lineShape.getLineWidth() / 2.0;
            double unitX = dx / length;
            double unitY = dy / length;
            double sideX = unitY * halfWidth;
            double alongX = unitX * margin;
            firstX = dx - sideX + alongX;
            double sideY = unitX * halfWidth;
            double alongY = unitY * margin;
            firstY = dy + sideY + alongY;
            secondX = dx + sideX + alongX;
            secondY = dy - sideY + alongY;
        } else {
            // Other items use the half-size-plus-margin corners (w,h) and (w,-h) rotated by the
            // item angle; width 4, height 2, margin 1 at angle 0 give corners (-3,2), (3,2),
            // (3,-2), (-3,-2).
            double width = (furniture.getWidth2() / 2.0) + margin;
            double height = (furniture.getHeight3() / 2.0) + margin;
            double[] corner = {width, height};
            Geometry.rotate(corner, 0.0, 0.0, furniture.getAngle());
            firstX = corner[0];
            firstY = corner[1];
            corner[0] = width;
            corner[1] = -height;
            Geometry.rotate(corner, 0.0, 0.0, furniture.getAngle());
            secondX = corner[0];
            secondY = corner[1];
        }
        path.moveTo(absoluteX - secondX, absoluteY - secondY);
        path.lineTo(absoluteX + firstX, absoluteY + firstY);
        path.lineTo(secondX + absoluteX, secondY + absoluteY);
        path.lineTo(absoluteX - firstX, absoluteY - firstY);
        path.close();
    }
}
