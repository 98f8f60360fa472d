/*
 * Models a straight flight of stairs, or a landing, with optional winder sections at its start and
 * end that join it to a neighbouring Stairs. It turns the run length (the inherited height field)
 * and the tread into step counts. From those counts it renders a 3D step stack with handrails and
 * balusters, a 2D plan outline, and a second outline cut off where the stair passes the room
 * height minus headroom. readProperties and readAttributes move settings through a string map, and
 * loadExtras later turns prevId/nextId into the prevStairs/nextStairs links. attachNext/attachPrev
 * set winder size and side, and invalidate, setTop and setBottom clear symbolDrawer and
 * cachedShape so both outlines are rebuilt on next use.
 */
package app.chart.shape;

import app.command.PlanController;
import app.command.Settings2;
import app.core.Geometry;
import app.core.PolygonUtils;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.drawing.CachedLayer;
import app.drawing.RenderStyle;
import app.editor.snap.RouteOverlayRenderer;
import app.editor.snap.RouteRenderer;
import app.editor.snap.SnapResolver;
import app.export.dxf.LineBatch;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.WallIntersector;
import app.drawing.BoundingBox;
import app.model.stairs.railing.WallLayout;
import app.render.AppServices;
import app.render.Canvas2;
import app.render.mesh.MatrixStack;
import app.render.mesh.PatchSurface;
import app.render.mesh.ShadingRenderer;
import de.lighti.clipper.Path;
import lib.collections.CoordinateList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import pl.logic.houseplancreator.R;

@SuppressWarnings({ "unused" })
public class Stairs extends Furniture implements Mountable {

	// Run length of one straight step; stepsFor divides distances by it. A missing or zero value
	// read from attributes becomes 30, while applyLayout takes the stored default.
	private double tread = 25;
	// fixed makes snapToStep round the run to whole treads plus winders; landing makes stepsFor
	// return 0, so the piece is drawn as one flat block and countAllSteps reports 1.
	private boolean fixed, landing;
	// Clearance subtracted from the room height in computeTreadOffset to find how far along the
	// run the stair stays below the cut line.
	private double headroom = 204;

	// Step colours reached through getColor/setColor indices 10 to 13; entries equal to the
	// default value are not written by readAttributes, and readProperties restores that default
	// when a key is absent.
	private int[] stepColors = new int[] {
			14607811,
			14607811,
			14607811,
			14607811
	};

	// isMounted returns the inverse, and the property form shows and edits the inverted value.
	private boolean hideOnUpper = false;

	private boolean railLeft = true;
	private boolean railRight = true;
	private double railingHeight = 100;

	// When zero, writeStyle raises every rail by one step rise on top of railingHeight.
	private int railBase = 0;

	// Run lengths taken by the start and end winder sections; the booleans pick the side the
	// winder turns towards. They are set only by readProperties and the attach methods.
	private double windStart, windEnd;
	private boolean windStartLeft, windEndLeft;
	// Neighbour ids read from attributes; they mean nothing until loadExtras looks them up in the
	// map of loaded objects.
	private int prevId, nextId;

	// Chain links to the stairs below and above; attachNext/attachPrev refuse a link that makes
	// the chain cyclic.
	public Stairs prevStairs, nextStairs;

	// Created on first use and shared by drawRail and drawWindRail, which reconfigure it on every
	// call, so nothing from one rail carries over to the next.
	private WallLayout layout;

	public Stairs(int type) {
		super(type);
	}

	@Override
	public void applyLayout(Settings2 settings, Level level) {
		// Reads the same keys that collectMarkers writes, so a new stair starts with the last
		// edited tread and visibility.
		tread = settings.getFloat("defTreadWidth:", 25f);
		hideOnUpper = settings.getBoolean("defStairsHiddenOnUpperFloor", false);
	}

	@Override
	public boolean isMounted() {
		return !hideOnUpper;
	}

	// Two box vertex indices for each of the four footprint corners; drawStepCorner offsets both
	// vertices at index corner*2 and corner*2+1 together.
	private static final int[] edgeIndices = new int[] {
			4, 6, 5, 7, 1, 3, 0, 2
	};

	// Draws a rail bar across the width at the front or back, in colour slot 1, then its balusters
	// in slot 2 through layout. A non-zero startX lifts the four vertices at one end by that
	// amount so the bar slopes with a winder. Balusters are skipped when the width is under 3.
	private void drawRail(ShadingRenderer doc, MatrixStack stack, boolean left, boolean front,
			double startX, double startY, double endY, boolean trunkStart, boolean trunkEnd) {

		doc.frontStack.setPackedColor(getColor(1));
		doc.frontStack.clearOffsets();

		doc.frontStack.setWidth(getWidth2());
		doc.frontStack.setHeight(2);
		doc.frontStack.setDepth(4);

		doc.frontStack.setPairFlags(true, true, true);

		// The left flag selects which end is lifted: vertices 0, 2, 4, 6 for left, 1, 3, 5, 7
		// otherwise.
		if (left && startX != 0) {
			doc.frontStack.setOffset(0, startX, 0, 2);
			doc.frontStack.setOffset(0, startX, 0, 0);
			doc.frontStack.setOffset(0, startX, 0, 6);
			doc.frontStack.setOffset(0, startX, 0, 4);
		}
		if (!left && startX != 0) {
			doc.frontStack.setOffset(0, startX, 0, 3);
			doc.frontStack.setOffset(0, startX, 0, 1);
			doc.frontStack.setOffset(0, startX, 0, 7);
			doc.frontStack.setOffset(0, startX, 0, 5);
		}

		stack.duplicate()
				.alignLeft(0)
				.alignTop(startY);
		if (front) stack.alignFront(0);
		else stack.alignBack(0);

		doc.frontStack.render(stack);

		if (getWidth2() < 3)
			return;

		if (layout == null) layout = new WallLayout(this);

		layout.configure(getWidth2(), 3, 1,
				(trunkStart || trunkEnd) ? 3 : 0, startX, true, 0);

		doc.frontStack.setPackedColor(getColor(2));
		layout.drawDimensions(doc.frontStack, false, false);

		// Balusters are drawn from the last index down to 0; each gets its centre position and
		// heights relative to startY and startY - endY.
		for (int i = layout.getCount() - 1; i >= 0; --i)
			layout.draw(1, doc, stack, left, front,
					layout.centerPosition(i), 1.5, startY + layout.rightPosition(i),
					startY - endY + layout.leftPosition(i));

		layout.drawDimensions(doc.frontStack, true, false);

		if (layout.hasStartSide())
			layout.draw(3, doc, stack, left, front,
					layout.startBoundary(), 0.5, startY + layout.startHeight(),
					startY - endY + layout.startPoint());
		// The end post is drawn unless trunkEnd is set while trunkStart is not.
		if ((trunkStart || !trunkEnd) && layout.hasEndSide())
			layout.draw(3, doc, stack, left, front,
					layout.endBoundary(), 0.5, startY + layout.endHeight(),
					startY - endY + layout.endPoint());
	}

