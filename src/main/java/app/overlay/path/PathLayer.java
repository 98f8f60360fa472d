/*
 * Dimension line for one opening on its wall, rebuilt lazily from the wall's endpoints and the
 * openings the wall's owner holds. invalidate only sets a flag. draw, onRemoved and
 * refreshIfTouched call rebuildPath, which either rebuilds the line and its strokes or, when no
 * rebuild is pending, marks the line dirty if the opening's move or size lock changed since the
 * last check. Hit results and getDimensionStyle both resolve to a PlanHit for the opening.
 */
package app.overlay.path;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Node;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.Wall;
import app.floorplan.hit.PlanHit;
import app.render.Canvas2;

public class PathLayer extends DimensionLine {
    private boolean rebuildNeeded;
    private final Opening opening;
    private final Plan plan;
    private final Level level;
    /**
     * These hold the isMoveLocked and isSizeLocked values last seen, so rebuildPath can tell when
     * either lock flips.
     */
    private boolean lastHighlighted;
    private boolean lastSelected;

    public PathLayer(Opening opening, Plan plan, Level level) {
        rebuildNeeded = true;
        this.opening = opening;
        this.plan = plan;
        this.level = level;
        // fontSize is read from the plan only here; rebuildPath does not refresh it.
        fontSize = plan.dimFontSize;
        lastHighlighted = opening.isMoveLocked();
        lastSelected = opening.isSizeLocked();
    }

    private boolean stateChanged() {
        return lastHighlighted != opening.isMoveLocked()
                || lastSelected != opening.isSizeLocked();
    }

    private void saveState() {
        lastHighlighted = opening.isMoveLocked();
        lastSelected = opening.isSizeLocked();
    }

    private void rebuildPath() {
        if (!rebuildNeeded) {
            if (stateChanged()) dirty = true;
            saveState();
            return;
        }
        rebuildNeeded = false;
        Node wall = opening.getWall();
        // Saving before the rebuild means lock states read now will not also mark the line dirty
        // on the next draw.
        saveState();
        startX = wall.getRotation();
        startY = wall.getDepth();
        endX = wall.getWidth();
        endY = wall.getArea();
        // perpX and perpY are the unit vector along the wall from start to end. For start (0,0)
        // and end (100,0) they are (1,0), and point 0 lands at (0,20), 20 units off the wall along
        // its perpendicular. A zero-length wall makes them NaN.
        double segLen = Geometry.length(endX - startX, endY - startY);
        double perpX = (endX - startX) / segLen;
        double perpY = (endY - startY) / segLen;
        xs[0] = startX - perpY * 20.0;
        ys[0] = startY + perpX * 20.0;
        xs[1] = startX;
        ys[1] = startY;
        xs[3] = startX;
        ys[3] = startY;
        // The superclass invalidate is called because this class's override would set
        // rebuildNeeded again and force a full rebuild on every draw.
        super.invalidate();
        // An Edge gets two strokes at each end, linked to the adjacent edge and to edge.start or
        // edge.end. A Wall gets one stroke per end, from sides 3 and 1. Other nodes get none.
        if (wall instanceof Edge) {
            Edge edge = (Edge) wall;
            addSegment(new BrushStroke(startX, startY, geometry, edge.getPrevEdge()));
            addSegment(new BrushStroke(startX, startY, geometry, edge.start));
            addSegment(new BrushStroke(endX, endY, geometry, edge.getNextEdge()));
            addSegment(new BrushStroke(endX, endY, geometry, edge.end));
        } else if (wall instanceof Wall) {
            Wall wallNode = (Wall) wall;
            addSegment(new BrushStroke(startX, startY, geometry, wallNode.sides[3]));
            addSegment(new BrushStroke(endX, endY, geometry, wallNode.sides[1]));
        }
        double opStart = opening.getOffset();
        double opEnd = opStart + opening.getWidth();
        for (Opening sibling : wall.getOwner().all()) {
            // Unless RenderDefaults.dashed is set, only this opening contributes ticks; otherwise
            // every opening of the wall's owner does.
            if (!RenderDefaults.dashed && sibling != opening) {
                continue;
            }
            Opening.Geometry sibGeom = sibling.getGeometry(plan, level);
            double sibStart = sibling.getOffset();
            double sibEnd = sibStart + sibling.getWidth();
            double adj1 = sibStart;
            // Skip ticks that coincide with this opening's own edges
            if (sibling == opening || !Geometry.isZero(sibStart - opEnd)) {
                addSegment(new BrushStroke(startX + adj1 * perpX, startY + adj1 * perpY, geometry, sibGeom.getPrimaryLeafOf(), 1));
            }
            // A zero-width opening gets only its start tick.
            if (sibStart != sibEnd) {
                double adj2 = sibEnd;
                if (sibling == opening || !Geometry.isZero(sibEnd - opStart)) {
                    addSegment(new BrushStroke(startX + adj2 * perpX, startY + adj2 * perpY, geometry, sibGeom.getSecondaryLeafOf(), 1));
                }
            }
        }
    }

    @Override
    public void invalidate() {
        rebuildNeeded = true;
    }

    @Override
    public void draw(Canvas2 canvas, RenderStyle style, Viewport viewport, BoundingBox clipRect) {
        rebuildPath();
        super.draw(canvas, style, viewport, clipRect);
    }

    @Override
    public void onRemoved() {
        rebuildPath();
    }

    /**
     * region is not read; the line rebuilds only when window is one of the openings on this
     * opening's wall.
     */
    @Override
    public void refreshIfTouched(BoundingBox region, DimensionLine.Anchor window) {
        Node wall = opening.getWall();
        for (Opening door : wall.getOwner().all()) {
            if (door == window) {
                invalidate();
                rebuildPath();
                return;
            }
        }
    }

    @Override
    public PathTarget hitTest(Vector3 point, double[] polyXs, double[] polyYs, double halfExtent, boolean flipped) {
        PathTarget hit = super.hitTest(point, polyXs, polyYs, halfExtent, flipped);
        if (hit == null) return null;
        // The listener maps the hit back to this opening and to this line as its only segment,
        // ignoring plan and level.
        hit.setListener(new PathTarget.PathListener() {
            @Override
            public PlanHit getPath() {
                return PlanHit.forDoor(opening, 0.0);
            }
            @Override
            public DimensionLine[] getSegments(Plan plan, Level level) {
                return new DimensionLine[]{PathLayer.this};
            }
        });
        return hit;
    }

    @Override
    public PlanHit getDimensionStyle() {
        return PlanHit.forDoor(opening, 0.0);
    }
}
