/*
 * Resizes a span of a dimension line by dragging. execute first tries to build guide tools from
 * the start point's links to the end point's first link, and then the same from the end to the
 * start. update moves every guide by the dragged offset, slides the dimension end along guide 3,
 * applies the shared change set, and snaps the endpoints to the nearest segment boundary.
 * drawOverlay draws an arrow over the current span, and finish commits each guide tool. The
 * endpoints, the direction vector and the ordered tool list are shared state that every step
 * rereads.
 */
package app.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.Geometry;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.EndpointSegment;
import app.overlay.path.PathTarget;
import app.overlay.path.link.Connectable;
import app.render.Canvas2;
import pl.logic.houseplancreator.R;

public final class DimensionTool extends BaseCommand {
	/**
	 * Shared output vector for the projection in moveEnd; each projection overwrites its fields.
	 */
	private static final Vector3 origin = new Vector3(0, 0);
	/**
	 * Guide tools built by placeDimension, sorted by descending slot count; the first one decides
	 * where the dimension end goes.
	 */
	private final List<PlanTool> lines = new ArrayList<>(3);
	private final DimensionLine dimension;
	/**
	 * Created in execute, handed to each guide's begin, and applied to the plan after each update.
	 */
	private PlanTool.ChangeSet dragState;
	/**
	 * Unit vector pointing from the end label toward the start label, recomputed whenever the
	 * endpoints change.
	 */
	private double dirX, dirY;
	private BrushStroke startPoint, endPoint;
	/**
	 * Guide that moveEnd moves when the projected end falls past either end of guide 3; null while
	 * no guide is chosen.
	 */
	private EndpointSegment snapWall;
	private Settings2 defaults;