	// Draws a rail along the run on the left or right side, placed from endY at the front, with
	// length as its depth. Its balusters are laid out like drawRail's, but along depth, and their
	// bottoms are measured from height - trunkX.
	private void drawWindRail(ShadingRenderer doc, MatrixStack stack, boolean left,
			double startX, double startY, double endY, double length, double height,
			boolean trunkStart, boolean trunkEnd, double trunkX, double trunkY) {

		doc.frontStack.setPackedColor(getColor(1));
		doc.frontStack.clearOffsets();

		doc.frontStack.setWidth(4);
		doc.frontStack.setHeight(2);
		doc.frontStack.setDepth(length);

		doc.frontStack.setPairFlags(true, true, true);

		// Lifts vertices 4 to 7 by startX so the far end of the rail rises by that amount,
		// following the flight's rise.
		if (startX != 0) {
			doc.frontStack.setOffset(0, startX, 0, 6);
			doc.frontStack.setOffset(0, startX, 0, 7);
			doc.frontStack.setOffset(0, startX, 0, 5);
			doc.frontStack.setOffset(0, startX, 0, 4);
		}

		stack.duplicate()
				.alignFront(endY)
				.alignTop(startY);

		if (left) stack.alignLeft(0);
		else stack.alignRight(0);

		doc.frontStack.render(stack);

		if (length < 3)
			return;

		if (layout == null) layout = new WallLayout(this);

		layout.configure(length, 3, 1,
				(trunkStart || trunkEnd) ? 3 : 0, startX, false, trunkY);

		doc.frontStack.setPackedColor(getColor(2));
		layout.drawDimensions(doc.frontStack, false, true);

		for (int i = layout.getCount() - 1; i >= 0; --i)
			layout.draw(1, doc, stack, left, true, 1.5,
					endY + layout.centerPosition(i), startY + layout.rightPosition(i),
					height - trunkX + layout.leftPosition(i));

		layout.drawDimensions(doc.frontStack, true, true);

		if (layout.hasStartSide())
			layout.draw(3, doc, stack, left, true, 0.5,
					endY + layout.startBoundary(), startY + layout.startHeight(),
					layout.startPoint() + (height - trunkX));
		if ((trunkStart || !trunkEnd) && layout.hasEndSide())
			layout.draw(3, doc, stack, left, true, 0.5,
					endY + layout.endBoundary(), startY + layout.endHeight(),
					height - trunkX + layout.endPoint());
	}

	// Tortoise-and-hare walk over nextStairs links (next true) or prevStairs links, reporting
	// whether the chain loops. Example: A.next = B, B.next = A; first round slow = B, fast = A;
	// second round both are A, so it returns true. A self-link meets on the first round, and
	// reaching a null end returns false.
	private boolean isLinkCyclic(boolean next) {
		Stairs slow = this;
		Stairs fast = slow;
		for (; ;) {
			slow = getLinked(slow, next);
			fast = getLinked(getLinked(fast, next), next);
			if (slow == null || fast == null) return false;
			if (slow == fast) return true;
		}
	}

	// Null-safe single step so the fast pointer can take two steps without its own checks.
	private static Stairs getLinked(Stairs link, boolean next) {
		if (link == null) return null;
		return next ? link.nextStairs : link.prevStairs;
	}

	// Moves the corners of the step box, walking from the given corner, until the given end point is reached.
	private static void drawStepCorner(PatchSurface cl, double where, double width,
			double endX, double endY, boolean left) {

		// Footprint corners of the current box in order (0,0), (w,0), (w,d), (0,d), read from the
		// surface's width and depth.
		double[] nodesX = new double[] { 0, cl.getWidth(), cl.getWidth(), 0 };
		double[] nodesY = new double[] { 0, 0, cl.getDepth(), cl.getDepth() };

		// Finds the corner that matches (where, width) within the Geometry.isZero tolerance; the
		// walk starts there.
		int corner = 0;
		while (corner < 4) {
			if (Geometry.isZero(where - nodesX[corner])
					&& Geometry.isZero(width - nodesY[corner]))
				break;
			++corner;
		}

		int indPrev = 0;
		// Walks the corners clockwise or counterclockwise depending on left. Each corner before
		// the one whose edge holds the end point is pulled onto the previous corner, and that last
		// corner is moved onto the end point itself. Example: w = 100, d = 50, start (0,0), left
		// false, end (100,30): corner 1 moves to (100,30), giving the winder footprint (0,0),
		// (100,30), (100,50), (0,50).
		for (int v = 0; v < 4; ++v) {
			int indNext = left ? (corner - 1 >= 0 ? corner - 1 : 3) :
					(corner + 1 < 4 ? corner + 1 : 0);

			if (v > 0) {
				// A zero Geometry.cross of the end point against the current and next corner marks
				// the edge on which the walk stops.
				boolean middle = Geometry.isZero(Geometry.cross(endX, endY,
						nodesX[corner], nodesY[corner], nodesX[indNext], nodesY[indNext]));
				double px = middle ? endX : nodesX[indPrev];
				double py = middle ? endY : nodesY[indPrev];

				// Both vertices of the corner's pair get the same x/z offset, so the vertical edge
				// moves as a whole.
				cl.setOffset(px - nodesX[corner], 0, py - nodesY[corner],
						edgeIndices[corner * 2]);
				cl.setOffset(px - nodesX[corner], 0, py - nodesY[corner],
						edgeIndices[corner * 2 + 1]);

				if (middle) return;
			}

			indPrev = corner;
			corner = indNext;
		}
	}

