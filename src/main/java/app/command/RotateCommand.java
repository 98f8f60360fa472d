package app.command;

import app.core.Geometry;
import geom.shape.Box;
import geom.shape.Shape;
import geom.shape.Unbounded;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.RoadRouteGuide;
import app.floorplan.tools.ToolFactory;
import app.drawing.EdgeSegment;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

/**
 * Rotates the edges next to a corner around it; the direction is static, so a new rotation starts
 * in the last direction used.
 */
public class RotateCommand extends BaseCommand {

    private static boolean clockwise;

    private final Joint center;
    private final double[] relativeOffset = new double[2];
    private final Vector3 scratchPoint = new Vector3(0, 0);

    private Joint rotatedEdge;
    private Shape shape;
    private double scale;
    private PlanTool tool;
    private PlanTool.ChangeSet changes;
    private EdgeSegment guideLine;

    public RotateCommand(Joint center) {
        this.center = center;
    }

    //after the corner
    private Edge findFirstVertex() {
        // Skips locked edges forward from the corner; the counter caps the walk at one lap of the
        // sheet, so an all-locked sheet returns an edge that may still be locked.
        int i = 0;
        Edge sibling = center.nodeB;
        int count = center.getSheet().edges.size();
        while (sibling.isLocked() && i++ < count)
            sibling = sibling.getNextEdge();
        return sibling;
    }

    //before corner
    private Edge findLastVertex() {
        // Same walk as findFirstVertex, going backward from the corner.
        int i = 0;
        Edge sibling = center.nodeA;
        int count = center.getSheet().edges.size();
        while (sibling.isLocked() && i++ < count)
            sibling = sibling.getPrevEdge();
        return sibling;
    }