	public DimensionTool(DimensionLine dimension, BrushStroke startPoint, BrushStroke endPoint) {
		super();

		this.dimension = dimension;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	private void setEndpoints(BrushStroke start, BrushStroke end) {
		// A null endpoint leaves the current pair untouched, so callers that pass a missing
		// neighbour keep the previous span.
		if (start == null || end == null) {
			return;
		}
		startPoint = start;
		endPoint = end;
		startPoint.refreshLinks(dimension);
		endPoint.refreshLinks(dimension);

		updateDirection();
	}

	/**
	 * Attempt to construct dimension line guides between two points, if unable return false
	 */
	private boolean placeDimension(BrushStroke from, BrushStroke to, Plan floorPlan) {
		// The endpoints are replaced before any check, so they stay swapped even when this attempt
		// returns false.
		setEndpoints(from, to);
		updateDirection();

		Map<PlanTool, Connectable> toolsByLink = new HashMap<>(3);

		// Joining needs a target, and only the first link of the destination is used.
		if (to.getLinks().isEmpty()) {
			return false;
		}
		Connectable target = to.getLinks().iterator().next();

		// Each source link gets one guide. A link already covered by a placed guide is skipped,
		// and a single failed join fails the whole attempt.
		for (Connectable link : from.getLinks()) {
			boolean invalid = false;
			for (PlanTool existing : toolsByLink.keySet()) {
				// already covered by a placed tool
				if (existing.isBlocking(link, floorPlan, floorPlan.getSelectedLevel())) {
					invalid = true;
					break;
				}
			}
			if (invalid) {
				continue;
			}
			PlanTool tool = link.tryJoin(target, false, dimension, from, ToolFactory.defaultFactory);
			if (tool == null) {
				return false;
			}
			// A new guide that covers an earlier guide's link replaces it, so the map holds only
			// guides that do not overlap.
			for (Iterator<Map.Entry<PlanTool, Connectable>> iterator = toolsByLink.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<PlanTool, Connectable> entry = iterator.next();
				// drop tools whose link the new one covers
				if (tool.isBlocking(entry.getValue(), floorPlan, floorPlan.getSelectedLevel())) {
					iterator.remove();
					continue;
				}
			}
			tool.begin(floorPlan, dragState, defaults);
			tool.setState(7, false);
			toolsByLink.put(tool, link);
		}
		lines.clear();
		lines.addAll(toolsByLink.keySet());
		// Descending by slot count: for counts 3 and 5, compare gives signum(5 - 3) = 1, so the
		// guide with 5 comes first.
		Collections.sort(lines, new Comparator<PlanTool>() {
			@Override
			public int compare(PlanTool first, PlanTool second) {
				return (int) Math.signum(second.getSlotCount() - first.getSlotCount());
			}
		});
		if (lines.isEmpty()) {
			return false;
		}
		// The first move records which side guide the end already lies on, so later drags know
		// which guide to push.
		final double[] currIndex = lines.get(0).getPosition();
		moveEnd(currIndex[0], currIndex[1], true);
		return true;
	}

	private PathTarget snapToPoint(PlanTool.DragRect region) {
		double nearestDistance = Double.MAX_VALUE;
		BrushStroke nearest = null;
		// Segment keys are matched by squared distance from their (minimum, anchorY) point to the
		// drag end; the nearest key wins.
		for (BrushStroke stroke : dimension.segments.keySet()) {
			double distance = Geometry.distanceSquared(stroke.minimum, stroke.anchorY, region.endX, region.endY);
			if (distance < nearestDistance) {
				nearest = stroke;
				nearestDistance = distance;
			}
		}
		if (nearest == null) {
			return null;
		}
		// With neither drag end pinned, the nearest key is paired with the neighbour on the side
		// that keeps the current order. If that neighbour is missing, the pair uses the other
		// neighbour.
		if (!region.hasStart && !region.hasEnd) {
			if (startPoint.distance > endPoint.distance) {
				BrushStroke higher = dimension.segments.higherKey(nearest);
				if (higher == null) {
					setEndpoints(nearest, dimension.segments.lowerKey(nearest));
				} else {
					setEndpoints(higher, nearest);
				}
				BrushStroke start = startPoint;
				// The span length is the absolute difference of the two distances; for example,
				// 2.0 and 5.5 give 3.5.
				return start != null ? new PathTarget(start, Math.abs(start.distance - endPoint.distance), dimension) : null;
			}
			BrushStroke lower = dimension.segments.lowerKey(nearest);
			if (lower == null) {
				setEndpoints(nearest, dimension.segments.higherKey(nearest));
			} else {
				setEndpoints(lower, nearest);
			}
			BrushStroke end = endPoint;
			return end != null ? new PathTarget(end, Math.abs(startPoint.distance - end.distance), dimension) : null;
		}
		// With a pinned end, the neighbour of the nearest key that lies closer to the drag start
		// becomes the start, and the nearest key becomes the end.
		setEndpoints(closerPoint(dimension.segments.higherKey(nearest), dimension.segments.lowerKey(nearest), region.startX,
				region.startY), nearest);
		BrushStroke start = startPoint;
		return new PathTarget(start, Math.abs(start.distance - endPoint.distance), dimension);
	}

	private void updateDirection() {
		// If both labels coincide, the length is zero and the components become NaN.
		double deltaX = startPoint.labelX - endPoint.labelX;
		double deltaY = startPoint.labelY - endPoint.labelY;
		final double length = Geometry.length(deltaX, deltaY);
		dirX = deltaX / length;
		dirY = deltaY / length;
	}

	/**
	 * Returns whichever non-null point is closer to (x, y). A tie goes to the second point,
	 * because the test uses a strict less-than.
	 */
	private static BrushStroke closerPoint(BrushStroke first, BrushStroke second, double x, double y) {
		BrushStroke candidate = first;
		if (candidate == null) {
			return second;
		}
		if (second == null) {
			return candidate;
		}
		boolean firstCloser = Geometry.lengthSquared(candidate.minimum - x, candidate.anchorY - y) < Geometry.lengthSquared(second.minimum - x, second.anchorY - y);
		return firstCloser ? candidate : second;
	}

	/**
	 * True only when the point lies on guide 0 within the zero tolerance, and its distance from
	 * that guide's start falls between the two endpoint distances.
	 */
	private boolean isWithinReach(double x, double y) {
		double startX = dimension.getLocalX(0);
		double endX = dimension.getOffsetX(0);
		double startY = dimension.getLocalY(0);
		double endY = dimension.getOffsetY(0);

		if (!Geometry.isZero(Geometry.distanceToSegment(x, y, startX, startY, endX, endY))) {
			return false;
		}
		final double progress = Geometry.distance(startX, startY, x, y);
		return Geometry.isBetween(progress, endPoint.distance, startPoint.distance);
	}

	private void moveEnd(double relativeX, double relativeY, final boolean firstMove) {
		dimension.onRemoved();
		double startX = dimension.getLocalX(3);
		double offsetX = dimension.getOffsetX(3);
		double startY = dimension.getLocalY(3);
		double offsetY = dimension.getOffsetY(3);
		Vector3 mappedRegion = origin;
		// Projects the pointer onto guide 3; the resulting weight tells whether the point lies
		// before, within or beyond that guide.
		Geometry.projectOntoSegment(relativeX, relativeY, startX, startY, offsetX, offsetY, false, mappedRegion);
		if (firstMove) {
			// On the first move only the coinciding guide is recorded, with the left guide tested
			// before the right; nothing is moved.
			if (Geometry.isZero(mappedRegion.originX - dimension.leftGuide.getX())
					&& Geometry.isZero(mappedRegion.originY - dimension.leftGuide.getY()))
				snapWall = dimension.leftGuide;
			else if (Geometry.isZero(mappedRegion.originX - dimension.rightGuide.getX())
					&& Geometry.isZero(mappedRegion.originY - dimension.rightGuide.getY()))
				snapWall = dimension.rightGuide;
			else
				snapWall = null;
		} else {
			// Past the offset end, with a small margin, the guide nearest that end is chosen.
			// Before the start the guide nearest the start is chosen. Once chosen, the guide is
			// kept for later moves.
			if (snapWall == null && mappedRegion.weight > 1.00001) {
				double first = Geometry.lengthSquared(offsetX - dimension.rightGuide.getX(), offsetY - dimension.rightGuide.getY());
				double second = Geometry.lengthSquared(offsetX - dimension.leftGuide.getX(), offsetY - dimension.leftGuide.getY());
				snapWall = first < second ? dimension.rightGuide : dimension.leftGuide;
			} else if (snapWall == null && mappedRegion.weight < -1e-5) {
				double first = Geometry.lengthSquared(startX - dimension.leftGuide.getX(), startY - dimension.leftGuide.getY());
				double second = Geometry.lengthSquared(startX - dimension.rightGuide.getX(), startY - dimension.rightGuide.getY());
				snapWall = first < second ? dimension.leftGuide : dimension.rightGuide;
			}
			if (snapWall != null) {
				// After the chosen guide moves, guide 3 has changed, so the pointer is projected
				// again onto its new position.
				snapWall.moveTo(new EndpointSegment.Coefficients(snapWall), mappedRegion.originX, mappedRegion.originY);
				Geometry.projectOntoSegment(relativeX, relativeY, dimension.getLocalX(3), dimension.getLocalY(3), dimension.getOffsetX(3),
						dimension.getOffsetY(3), false, mappedRegion);
			}
		}
	}

	@Override
	public Tool.Response getResponse() {
		// Reports DOOR only when a link of the end and a link of the start are leaves of the same
		// opening, and that opening counts as a door.
		for (Connectable link : endPoint.getLinks()) {
			if (link instanceof Opening.Leaf) {
				Opening door = ((Opening.Leaf) link).getDoor();
				for (Connectable other : startPoint.getLinks()) {
					if (other instanceof Opening.Leaf && door == ((Opening.Leaf) other).getDoor()
							&& ResizeCommand.isDoor(door)) {
						return Tool.Response.DOOR;
					}
				}
			}
		}
		return Tool.Response.YES;
	}

	@Override
	public boolean execute(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer, PlanHit[] hitTarget) {
		dragState = new PlanTool.ChangeSet();
		defaults = controller.document;
		// Puts a toolbar-only hit in the first slot. Its command applies the dimension's style, or
		// a label handle found on the spot when the dimension has no style.
		hitTarget[0] = PlanHit.create(PlanHit.HitType.ONLY_TOOLBAR, new BaseHandler(), new NoCommand() {
			@Override
			public boolean execute(PlanController controller, Plan floorPlan, Level level, MapRenderer renderer, PlanHit[] hitTarget) {
				PlanHit item = dimension.getDimensionStyle();
				controller.applyStyle(item == null ? findLabelHandle() : item, true);
				return true;
			}
		});
		updateDirection();
		// try point 1 - point 2 dimension, or the other way
		if (!placeDimension(startPoint, endPoint, floorPlan) && !placeDimension(endPoint, startPoint, floorPlan)) {
			renderer.invalidate(true);
			return true;
		}
		renderer.invalidate(false);
		return false;
	}

	@Override
	public PlanHit.HitType[] getFilter() {
		return new PlanHit.HitType[] { PlanHit.HitType.DIM_LABEL };
	}

	public double getLength() {
		return Math.abs(startPoint.distance - endPoint.distance);
	}

	public PlanHit findLabelHandle() {
		// Walks the keys in order, with the previous distance starting at -1, and returns the
		// first key whose interval contains the span's midpoint. For endpoints at 2 and 6 the
		// midpoint is 4, so with keys at 1, 3 and 5 the key at 5 is returned.
		double centr = (startPoint.distance + endPoint.distance) / 2.0;
		double last = -1;
		for (BrushStroke wall : dimension.segments.keySet()) {
			if (Geometry.isBetween(centr, last, wall.distance)) {
				wall.clearListener = true;
				return new PlanHit(0, PlanHit.HitType.DIM_LABEL, new PathTarget(wall,
						Math.abs(startPoint.distance - endPoint.distance), dimension));
			}
			last = wall.distance;
		}
		return null;
	}

	@Override
	public boolean isExclusive() {
		return false;
	}

	@Override
	public void finish(Level level, PlanController controller) {
		// Commits each guide tool to the level, in sorted order.
		for (PlanTool item : lines) {
			item.update(level);
		}
	}

	@Override
	public boolean drawOverlay(Canvas2 canvas, Viewport viewport, RenderStyle style) {
		// Ranks are divided by the dimension length to get interpolation ratios
		// along guide 0.
		final double rankScale = Math.sqrt(dimension.getLengthSquared());
		final double startX = dimension.getLocalX(0);
		final double endX = dimension.getOffsetX(0);
		final double startY = dimension.getLocalY(0);
		final double endY = dimension.getOffsetY(0);
		// For a guide 10 long with the end at distance 2, endRatio is 0.2, so the from point is
		// 80% start and 20% end along guide 0.
		final double endRatio = endPoint.distance / rankScale;
		final double startRatio = startPoint.distance / rankScale;
		// boundary points
		final double fromX = startX * (1 - endRatio) + endX * endRatio;
		final double fromY = (startY * (1 - endRatio) + endRatio * endY);
		final double toX = startX * (1 - startRatio) + endX * startRatio;
		final double toY = endY * startRatio + startY * (1 - startRatio);

		final double changeX = toX - fromX;
		final double changeY = toY - fromY;
		final double length = Geometry.length(changeX, changeY);

		final double dirX = changeX / length;
		final double dirY = changeY / length;

		// color
		canvas.setColor(0xff0000);
		canvas.setScaledStroke(3.0f, true, false);
		// anchor point
		final double unit = viewport.toWorldLength(canvas.getDip100() / 100);
		double size = unit * 4;
		canvas.drawEllipse(fromX, fromY, size, size, true);
		// arrow head, at most 70% of the line
		size = unit * 25;
		// A 20-unit span caps the head at 14 units, so the head never covers the whole line.
		if (size > length * 0.7) {
			size = length * 0.7;
		}
		Canvas2.PathBuilder path = canvas.createPath();
		path.moveTo(toX, toY);
		double baseX = toX - size * dirX;
		double baseY = toY - size * dirY;
		// The head's wings lie 0.3 times its size to each side, measured perpendicular to the
		// span.
		path.lineTo(baseX - dirY * size * 0.3, baseY + dirX * size * 0.3);
		path.lineTo(baseX + dirY * size * 0.3, baseY - dirX * size * 0.3);
		path.close();
		canvas.fillPath(path);
		// The shaft stops at the head's base instead of the tip.
		canvas.drawLine(fromX, fromY, baseX, baseY);
		return true;
	}

	@Override
	public boolean update(Plan floorPlan, Level level, MapRenderer renderer, PlanController controller, double perpendicularOffset) {
		// Offsets below 0.01 are raised to 0.01, so the span never collapses to zero.
		perpendicularOffset = perpendicularOffset < 0.01 ? 0.01 : perpendicularOffset;
		// Dragging to the current length changes nothing, so the rebuild is skipped.
		if (Geometry.isZero(perpendicularOffset - Math.abs(startPoint.distance - endPoint.distance))) {
			return false;
		}
		PlanTool.DragRect rect = new PlanTool.DragRect(startPoint, endPoint);
		for (PlanTool item : lines) {
			// Each guide projects the end point along the span direction by the offset, and then
			// rebuilds its shape in the renderer's shared scratch trail.
			final double[] currIndex = item.projectPoint(endPoint.minimum, endPoint.anchorY, dirX, dirY,
					perpendicularOffset);
			item.buildShape(currIndex[0], currIndex[1], renderer.scratchTrail);
			item.onStart(dimension, startPoint, endPoint, rect);
		}
		// move end point only by first element
		final double[] currIndex = lines.get(0).getPosition();
		moveEnd(currIndex[0], currIndex[1], false);
		dragState.apply(floorPlan, level);
		// Snapping happens after the changes are applied, so it sees the moved segments. Returning
		// true means no snap target was found.
		PathTarget region = snapToPoint(rect);
		renderer.switchLayer(region, false);
		renderer.invalidate(region == null);
		return region == null;
	}

	@Override
	public Tool.Outcome onPointerMove(Plan floorPlan, Level level, MapRenderer renderer, PlanController controller, PlanHit hit) {
		// A move over nothing is treated as handled and the tool keeps running.
		if (hit == null) {
			return Tool.Outcome.NOTFINISHED_HANDLED;
		}
		final Editable2 target = hit.owner;
		if (target instanceof PathTarget) {
			final BrushStroke source = ((PathTarget) target).source;
			BrushStroke neighbour = dimension.findNearestSegment(source);
			if (neighbour == null) {
				return Tool.Outcome.FINISHED_NOTHANDLED;
			}
			// The midpoint between the hit segment and its nearest neighbour must lie on the
			// current span; otherwise the tool ends and the hit is passed on.
			if (!isWithinReach((source.labelX + neighbour.labelX) / 2, (source.labelY + neighbour.labelY) / 2)) {
				return Tool.Outcome.FINISHED_NOTHANDLED;
			}
			if (startPoint.getLinks() != null) {
				// Rebuilds from the end toward the start. On failure it shows the locked-side
				// message and calls placeDimension once more with the same pair.
				if (!placeDimension(endPoint, startPoint, floorPlan)) {
					controller.showMessage(R.string.command_dimresize_locked_side, true);
					placeDimension(this.endPoint, startPoint, floorPlan);
				}
				renderer.invalidate(true);
			}
		}
		return Tool.Outcome.NOTFINISHED_HANDLED;
	}

}