	// The height argument is the total rise; this.height is the run. The rise is split over all
	// steps, then winders, straight steps, a sloped under-block, the end winder and the rails are
	// rendered in that order, each placed at a running top value cTop that grows by one rise per
	// step.
	@Override
	public void writeStyle(ShadingRenderer doc, MatrixStack stack, double height) {
		double v = height;

		int numSteps = countSteps();
		// With a landing or a run of at most one tread, winders are ignored and a single block is
		// drawn.
		boolean noSteps = landing || stepsFor(this.height) <= 1;

		double windStart = noSteps ? 0 : this.windStart;
		double windEnd = noSteps ? 0 : this.windEnd;

		int middleSteps = noSteps ? 1 : numSteps;

		double freeLength = getFreeLength();

		int startArcCount = 0;
		CoordinateList startArc = null;
		if (windStart > 0) {
			startArc = new CoordinateList(6);
			addArcPoints(width, windStart, startArc, !windStartLeft, false);
			// The arc holds x,y pairs, so size/2 cut points; one more counts the full winder block
			// drawn first.
			startArcCount = startArc.size() / 2 + 1;
		}

		int endArcCount = 0;
		CoordinateList endArc = null;
		if (windEnd > 0) {
			endArc = new CoordinateList(6);
			addArcPoints(width, windEnd, endArc, !windEndLeft, true);
			endArcCount = endArc.size() / 2 + 1;
			// Same reduction as countAllSteps makes when both winders exist and the flight between
			// them is shorter than a tread.
			if (hasBothWindows() && getFlightLength() < tread) --endArcCount;
		}

		// Per-step rise. Example: rise 280, 10 straight steps, 3 start winder steps, no end winder
		// gives 280 / 13, about 21.5.
		v /= middleSteps + startArcCount + endArcCount;

		// Depth of one straight step. Example: depth 300, windStart 100, windEnd 0, 8 steps gives
		// 25.
		double winStairDepth = getHeight3();
		winStairDepth = winStairDepth - windStart - windEnd;
		winStairDepth /= middleSteps;

		doc.frontStack.setWidth(getWidth2());
		doc.frontStack.setHeight(v);

		double top = 0;

		if (startArc != null) {
			doc.frontStack.setDepth(windStart);
			doc.frontStack.render(stack.duplicate()
					.alignTop(0)
					.alignFront(0));
			top += v;

			for (int i = 0; i < startArc.size();) {
				// On the last arc point the far vertices 4 to 7 are pulled back by freeLength,
				// which is non-zero only when there are no straight steps, and face 1 is hidden if
				// anything follows.
				if (i == startArc.size() - 2) {
					doc.frontStack.setOffset(
							0, 0, -freeLength, 4);
					doc.frontStack.setOffset(
							0, 0, -freeLength, 5);
					doc.frontStack.setOffset(
							0, 0, -freeLength, 6);
					doc.frontStack.setOffset(
							0, 0, -freeLength, 7);
					if (middleSteps > 0 || endArcCount > 0)
						doc.frontStack.setFaceVisible(false, 1);
				}

				// Each arc point cuts the winder box from the corner on the winding side, giving a
				// wedge-shaped step one rise above the previous one.
				drawStepCorner(doc.frontStack, windStartLeft ? 0 : getWidth2(), 0,
						startArc.get(i++), startArc.get(i++), windStartLeft);

				doc.frontStack.render(stack.duplicate()
						.alignTop(top)
						.alignFront(0));

				top += v;

				doc.frontStack.clearOffsets();
			}
		}

		doc.frontStack.setDepth(winStairDepth);
		doc.frontStack.setHeight(v);

		// Without straight steps between both winders the middle part starts one step lower.
		double cTop = top;
		if (middleSteps == 0 && hasBothWindows())
			cTop -= v;

		double where = windStart;
		// Each straight step is rendered twice with different setFlags selections; where advances
		// by the box depth, so steps sit back to back.
		for (int i = 0; i < middleSteps; cTop += v, ++i) {
			doc.frontStack.setFlags(true, false, false, false, false, false);
			doc.frontStack.clearOffsets();

			doc.frontStack.render(stack.duplicate()
					.alignTop(cTop)
					.alignFront(where));

			// Draw step side.
			doc.frontStack.setFlags(false, false, true,
					false, true, true);
			// Only the outermost steps show their end faces, and only when no winder covers that
			// end.
			doc.frontStack.setFaceVisible(i == middleSteps - 1 && endArc == null,
					1);
			doc.frontStack.setFaceVisible(i == 0 && startArc == null, 5);

			// Every step except a first one without a start winder has vertices 0 and 1 lowered by
			// one rise so its side reaches the step below.
			boolean shifted = i > 0 || startArc != null;

			doc.frontStack.setOffset(0, shifted ? -v : 0, 0, 0);
			doc.frontStack.setOffset(0, shifted ? -v : 0, 0, 1);

			doc.frontStack.render(stack.duplicate()
					.alignTop(cTop)
					.alignFront(where));

			where += doc.frontStack.getDepth();
		}

		doc.frontStack.setFlags(false, false, false, true, false, false);
		doc.frontStack.clearOffsets();

		// Bind steps.
		int cornerIndex = startArc == null ? middleSteps - 1 : middleSteps;

		doc.frontStack.setDepth(cornerIndex * winStairDepth);
		doc.frontStack.setHeight(cornerIndex * v);

		doc.frontStack.setOffset(0, cornerIndex * v, 0, 4);
		doc.frontStack.setOffset(0, cornerIndex * v, 0, 5);

		doc.frontStack.render(stack.duplicate()
				.alignFront(startArc == null ? winStairDepth : windStart)
				.alignTop(cTop - v * (cornerIndex + 1)));

		doc.frontStack.clearOffsets();

		if (endArc != null) {
			if (hasBothWindows()) {
				double flight = getFlightLength();
				// With both winders and a flight shorter than a tread, the leftover flight
				// replaces freeLength as the extension of the end winder's front vertices.
				if (flight < tread) {
					freeLength = flight;
				}
			}

			doc.frontStack.setOffset(0, -v, freeLength, 0);
			doc.frontStack.setOffset(0, -v, freeLength, 1);
			doc.frontStack.setOffset(0, 0, freeLength, 2);
			doc.frontStack.setOffset(0, 0, freeLength, 3);

			// The first face flag is cleared only when there are no straight steps but a start
			// winder exists, since that winder already closes the face.
			doc.frontStack.setFlags(middleSteps != 0 || startArcCount <= 0,
					true, true, true, true,
					true);
			doc.frontStack.setHeight(v);
			doc.frontStack.setDepth(windEnd);
			doc.frontStack.render(stack.duplicate()
					.alignTop(cTop)
					.alignBack(0));

			doc.frontStack.setFaceVisible(false, 5);
			doc.frontStack.setFaceVisible(true, 0);
			doc.frontStack.clearOffsets();

			cTop += v;

			int nextIndex = endArc.size() - 2;
			// Arc points are used from last to first because the end winder is placed from the
			// back, and each one adds one rise.
			for (int i = nextIndex; i >= 0; i -= 2) {
				drawStepCorner(doc.frontStack,
						windEndLeft ? 0 : getWidth2(), windEnd,
						endArc.get(i), endArc.get(i + 1), windEndLeft);

				doc.frontStack.render(stack.duplicate()
						.alignTop(cTop)
						.alignBack(0));

				cTop += v;

				doc.frontStack.clearOffsets();
			}
		}

		// top and bottom now hold the rise covered by each winder.
		top = startArcCount * v;
		double bottom = endArcCount * v;
		// Splits the winder rise between the rail across the width and the rail along the winder
		// in proportion to their lengths. Example: width 100, windStart 100, top 60 gives topRail
		// 30, leaving 30 for the side part.
		double topRail = getWidth2() * top / (getWidth2() + windStart);
		double bottomRail = getWidth2() * bottom / (getWidth2() + windEnd);

		// Rise of the straight flight between the winders; zero when no steps are drawn.
		double over = noSteps ? 0 : height - top - bottom;
		// Rail top offset above the treads; 2 is taken off for the bar height set in the rail
		// methods, and one rise is added when railBase is zero.
		double from = railingHeight - 2 + (railBase != 0 ? 0 : v);

		doc.frontStack.reset();

		// Rail around the outer edge of the start winder, on the side away from windStartLeft,
		// drawn as a crosswise part plus a side part.
		if (((railLeft && !windStartLeft) || (railRight && windStartLeft))
				&& this.windStart != 0) {
			drawRail(doc, stack, !windStartLeft,
					true, topRail, from, 0,
					false, true);
			drawWindRail(doc, stack, !windStartLeft,
					top - topRail, topRail + from, 0,
					windStart, from,
					false, false, 0, 0);
		}

		if (railLeft) {
			// Side rail along the run. Its start and length exclude the winders, except the start
			// winder on the side it turns towards when there are no steps, and the end winder
			// likewise. A trunk flag is set when there is no next stair or the next one has no
			// rail on this side and no end winder.
			double railStart = (!this.windStartLeft && noSteps) ? 0 : this.windStart;
			double length = this.height - railStart;
			length -= (this.windEndLeft || !noSteps) ? this.windEnd : 0;
			drawWindRail(doc, stack, true,
					landing ? 0 : (height - top - bottom), top + from, railStart,
					length, from,
					nextStairs == null || (!nextStairs.railLeft && this.windEnd == 0),
					this.windEndLeft ? false : (this.windEnd != 0), 0,
					landing ? 0 : (height - top - bottom));
		}

		if (railRight) {
			double railStart = (this.windStartLeft && noSteps) ? 0 : this.windStart;
			double length = this.height - railStart;
			length -= (!this.windEndLeft || !noSteps) ? this.windEnd : 0;
			drawWindRail(doc, stack, false,
					landing ? 0 : (height - top - bottom), top + from, railStart,
					length, from,
					nextStairs == null || (!nextStairs.railRight && this.windEnd == 0),
					this.windEndLeft ? (this.windEnd != 0) : false, 0,
					landing ? 0 : (height - top - bottom));
		}

		// Rail around the outer edge of the end winder, mirroring the start-winder case at the
		// back of the run.
		if (((railLeft && !windEndLeft) || (railRight && windEndLeft))
				&& this.windEnd != 0) {
			double railTop = top + over;
			drawRail(doc, stack, windEndLeft,
					false, bottomRail,
					railTop + bottom - bottomRail + from,
					railTop,
					nextStairs == null
							|| (windEndLeft && !nextStairs.railRight)
							|| (!windEndLeft && !nextStairs.railLeft),
					false);

			drawWindRail(doc, stack, !windEndLeft,
					bottom - bottomRail, railTop + from, getHeight3() - windEnd,
					windEnd, from,
					false, true, 0, 0);
		}
	}