    @Override
    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
        // Puts a toolbar-only entry in the first hit slot that re-selects the corner when chosen.
        hits[0] = PlanHit.create(PlanHit.HitType.ONLY_TOOLBAR, new BaseHandler(),
                new NoCommand() {
                    @Override
                    public boolean execute(PlanController owner, Plan plan, Level level, MapRenderer renderer, PlanHit[] hits) {
                        owner.applyStyle(PlanHit.forCorner(center, 0), true);
                        return true;
                    }
                });
        applyRotation(clockwise, plan, level, owner, renderer);
        return false;
    }

    @Override
    public boolean isSelectable(int index) {
        return index == 0;
    }

    @Override
    public PlanHit.HitType[] getFilter() {
        return new PlanHit.HitType[]{PlanHit.HitType.CORNER};
    }

    @Override
    public void finish(Level level, PlanController owner) {
        tool.update(level);
    }

    @Override
    public Tool.Outcome onPointerMove(Plan plan, Level level, MapRenderer renderer, PlanController owner, PlanHit hit) {
        if (hit == null) return Tool.Outcome.NOTFINISHED_HANDLED;

        if (center.equals(hit.owner)) {
            // Tapping the center corner again reverses the direction and rebuilds the tool.
            applyRotation(!clockwise, plan, level, owner, renderer);
        }

        return Tool.Outcome.NOTFINISHED_HANDLED;
    }

    private void applyRotation(boolean clockwise, Plan plan, Level level, PlanController owner, MapRenderer renderer) {
        // Commits the previous tool's pending changes before a new tool replaces it.
        if (tool != null)
            tool.update(level);

        RotateCommand.clockwise = clockwise;
        Edge
                edgeA, edgeB, toolEdge;
        if (clockwise) {
            edgeA = findFirstVertex();
            rotatedEdge = edgeA.end;
            edgeB = findLastVertex();
            toolEdge = edgeB;
        } else {
            edgeA = findLastVertex();
            rotatedEdge = edgeA.start;
            edgeB = findFirstVertex();
            toolEdge = edgeB.getNextEdge();
        }
        // Ratio of the two edge lengths, used to scale the rotated offset; for example 3 / 2 turns
        // an offset of 2 into 3.
        scale = edgeB.getScale() / edgeA.getScale();

        tool = ToolFactory.defaultFactory.createPointTool(toolEdge).begin(plan, changes = new PlanTool.ChangeSet(), owner.document);
        tool.setState(6, false);
        // An unbounded guide curve is replaced by the box of the neighbouring edge, but only when
        // that edge is unlocked.
        if ((shape = ((RoadRouteGuide) tool).currentCurve()) instanceof Unbounded) {
            Edge guideEdge = clockwise ? edgeB.getPrevEdge() : edgeB.getNextEdge();
            if (!guideEdge.isLocked())
                this.shape = new Box(guideEdge.start.posX, guideEdge.start.posY, guideEdge.end.posX, guideEdge.end.posY);
        }

        renderer.invalidate(false);
    }

    @Override
    public boolean update(Plan plan, Level level, MapRenderer renderer, PlanController owner, double arg) {

        // Offset of the rotated point from the center, measured again on each call, so the angle
        // is applied to the current position.
        relativeOffset[0] = rotatedEdge.posX - center.posX;
        relativeOffset[1] = rotatedEdge.posY - center.posY;
        // The argument is in degrees; counter-clockwise negates it.
        double rotationAngle = Math.toRadians(arg) * (clockwise ? 1 : -1);

        Geometry.rotate(relativeOffset, 0, 0, rotationAngle);
        scratchPoint.setXY(relativeOffset[0] * scale + center.posX, relativeOffset[1] * scale + center.posY);
        shape.setBounds(scratchPoint, scratchPoint.originX, scratchPoint.originY, scratchPoint.originX,
                scratchPoint.originY, center.posX, center.posY);
        tool.buildShape(scratchPoint.originX, scratchPoint.originY, renderer.scratchTrail);

        // Resetting the guide makes drawGuide rebuild the arc around the updated geometry.
        guideLine = null;
        renderer.invalidate(false);
        changes.apply(plan, level);

        return false;
    }

    @Override
    public boolean drawOverlay(Canvas2 c, Viewport viewport, RenderStyle fill) {
        c.setColor(0xFF0000);
        c.setScaledStroke(2, true, false);

        if (guideLine == null) guideLine = new EdgeSegment(center);

        // Arrow and arc size come from a fixed pixel length, so they keep the same size on screen
        // at every zoom.
        double radius = viewport.toWorldLength(c.getDip100());
        double distance = radius / 2;
        double startAx = guideLine.projectX(clockwise ? guideLine.endAngle : guideLine.startAngle, distance);
        double startAy = guideLine.projectY(clockwise ? guideLine.endAngle : guideLine.startAngle, distance);
        c.drawEllipse(startAx, startAy, radius / 25, radius / 25, true);
        Canvas2.PathBuilder arrow = c.createPath();

        double aa = clockwise ? guideLine.startAngle : guideLine.endAngle;
        double endAx = guideLine.projectX(aa, distance);
        double endAy = guideLine.projectY(aa, distance);

        double ab = clockwise ? guideLine.startAngle : guideLine.endAngle;
        // A second point 20 further along the arc gives the tangent direction for the arrowhead.
        double endBx = guideLine.projectX(ab + (clockwise ? 20 : -20), distance);
        double endBy = guideLine.projectY(ab + (clockwise ? 20 : -20), distance);

        double hx = endAx - endBx;
        double hy = endAy - endBy;

        double len = Math.sqrt(hx * hx + hy * hy);
        arrow.moveTo(endAx, endAy);
        // Arrowhead corners lie radius/5 back along the tangent and 0.3 of that to each side.
        arrow.lineTo(endAx - radius / 5 * (hx / len) - radius / 5 * 0.3 * (hy / len), endAy - radius / 5 * (hy / len) + radius / 5 * 0.3 * (hx / len));
        arrow.lineTo(endAx - radius / 5 * (hx / len) + radius / 5 * 0.3 * (hy / len), endAy - radius / 5 * (hy / len) - radius / 5 * 0.3 * (hx / len));
        arrow.close();
        c.fillPath(arrow);

        c.drawArc(guideLine, distance);

        return true;
    }

}
