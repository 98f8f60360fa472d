/*
 * Hit target for a BrushStroke label on a DimensionLine. It reports the label's four rotated box
 * corners as its shape, so its shape is meaningful only after the stroke's box has been built. Its
 * status and the tool it offers come from LinkUtils.resolvePair on the stroke and line. findMatch
 * stores that tool, and getProgress and getPaint then read the stored tool, so they fall back to
 * the default value or the listener until findMatch has run.
 */
package app.overlay.path;

import app.command.DimensionTool;
import app.command.Settings2;
import app.command.Tool;
import app.core.Geometry;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;
import app.floorplan.hit.PlanHit;
import app.overlay.path.link.LinkUtils;
import lib.collections.CoordinateList;

public class PathTarget extends BaseHandler implements Renderable {
    public final DimensionLine curve;
    public final double defaultValue;
    private PathListener listener;
    private DimensionTool pendingHandle;
    public final BrushStroke source;

    public interface PathListener {
        PlanHit getPath();

        DimensionLine[] getSegments(Plan plan, Level level);
    }

    public PathTarget(BrushStroke __source, double dragEventPosition,  DimensionLine __renderer) {
        this.source = __source;
        this.defaultValue = dragEventPosition;
        this.curve = __renderer;
    }

    public boolean isEnabled2() {
        return false;
    }

    public void apply(Plan viewports, Level b2d, Viewport b2dpoint,  CoordinateList pathExclusiveVec) {
        // Copies all eight entries of the stroke's brush array, that is, four x,y corner pairs.
        for (int i = 0; i < this.source.brush.length; i++) {
            pathExclusiveVec.add(this.source.brush[i]);
        }
    }

    public Plan.LengthUnit getStatus(int index) {
        return null;
    }

    public int getCount() {
        return 1;
    }

    public Renderable.Target createTarget(Plan viewports, Settings2 flipBState, int index) {
        return null;
    }

    public boolean isLocked(int index) {
        return false;
    }

    public int getSize() {
        return -1;
    }

    public DimensionLine[] getWalls(Plan __viewports, Level __b2d) {
        // Returns null when no listener is set.
        return this.listener == null ? null : this.listener.getSegments(__viewports, __b2d);
    }

    public Renderable.Status getState(int index) {
        // OK when a pair resolves; otherwise LOCKED if the stroke and line cross per
        // LinkUtils.hasCrossing, and LOCKED_OTHER if not.
        return LinkUtils.resolvePair(this.source, this.curve) != null ? Renderable.Status.OK : LinkUtils.hasCrossing(this.source, this.curve) ? Renderable.Status.LOCKED : Renderable.Status.LOCKED_OTHER;
    }

    public Tool findMatch(Renderable renderable, int b2dpoint) {
        this.pendingHandle = LinkUtils.resolvePair(this.source, this.curve);
        return this.pendingHandle;
    }

    /**
     * Returns the pending tool's length unless there is no tool or its length is zero, in which
     * case the constructor's default is used.
     */
    public double getProgress(int progress) {
        if (this.pendingHandle != null) {
            double s = this.pendingHandle.getLength();
            if (!Geometry.isZero(s)) {
                return s;
            }
        }
        return this.defaultValue;
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * A listener takes precedence over the pending tool; with neither, null is returned.
     */
    public PlanHit getPaint() {
        PlanHit label = null;
        if (this.listener != null) {
            label = this.listener.getPath();
        } else if (this.pendingHandle != null) {
            label = this.pendingHandle.findLabelHandle();
        }
        return label;
    }
}