	@Override
	protected void readProperties(Map<String, String> attrs) {
		// Flags are true only for the string "1", so a missing rLeft or rRight key turns that rail
		// off, whatever the field default.
		fixed = "1".equals(attrs.get("fixed"));

		tread = Geometry.parseDouble(attrs.get("tread"));
		// A missing or zero tread falls back to 30 so stepsFor never divides by zero; headroom and
		// railingHeight get the same kind of fallback.
		if (tread == 0) tread = 30;

		headroom = Geometry.parseDouble(attrs.get("headroom"));
		if (headroom == 0) headroom = 204;

		landing = "1".equals(attrs.get("landing"));

		windStart = Geometry.parseDouble(attrs.get("windStart"));
		windStartLeft = "1".equals(attrs.get("windStartLeft"));

		windEnd = Geometry.parseDouble(attrs.get("windEnd"));
		windEndLeft = "1".equals(attrs.get("windEndLeft"));

		prevId = Geometry.parseInt(attrs.get("prevId"));
		nextId = Geometry.parseInt(attrs.get("nextId"));

		for (int i = 0; i < stepColors.length; ++i)
			stepColors[i] = Geometry.parseColor(attrs.get("sc" + i),
					14607811);

		hideOnUpper = "1".equals(attrs.get("hou"));

		railLeft = "1".equals(attrs.get("rLeft"));
		railRight = "1".equals(attrs.get("rRight"));

		railingHeight = Geometry.parseDouble(attrs.get("rHeight"));
		if (railingHeight <= 2d) railingHeight = 100;

		railBase = Geometry.parseInt(attrs.get("rBase"));
	}

	@Override
	protected void readExtras(Map<String, String> attrs) {
		// For documents whose Plan.version is below 132, rail colours come from rCol and rColBal
		// and go into slots 1 and 2.
		if (Plan.version < 132) {
			int color = Geometry.parseColor(attrs.get("rCol"), 8947848);
			setColor(1, color);
			int color1 = Geometry.parseColor(attrs.get("rColBal"), 14540253);
			setColor(2, color1);
		}
	}

	@Override
	public double getMaxHeight() {
		return 900;
	}

	@Override
	public double getMinHeight() {
		return 30;
	}

	@Override
	public double getMinWidth() {
		return 10 * 4;
	}

	@Override
	public double getMaxWidth() {
		return 1000;
	}

	// True only when both winders are present; the step counts and arc lengths then adjust for a
	// short flight between them.
	private boolean hasBothWindows() {
		return this.windStart > 0 && this.windEnd > 0;
	}

	@Override
	public double defaultTop() {
		return 250;
	}

	@Override
	public double defaultBottom() {
		return 0;
	}

	@Override
	public double computeExtent() {
		return 5;
	}

	// Straight run left between the winders; attachNext/attachPrev refuse winders that make it
	// negative for stairs with steps.
	private double getFlightLength() {
		return height - windStart - windEnd;
	}

	// Non-zero only when countSteps is 0, which happens only with a winder present; the leftover
	// run is then added to the winder geometry.
	private double getFreeLength() {
		return countSteps() == 0 ? height - windStart - windEnd : 0.0d;
	}

	@Override
	public void loadExtras(Level level, Map<Integer, Object> map, boolean target) {
		Object obj = map.get(prevId);
		if (obj instanceof Stairs) prevStairs = (Stairs) obj;

		obj = map.get(nextId);
		if (obj instanceof Stairs) nextStairs = (Stairs) obj;
	}

	@Override
	public void setBottom(double bottom) {
		// Moving an end changes the headroom cut, so both cached outlines are discarded.
		super.setBottom(bottom);

		symbolDrawer.reset();
		cachedShape = null;
	}

	@Override
	public void setTop(double top) {
		super.setTop(top);

		symbolDrawer.reset();
		cachedShape = null;
	}

	@Override
	protected void onCopied(Furniture item) {
		if (item instanceof Stairs) {
			Stairs stairs = (Stairs) item;
			fixed = stairs.fixed;
			tread = stairs.tread;
			headroom = stairs.headroom;
			landing = stairs.landing;
			System.arraycopy(stairs.stepColors, 0, stepColors, 0, stepColors.length);
			hideOnUpper = stairs.hideOnUpper;
			railLeft = stairs.railLeft;
			railRight = stairs.railRight;
			railingHeight = stairs.railingHeight;
			railBase = stairs.railBase;
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();

		symbolDrawer.reset();
		cachedShape = null;
	}

	// Returns how far along the run the stair stays below room height minus headroom, or the full
	// depth when no cut is needed. Example: bottom 0, top 280, room 280, headroom 204 gives a
	// limit of 76. With 14 straight steps and no winders the rise is 20, round(76/20) = 4 steps
	// are visible, and a run of 350 gives 4 × 25 = 100.
	private double computeTreadOffset() {
		double roomHeight = room.getHeight();
		double maxHeight = roomHeight - headroom;
		if (getTop() < maxHeight) return getHeight3();
		if (getBottom() > roomHeight) return getHeight3();

		double value = 0;
		int startSteps = 0;
		if (windStart > 0) {
			// Count start winder steps.
			startSteps = stepsFor(computeStepTread(width, windStart));
		}

		int endSteps = 0;
		if (windEnd > 0) {
			// Count end winder steps.
			endSteps = stepsFor(computeStepTread(width, windEnd));
		}

		int middleSteps = countSteps();
		double stepRise = getTop() - getBottom();

		// Total rise divided over straight and winder steps; the winder counts come from the same
		// tread estimate that addArcPoints uses.
		stepRise = stepRise / (middleSteps + startSteps + endSteps);

		// Compute step stack's tread and figure out where it intersects with ceiling.
		double middleStart = getBottom() + startSteps * stepRise;
		if (middleStart < maxHeight) value += windStart; // Ceiling is above beginning of middle steps.

		if (middleStart < maxHeight) {
			int visible = Math.min(middleSteps, (int) Math.round((maxHeight - middleStart) / stepRise));

			value += visible * (getFlightLength() / Math.max(middleSteps, 1));
		}
		return value;
	}

	@Override
	public void collectPaths(ArrayList<FormField> fields) {
		if (!landing) {
			fields.add(new FormField(FieldType.LENGTH, "tread", tread,
					R.string.command_stuff_stairs_tread, new FieldValue.RangeValue(5, 5000)));
			fields.add(new FormField(FieldType.BOOL, "fixed", fixed,
					R.string.command_stuff_stairs_tread_fixed, new FieldValue.NullValue()));
		}

		fields.add(new FormField(FieldType.LENGTH, "headroom", headroom,
				R.string.command_stuff_stairs_headroom, new FieldValue.RangeValue(5, 1000)));
		fields.add(new FormField(FieldType.BOOL, "hideOnUpper", !hideOnUpper,
				R.string.command_stuff_stairs_showonupper, new FieldValue.NullValue()));

		fields.add(new FormField(FieldType.BOOL, "railLeft", railLeft,
				R.string.command_stuff_stairs_railing_left, new FieldValue.NullValue()));
		fields.add(new FormField(FieldType.BOOL, "railRight", railRight,
				R.string.command_stuff_stairs_railing_right, new FieldValue.NullValue()));
		fields.add(new FormField(FieldType.LENGTH, "railingHeight", railingHeight,
				R.string.command_stuff_stairs_railing_height, new FieldValue.RangeValue(4, 4000)));
		fields.add(new FormField(FieldType.SELECT_ONE, "railBase", railBase,
				R.string.command_stuff_stairs_railing_height_from,
				new FieldValue.IndexValue(R.array.stairsBaseLabels,
						R.array.stairsBaseValues)));
	}

	@Override
	public void collectMarkers(List<FormField> fields, Level level, PlanController c) {
		for (FormField field : fields) {
			// Applies edited values by field name. Tread and hideOnUpper are also stored as
			// defaults for applyLayout, and tread or rail changes invalidate the caches.
			if ("tread".equals(field.name)) {
				double value = (double) field.value;
				if (value != tread)
					invalidate();
				tread = value;
				c.document.putFloat("defTreadWidth:", (float) tread);
			} else if ("fixed".equals(field.name)) {
				fixed = (boolean) field.value;
			} else if ("headroom".equals(field.name)) {
				headroom = (double) field.value;
			} else if ("hideOnUpper".equals(field.name)) {
				hideOnUpper = !(boolean) field.value;
				c.document.putBoolean("defStairsHiddenOnUpperFloor", hideOnUpper);
			} else if ("railLeft".equals(field.name)) {
				boolean b = (boolean) field.value;
				if (b != railLeft) invalidate();
				railLeft = b;
			} else if ("railRight".equals(field.name)) {
				boolean b = (boolean) field.value;
				if (b != railRight) invalidate();
				railRight = b;
			} else if ("railingHeight".equals(field.name)) {
				railingHeight = (double) field.value;
			} else if ("railBase".equals(field.name)) {
				railBase = (int) field.value;
			}
		}

		// Re-snaps the run after a tread change. If the size is locked, fixed is cleared and a
		// message shown instead of resizing.
		double newHeight = snapToStep(height);
		if (!Geometry.isZero(newHeight - height)) {
			if (isSizeLocked()) {
				fixed = false;
				c.showMessage(R.string.command_stuff_stairs_tread_fixed_error, true);
			} else {
				setHeight(newHeight);
			}
			invalidate();
		}
	}

	@Override
	protected void setHeight(double height) {
		// Every run change passes through snapToStep, so a fixed stair always holds a whole number
		// of treads.
		height = snapToStep(height);
		super.setHeight(height);
	}

	// Example: fixed, tread 25, no winders, run 260 gives 10 steps and a run of 250. A run shorter
	// than one tread gives 0 steps and is left as it is.
	private double snapToStep(double height) {
		if (fixed) {
			int steps = stepsFor(height - windStart - windEnd);
			if (steps != 0) height = tread * steps + windStart + windEnd;
		}
		return height;
	}

	// Truncates to whole treads, so 49 with tread 25 gives 1; a landing always has 0.
	private int stepsFor(double distance) {
		return landing ? 0 : ((int) (distance / tread));
	}

	// Adds the winder steps to the straight ones and takes one off when both winders exist and the
	// flight is shorter than a tread, matching writeStyle.
	public int countAllSteps() {
		if (landing) return 1;

		int v = countSteps();
		if (windStart > 0)
			v += stepsFor(computeStepTread(width, windStart));
		if (windEnd > 0) {
			v += stepsFor(computeStepTread(width, windEnd));
			if (hasBothWindows() && getFlightLength() < tread) {
				--v;
			}
		}

		return v;
	}

	private int countSteps() {
		int value = stepsFor(height - windStart - windEnd);
		// A stair without winders always has at least one step; with a winder the count may be 0.
		if (value < 1) {
			if (Geometry.isZero(windStart) && Geometry.isZero(windEnd))
				value = 1;
		}
		return value;
	}

	// Estimated arc length for a winder: a quarter of Geometry.length(width/2, curve/2) plus the
	// leftover run. With both winders and a flight shorter than a tread, the leftover is the
	// average of flight and tread.
	private double computeStepTread(double width, double curve) {
		double length = getFreeLength();
		if (hasBothWindows()) {
			double flightLength = getFlightLength();
			if (flightLength < tread) {
				length = (flightLength + tread) / 2.0d;
			}
		}
		return Geometry.length(width / 2.0, curve / 2.0) / 4 + length;
	}

	// Fills points with up to steps - 1 cut points on the frame of an outsideLength by curve
	// rectangle, spaced by equal arc length along a quarter ellipse. Fewer than 2 steps adds
	// nothing.
	private void addArcPoints(double outsideLength, double curve, CoordinateList points,
			boolean mirrorX, boolean mirrorY) {
		double arcLength = computeStepTread(outsideLength, curve);

		// Get steps count.
		int steps = stepsFor(arcLength);
		if (steps < 2) {
			return;
		}
		double powSteps = steps;

		// Get diagonal line slope.
		double slope = curve / outsideLength;

		// Arc length between two step corners.
		double stepLength = arcLength / powSteps;

		double[] values = new double[2];
		double prevX = 0, prevY = 0, sumLength = 0;
		int i = 1;

		// Walk the quarter ellipse in 5 degree steps.
		for (int a = 90; a >= 0; a -= 5) {
			double radians = Math.toRadians(a);
			double x = Math.cos(radians) * outsideLength * 0.5;
			double y = Math.sin(radians) * curve * 0.5;
			if (a < 90) {
				double dx = x - prevX;
				double dy = y - prevY;
				double len = Math.sqrt(dx * dx + dy * dy);
				sumLength += len;

				if (sumLength >= stepLength) {
					// Add new step corner.
					double excess = sumLength - stepLength;
					excess /= len;
					x -= dx * excess;
					y -= dy * excess;

					// Clip points to fit stair frame rectangle.
					if (y / x < slope) {
						Geometry.intersectSegments(values, 0, 0, x, y, outsideLength,
								0, outsideLength, curve, false, 0);
					} else {
						Geometry.intersectSegments(values, 0, 0, x, y, 0,
								curve, outsideLength, curve, false, 0);
					}

					points.add(mirrorX ? (outsideLength - values[0]) : values[0]);
					points.add(mirrorY ? (curve - values[1]) : values[1]);

					if (++i >= steps)
						return;

					sumLength = 0;
				}
			}
			prevX = x;
			prevY = y;
		}
	}

	@Override
	public RouteRenderer createGrip() {
		final SnapResolver resolver = new SnapResolver(this);
		return new RouteOverlayRenderer(this) {
			@Override
			public Vector3 resolve(double x, double y, double xPress, double yPress, Level level, Plan data, BoundingBox mapBox) {
				// After the base class moves the handle, geometry is refreshed and the same
				// resolver snaps the stair within mapBox.
				Vector3 v = super.resolve(x, y, xPress, yPress, level, data, mapBox);
				updateGeometry();
				resolver.snap(level, mapBox, false);
				return v;
			}
		};
	}

	@Override
	public int getColor(int i) {
		// Indices below 10 use the inherited colours and 10 to 13 map to stepColors; 14 or more
		// throws ArrayIndexOutOfBoundsException.
		if (i < 10) return super.getColor(i);
		return stepColors[i - 10];
	}

	@Override
	public void setColor(int i, int v) {
		if (i < 10) super.setColor(i, v);
		else stepColors[i - 10] = v;
	}

	@Override
	public void readAttributes(Map<String, String> attrs) {
		// Writes the settings into attrs in the key format that readProperties parses, with
		// booleans stored as "1" or an empty string.
		super.readAttributes(attrs);

		attrs.put("fixed", fixed ? "1" : "");
		attrs.put("tread", Geometry.formatDouble(tread));
		attrs.put("headroom", Geometry.formatDouble(headroom));
		attrs.put("landing", landing ? "1" : "");

		attrs.put("windStart", Geometry.formatDouble(windStart));
		attrs.put("windStartLeft", windStartLeft ? "1" : "");
		attrs.put("windEnd", Geometry.formatDouble(windEnd));
		attrs.put("windEndLeft", windEndLeft ? "1" : "");
		// The link is written as the neighbour's getId value, and loadExtras looks it up by
		// that same key. The two must agree.
		if (prevStairs != null) attrs.put("prevId", Geometry.formatInt(prevStairs.getId()));
		if (nextStairs != null) attrs.put("nextId", Geometry.formatInt(nextStairs.getId()));

		for (int i = 0; i < stepColors.length; ++i)
			if (stepColors[i] != 14607811)
				attrs.put("sc" + i, Geometry.formatColor(stepColors[i]));
		attrs.put("hou", hideOnUpper ? "1" : "");

		attrs.put("rLeft", railLeft ? "1" : "");
		attrs.put("rRight", railRight ? "1" : "");
		attrs.put("rHeight", Geometry.formatDouble(railingHeight));
		attrs.put("rBase", Geometry.formatInt(railBase));
	}

	// Builds a four-vertex path tagged with this object's id, whose depth coordinates are shifted
	// by the computed tread offset. Nothing is built when the stair never reaches the headroom
	// cut.
	private CachedLayer symbolDrawer = new CachedLayer(Canvas2.DrawMode.SYMBOLS) {
		@Override
		protected void buildPath(Path path) {
			double tread = computeTreadOffset();
			if (tread >= getHeight3()) return;

			int s = getId();

			Vector3 point = setPoint(tempPoint, -0.005, 0, 0, -0.005, 0, 0).getPoint();
			path.add(PolygonUtils.makeVertex(point.originX, point.originY, s, 0));
			point = setPoint(tempPoint, 0.005, 0, 1, -0.005, 0, 0).getPoint();
			path.add(PolygonUtils.makeVertex(point.originX, point.originY, s, 1));
			point = setPoint(tempPoint, 0.005, 0, 1, -tread + 0.005, 0, 1).getPoint();
			path.add(PolygonUtils.makeVertex(point.originX, point.originY, s, 2));
			point = setPoint(tempPoint, -0.005, 0, 0, -tread + 0.005, 0, 1).getPoint();
			path.add(PolygonUtils.makeVertex(point.originX, point.originY, s, 3));

			WallIntersector.linkNeighbors(path);
		}
	};

	public void setLanding(boolean landing) {
		this.landing = landing;
	}

	public boolean attachNext(double windEnd, boolean left, Stairs stairs) {
		// Stairs that are short or a landing skip the length check. Otherwise the winders must fit
		// inside the run. A null stairs with windEnd 0 detaches.
		boolean short_ = landing || stepsFor(height) <= 1;
		if (!short_ && height - windEnd - windStart < 0) return false;
		// Attach and check stairs linkage.
		Stairs old = nextStairs;
		nextStairs = stairs;
		// The previous link is restored and nothing else changes if the new link closes a loop.
		if (isLinkCyclic(false)) {
			nextStairs = old;
			return false;
		}
		this.windEnd = windEnd;
		windEndLeft = left;
		invalidate();
		return true;
	}

	public boolean attachPrev(double windStart, boolean left, Stairs stairs) {
		boolean short_ = landing || stepsFor(height) <= 1;
		if (!short_ && height - windStart - windEnd < 0) return false;
		// Attach and check stairs linkage.
		Stairs old = prevStairs;
		prevStairs = stairs;
		if (isLinkCyclic(true)) {
			prevStairs = old;
			return false;
		}
		this.windStart = windStart;
		windStartLeft = left;
		invalidate();
		return true;
	}

	@Override
	public Path getPaintStyle() {
		// Returns null; drawing goes through drawShape, getOutline and getColorScheme.
		return null;
	}

	@Override
	protected void drawShape(RenderStyle docPaint) {
		// Outer rectangle added with both flag values, then tread lines from buildOutline over the
		// full depth, then rail polylines 4 units inside each side that jog around any winder.
		addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0, true);
		addSquare(rightPoint, bottomPoint, leftPoint, topPoint, 0, false);
		finishAll();

		CoordinateList steps = buildOutline(getHeight3(), false);
		for (int i = 0; i < steps.size(); ) {
			addLineSegment(setPoint(tempPoint, steps.get(i++), 0, 0, steps.get(i++), 0, 0),
					setPoint(tempPoint2, steps.get(i++), 0, 0, steps.get(i++), 0, 0));
		}

		if (railLeft) {
			if (windStart > 0) {
				if (windStartLeft) {
					startPoint(setPoint(tempPoint, 0, 0, 0, -windStart + 4, 0, 1));
					moveTo(setPoint(tempPoint, 4, 0, 0, -this.windStart + 4, 0, 1));
				} else {
					startPoint(setPoint(tempPoint, 0, 0, 1, -4, 0, 1));
					moveTo(setPoint(tempPoint, 4, 0, 0, -4, 0, 1));
				}
			} else {
				startPoint(setPoint(tempPoint, 4, 0, 0, 0, 0, 1));
			}

			if (windEnd > 0) {
				if (windEndLeft) {
					moveTo(setPoint(tempPoint, 4, 0, 0, windEnd - 4, 0, 0));
					moveTo(setPoint(tempPoint, 0, 0, 0, this.windEnd - 4, 0, 0));
				} else {
					moveTo(setPoint(tempPoint, 4, 0, 0, 4, 0, 0));
					moveTo(setPoint(tempPoint, 0, 0, 1, 4, 0, 0));
				}
			} else {
				moveTo(setPoint(tempPoint, 4, 0, 0, 0, 0, 0));
			}
		}

		if (railRight) {
			if (windStart > 0) {
				if (!windStartLeft) {
					startPoint(setPoint(tempPoint, 0, 0, 1, -windStart + 4, 0, 1));
					moveTo(setPoint(tempPoint, -4, 0, 1, -this.windStart + 4, 0, 1));
				} else {
					startPoint(setPoint(tempPoint, 0, 0, 0, -4, 0, 1));
					moveTo(setPoint(tempPoint, -4, 0, 1, -4, 0, 1));
				}
			} else {
				startPoint(setPoint(tempPoint, -4, 0, 1, 0, 0, 1));
			}

			if (windEnd > 0) {
				if (!windEndLeft) {
					moveTo(setPoint(tempPoint, -4, 0, 1, windEnd - 4, 0, 0));
					moveTo(setPoint(tempPoint, 0, 0, 1, this.windEnd - 4, 0, 0));
				} else {
					moveTo(setPoint(tempPoint, -4, 0, 1, 4, 0, 0));
					moveTo(setPoint(tempPoint, 0, 0, 0, 4, 0, 0));
				}
			} else {
				moveTo(setPoint(tempPoint, -4, 0, 1, 0, 0, 0));
			}
		}
	}

	@Override
	public CachedLayer getOutline() {
		return symbolDrawer;
	}

	private LineBatch cachedShape;

	@Override
	public LineBatch getColorScheme() {
		// Built on first use from buildOutline clipped to the depth minus the headroom offset;
		// cleared by invalidate, setTop and setBottom.
		if (cachedShape == null) {
			cachedShape = new LineBatch(0);

			CoordinateList steps = buildOutline(getHeight3() - computeTreadOffset(), true);
			for (int i = 0; i < steps.size(); ) {
				setPoint(tempPoint, steps.get(i++), 0, 0, steps.get(i++), 0, 0);
				setPoint(tempPoint2, steps.get(i++), 0, 0, steps.get(i++), 0, 0);
				cachedShape.addSegment(tempPoint, tempPoint2);
			}
		}

		return cachedShape;
	}

	// Returns segments as flat groups of x1, y1, x2, y2 in width/depth coordinates. Only lines up
	// to maxStep along the depth are kept. With offset set, seam lines are added where a
	// neighbouring stair joins.
	private CoordinateList buildOutline(double maxStep, boolean offset) {
		double width = getWidth2();
		double depth = getHeight3();
		CoordinateList points = new CoordinateList();

		int s = countSteps();
		if (s > 0) {
			// Example: run 300, windEnd 50, 10 steps gives dx 25; lines go at 75, 100 up to 275,
			// stopping short of the start winder by 0.001, and the line at 50 comes from the
			// winder case.
			double dx = (height - windStart - windEnd) / s;
			// Draw stairs cut segments.
			if (this.windEnd > 0 && this.windEnd <= maxStep) {
				points.add(0);
				points.add(this.windEnd);
				points.add(width);
				points.add(this.windEnd);
			}

			if (this.windStart > 0 && maxStep >= depth) {
				points.add(0);
				points.add(depth - this.windStart);
				points.add(width);
				points.add(depth - this.windStart);
			}

			if (dx > 0)
				for (double i = this.windEnd + dx; i < height - windStart - 0.001; i += dx)
					if (i < maxStep) {
						points.add(0);
						points.add(i);
						points.add(width);
						points.add(i);
					}
		}

		if (offset) {
			if (prevStairs != null) {
				if (windStart == 0 && prevStairs.windEnd > 0 && maxStep >= depth) {
					if (prevStairs.computeTreadOffset() < prevStairs.getHeight3()) {
						points.add(0);
						points.add(depth);
						points.add(width);
						points.add(depth);
					}
				}
			}

			if (nextStairs != null && windEnd == 0 && maxStep > 0) {
				points.add(0);
				points.add(0);
				points.add(width);
				points.add(0);
			}
		}

		if (windStart > 0 && maxStep >= depth) {
			points.add(width / 2);
			points.add(depth - windStart / 2);
			points.add(windStartLeft ? 0 : width);
			points.add(depth - windStart / 2);

			CoordinateList arc = new CoordinateList(6);
			addArcPoints(this.width, windStart, arc, !windStartLeft, true);
			for (int i = 0; i < arc.size(); ) {
				double x = arc.get(i++);
				double y = arc.get(i++);
				points.add(windStartLeft ? 0 : width);
				points.add(depth - windStart);
				points.add(x);
				points.add(depth - y);
			}
		}

		if (windEnd > 0 && windEnd <= maxStep) {
			points.add(width / 2);
			points.add(windEnd / 2);
			points.add(windEndLeft ? 0 : width);
			points.add(windEnd / 2);

			CoordinateList arc = new CoordinateList(6);
			addArcPoints(this.width, windEnd, arc, false, false);
			for (int i = 0; i < arc.size(); ) {
				double x = arc.get(i++);
				double y = arc.get(i++);
				points.add(windEndLeft ? 0 : width);
				points.add(windEnd);
				if (!windEndLeft) x = width - x;
				points.add(x);
				points.add(windEnd - y);
			}
		}

		// Walking line from the middle of the start winder to the middle of the end winder,
		// clipped at maxStep and skipped when it has no length.
		double a = Math.min(maxStep, depth - windStart / 2);
		double b = Math.min(maxStep, windEnd / 2);
		if (a != b) {
			points.add(width / 2);
			points.add(a);
			points.add(width / 2);
			points.add(b);
		}

		// Draw small arrow.
		if (nextStairs == null && maxStep > 0) {
			points.add(width / 2 - 10);
			points.add(15);
			points.add(width / 2);
			points.add(b);
			points.add(10 + width / 2);
			points.add(15);
			points.add(width / 2);
			points.add(b);
		}
		return points;
	}

	@Override
	public int getSymbolId() {
		return landing ? R.string.command_stuff_stairs_landing : R.string.command_stuff_stairs;
	}

	@Override
	public String getName(int i) {
		if (i == 1) return AppServices.Labels
				.getString(R.string.command_stuff_stairs_railing_color_handrail);
		if (i == 2) return AppServices.Labels
				.getString(R.string.command_stuff_stairs_railing_color_balusters);
		return AppServices.Labels.getString(R.string.command_stuff_stairs_color);
	}

	@Override
	public int getCount2() {
		return 3;
	}

	@Override
	public void resetRotation() {
		// Turning the stair over swaps which side is left, so the rail flags are swapped too.
		super.resetRotation();

		boolean r = this.railLeft;
		this.railLeft = railRight;
		railRight = r;
	}

	@Override
	public boolean isEnabled(int i) {
		// Slot 0 is always editable; the rail colour slots only while a rail exists.
		if (i == 0) return true;
		return (railLeft || railRight);
	}

	@Override
	protected int getLayerIndex(int i) {
		// Slot 0 picks layer 1 or 2 by the side of the winder that joins a neighbour, checking the
		// previous neighbour first. Other slots use 2 with a previous neighbour, otherwise 1 with
		// a next one.
		if (i == 0) {
			if (prevStairs != null) {
				if (windStart > 0) {
					return windStartLeft ? 2 : 1;
				} else if (prevStairs.windEnd > 0) {
					return prevStairs.windEndLeft ? 1 : 2;
				}
			}
			if (nextStairs != null) {
				if (windEnd > 0) {
					return windEndLeft ? 2 : 1;
				} else if (nextStairs.windStart > 0) {
					return nextStairs.windStartLeft ? 1 : 2;
				}
			}
		} else {
			if (prevStairs != null) {
				return 2;
			} else if (nextStairs != null) {
				return 1;
			}
		}
		return super.getLayerIndex(i);
	}

	@Override
	public MountSide getMountSide() {
		return MountSide.CEILING;
	}

	@Override
	public void update(Level level, Editable2.EditAction action) {
		// After a property edit, a neighbour whose end no longer meets this stair within 1e-3 is
		// detached on both sides with zero winders. Deletion detaches both neighbours, and any
		// other action snaps the stair.
		if (action == Editable2.EditAction.PROPERTIES) {
			if (prevStairs != null && Math.abs(prevStairs.getTop() - getBottom()) > 1e-3) {
				prevStairs.attachNext(0, false, null);
				attachPrev(0, false, null);
			}
			if (nextStairs != null && Math.abs(nextStairs.getBottom() - getTop()) > 1e-3) {
				nextStairs.attachPrev(0, false, null);
				attachNext(0, false, null);
			}
		} else if (action == Editable2.EditAction.DELETE_FURNITURE) {
			if (prevStairs != null)
				prevStairs.attachNext(0, false, null);
			if (nextStairs != null)
				nextStairs.attachPrev(0, false, null);
		} else {
			new SnapResolver(this).snap(level, null, true);
		}
	}
}
