/*
 * Holds a piece of furniture whose outline is a flat list of local x,y vertex pairs and maps those
 * vertices to and from plan coordinates. When hasBounds() is true, the bounding box is rebuilt
 * from the vertices after each edit, and the width and height are set from it. Otherwise a fixed
 * frame from zero to width and height places the vertices. PointHandle exposes one vertex at a
 * time for hit tests, dragging and markers. Its moveTo converts the pointer with toLocal, writes
 * the vertex, then calls updateFromBounds(true). getHandlePosition and toLocal share one static
 * array, so each result must be read before the next call.
 */
package app.chart.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.command.FurniturePlacementCommand;
import app.command.MoveFurnitureCommand;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.LayerFilter;
import app.floorplan.hit.PlanHit;
import app.floorplan.hit.PlanHit.HitType;
import app.floorplan.hit.PlanHit.PointerAction;
import app.floorplan.tools.VisibilityCalculator;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import lib.collections.CoordinateList;
import geom.shape.Shape;
import geom.shape.Unbounded;

public abstract class CoordStructure extends Furniture {

	/**
	 * Object geometry (from a polygon):
	 * vertex coordinates.
	 */
	protected final CoordinateList coords = new CoordinateList();

	// Coordinates relative to width and height, kept only when not empty
	final CoordinateList scaledCoords = new CoordinateList();

	/**
	 * Chosen once when the object is built: a box refitted from the vertices, or FrameBounds,
	 * which reports origin 0,0 and the current width and height.
	 */
	private final BoundingBox bounds = hasBounds() ? new BoundingBox() : new FrameBounds();
	/**
	 * Shared by every instance; getHandlePosition, toLocal and updateFromBounds all write into it,
	 * and the first two return it directly.
	 */
	private static final double[] scratch2 = new double[2];

	protected CoordStructure(int level) {
		super(level);
	}

	private CoordStructure(int level, Canvas2 rooms, int z) {
		super(level);
		this.room = rooms;
		// A count of zero leaves colors null, which getCount2 reports as zero.
		this.colors = z == 0 ? null : new int[z];
		rooms.addItem(this);
		createHandles();
	}

	protected CoordStructure(int level, Canvas2 rooms, int z, Map<String, String> props) {
		this(level, rooms, z);

		parseCoords(props.get("coords"), coords);
		offsetX3 = Geometry.parseDouble(props.get("x"));
		offsetY3 = Geometry.parseDouble(props.get("y"));

		double topHeight = Geometry.parseDouble(props.get("top"));
		// Very small stored values fall back to the default only for plans saved before format
		// version 101; from version 101 on, zero is kept.
		setTop(topHeight < 0.0001 && Plan.version < 101 ? defaultTop() : topHeight);

		double bottom = Geometry.parseDouble(props.get("bottom"));
		// Same fallback as for the top, but the cutoff is format version 102.
		setBottom(bottom < 0.0001 && Plan.version < 102 ? defaultBottom() : bottom);

		setAngle(Geometry.parseDouble(props.get("angle")));

		// Any value other than exactly "1", including a missing key, leaves the lock off.
		setMoveLocked( "1" .equals(props.get("lockMove")));
		setSizeLocked( "1" .equals(props.get("lockSize")));
		setRotateLocked( "1" .equals(props.get("lockRotate")));

		setTag(props.get("tag"));
		setNote(props.get("note"));

		// false keeps the stored x and y offsets exactly as read, so the loaded shape does not
		// move.
		updateFromBounds(false);
	}

	/**
	 * Manually create a furniture piece based on coordinates.
	 *
	 * @param coords coordinates (x,y)
	 */
	protected CoordStructure(int level, Canvas2 rooms, int z, double... coords) {
		this(level, rooms, z);

		for (double coord : coords) {
			this.coords.add(coord);
		}
		setAngle(0.0);
		// true shifts the offsets by the rotated change of the bounds center, keeping the vertices
		// where they were placed.
		updateFromBounds(true);
	}

	protected CoordStructure(int level, CoordStructure from, Canvas2 rooms) {
		this(level, rooms, from.getCount2());

		for (int i = 0; i < from.getCount2(); i++) {
			colors[i] = from.colors[i];
		}

		coords.addAll(from.coords);

		setTop(from.getTop());
		setBottom(from.getBottom());
		setAngle(from.getAngle());
		setTag(from.getTitle());
		setNote(from.getNote());

		updateFromBounds(false);
	}

	@Override
	public PlanHit computeBounds(PointerAction action, 
			double x, double y, double maxDist, LayerFilter mask, double scale) {

		// hasHandles() is false here, so this check can only end the hit test in a subclass that
		// overrides it.
		if (hasHandles() && !exceedsLimit(scale)) {
			return null;
		}
		if (!mask.accepts(HitType.FURNITURE_HANDLE)) {
			return null;
		}
		// An object without its own bounds has vertices that only resize it, so they are not
		// offered when the size is locked.
		if (!hasBounds() && isSizeLocked()) {
			return null;
		}

		// check all interactive points
		int count = coords.size() / 2;
		// Returns the first vertex closer than maxDist in index order, not the nearest one.
		for (int i = 0; i < count; i++) {
			double[] pos = getHandlePosition(i);
			double distance = Geometry.length(x - pos[0], y - pos[1]);
			if (distance < maxDist) {
				PointHandle handle = new PointHandle(i);
				switch (action) {
				// Hover only reports the hit; no command is attached.
				case MOVE:
					return new PlanHit(distance, HitType.FURNITURE_HANDLE, handle);
				case PRESS:
					if (isDraggable(handle)) {
						return new PlanHit(distance, HitType.FURNITURE_HANDLE, handle,
								new MoveFurnitureCommand(handle, this, x, y)
						);
					}
					// A vertex that isDraggable rejects still starts a placement command for the
					// whole piece.
					return new PlanHit(distance, HitType.FURNITURE_HANDLE, handle,
							new FurniturePlacementCommand(this, x, y, false)
						);
				default:
					// Any other pointer action skips this vertex, so the loop goes on and can end
					// with null.
					continue;
				}
			}
		}
		return null;
	}

	@Override
	public int getMaxArea() {
		return 30000;
	}

	@Override
	public boolean hasHandles() {
		return false;
	}

	void collectHandlePositions(CoordinateList target) {
		for (int i = 0; i < coords.size() / 2; i++) {
			double[] position = getHandlePosition(i);
			target.add(position[0]);
			target.add(position[1]);
		}
	}

	@Override
	public void readAttributes(Map<String, String> target) {

		super.readAttributes(target);
		target.put("coords", XmlElement.joinNumbers( coords) );
		// Width and height come from the vertices in this mode, so they are written as empty
		// values.
		if (hasBounds()) {
			target.put("width", "");
			target.put("height", "");
		}
	}

	public void removeCoordinate(int index) {
		index *= 2;
		// The first removal shifts y into the same slot, so removing twice at one index drops the
		// whole pair.
		coords.removeAt(index);
		coords.removeAt(index);
		if (!scaledCoords.isEmpty()) {
			scaledCoords.removeAt(index);
			scaledCoords.removeAt(index);
		}
		updateFromBounds(false);
	}

	/**
	 * Mirrors the coordinates horizontally around the center of the handles.
	 */
	void mirrorCoords() {

		BoundingBox stats = new BoundingBox();
		for (int i = coords.size() / 2 - 1; i >= 0; i--) {
			// The box is built from plan positions, so the mirror axis is the vertical line
			// through the center of the rotated vertices.
			stats.includeCoords(getHandlePosition(i));
		}
		// Reflecting x about center c gives 2c − x. For vertices at x = 10 and x = 30, c = 20,
		// mirror = 40, and the two swap to 30 and 10.
		double mirror = stats.getCenterX() * 2.0;

		// j stays at 2i; bounds are not refitted inside the loop, so every vertex is converted
		// with the same box.
		for (
				int i = coords.size() / 2 - 1, j = coords.size() - 2; 
				i >= 0; 
				i--, j -= 2) {

			double[] temp = getHandlePosition(i);
			// getHandlePosition's array is read into the arguments before toLocal overwrites it.
			temp = toLocal(mirror - temp[0], temp[1]);
			coords.set(j, temp[0]);
			coords.set(j + 1, temp[1]);

			if (!scaledCoords.isEmpty()) {
				scaledCoords.set(j, temp[0] / width);
			}
			if (!scaledCoords.isEmpty()) {
				scaledCoords.set(j + 1, temp[1] / height);
			}
		}
	}

	public ItemPainter[] getConnectors(PointHandle tempHandle) {
		return null;
	}

	public PointHandle createHandle(int z) {
		return new PointHandle(z);
	}

	@Override
	public int getCount2() {
		// Derived from the colors array rather than stored separately.
		return colors == null ? 0 : colors.length;
	}

	public Shape getHandleStyle(int index) {
		return Unbounded.UNBOUNDED;
	}

	public abstract VisibilityCalculator createPainter(Plan planDetail, Level root, PointHandle base);

	public double[] getHandlePosition(int index) {

		// Example with minX 0, width 100, x = 80, angle 0 and no reversal: 80 − 0 − 50 = 30, then
		// the room start and offsetX3 are added.
		index *= 2;

		// shift relative to the center
		double widthHalf = bounds.getWidth() / 2.0;
		double heightHalf = bounds.getHeight() / 2.0;

		// mirror horizontally if reversed
		double x = isReversedX() ? bounds.getWidth() - coords.get(index) : coords.get(index);
		scratch2[0] = x - bounds.getMinX() - widthHalf;
		scratch2[1] = coords.get(index + 1) - bounds.getMinY() - heightHalf;

		// apply the object's rotation
		Geometry.rotate(scratch2, 0.0, 0.0, getAngle());

		// shift to the absolute position
		scratch2[0] += room.getStartX() + offsetX3;
		scratch2[1] += room.getStartY() + offsetY3;

		return scratch2;
	}

	protected abstract boolean hasBounds();

	protected boolean isDraggable(PointHandle mergePoint) {
		return true;
	}

	/**
	 * Inverse of getHandlePosition, applying its steps in reverse order: remove the position,
	 * rotate by the negative angle, re-add the box center, then undo the flip.
	 */
	double[] toLocal(double absX, double absY) {

		// shift relative to the object's position
		scratch2[0] = absX - room.getStartX() - offsetX3;
		scratch2[1] = absY - room.getStartY() - offsetY3;

		// rotate to local coordinates
		Geometry.rotate(scratch2, 0.0, 0.0, -getAngle());

		// shift by the center of the bounding rectangle
		scratch2[0] += bounds.getCenterX();
		scratch2[1] += bounds.getCenterY();

		if (isReversedX()) {
			scratch2[0] = bounds.getWidth() - scratch2[0];
		}

		return scratch2;
	}

	public int size() {
		return coords.size() / 2;
	}

	/**
	 * Bounds are not refitted here; PointHandle.moveTo calls updateFromBounds afterwards.
	 */
	public void setCoordinate(int index, double x, double y) {

		index *= 2;
		coords.set(index, x);
		coords.set(index + 1, y);
		if (!scaledCoords.isEmpty()) {
			scaledCoords.set(index, x / width);
			scaledCoords.set(index + 1, y / height);
		}
	}

	/**
	 * Recomputes the bounds and size from the coordinates;
	 * with keepPosition the offset is corrected so the shape stays in place.
	 */
	private void updateFromBounds(boolean keepPosition) {
		// FrameBounds reads width and height directly, so nothing is derived from the vertices.
		if (!hasBounds()) {
			return;
		}

		// save the position
		double oldCenterX = bounds.getCenterX();
		double oldCenterY = bounds.getCenterY();

		// reset the bounds
		bounds.reset();
		for (int i = 0; i < coords.size(); i += 2) {
			bounds.extend(coords.get(i), coords.get(i + 1));
		}

		// update dimensions
		setWidth(bounds.getWidth());
		setHeight(bounds.getHeight());

		// correct position
		if (keepPosition) {
			scratch2[0] = bounds.getCenterX() - oldCenterX;
			scratch2[1] = bounds.getCenterY() - oldCenterY;
			Geometry.rotate(scratch2, 0.0, 0.0, getAngle());
			offsetX3 += scratch2[0];
			offsetY3 += scratch2[1];
		}
		invalidate();
		updateGeometry();
	}

	@Override
	public List<Painter> getDimensions(Plan detail, Level root, double scale) {

		List<Painter> dimensions;
		// Objects with their own bounds drop the inherited dimension painters and show only vertex
		// markers.
		if (hasBounds()) {
			dimensions = new ArrayList<Painter>();
		} else {
			dimensions = super.getDimensions(detail, root, scale);
		}

		if (hasHandles() && !exceedsLimit(scale)) {
			return dimensions;
		}

		// skip the points of a selected object without bounds
		if (hasBounds() || !isSizeLocked()) {
			for (int i = 0; i < coords.size() / 2; i++) {
				double[] position = getHandlePosition(i);
				dimensions.add(new MarkerPainter(position[0], position[1]));
			}
		}
		return dimensions;
	}

	protected Anchor offsetTransform(Anchor transform, double summY, double summX) {
		return setPoint(transform, summY - bounds.getMinX(), 0.0, 0.0, summX - bounds.getMinY(), 0.0, 0.0);
	}

	/**
	 * The third and sixth arguments are the vertex's fraction across the box, (coord − min) /
	 * size. Example: x = 75, minX 25, width 100 gives 0.5.
	 */
	protected Anchor applyHandleScaleX(Anchor transform, int index, double x) {
		index *= 2;
		return setPoint(transform,
				x, 0.0, safeDivide(coords.get(index) - bounds.getMinX(), bounds.getWidth()),
				x, 0.0, safeDivide(coords.get(index + 1) - bounds.getMinY(), bounds.getHeight())
			);
	}

	protected Anchor applyHandleScale(Anchor transform, int index, double innerAtY, double x) {

		index *= 2;
		return setPoint(transform,
				innerAtY, 0.0, safeDivide(coords.get(index) - bounds.getMinX(), bounds.getWidth()),
				x, 0.0, safeDivide(coords.get(index + 1) - bounds.getMinY(), bounds.getHeight())
			);
	}

	private static double safeDivide(double left, double left1) {
		// A zero-width or zero-height box yields 0 instead of an infinite or NaN fraction.
		return left1 == 0.0 ? 0.0 : left / left1;
	}

	private boolean exceedsLimit(double scale) {
		// True when either side is larger than three times the scale.
		double limit = scale * 3.0;
		return getWidth2() > limit || getHeight3() > limit;
	}

	public static CoordinateList parseCoords(String str, CoordinateList target) {

		if (!Geometry.isBlank(str)) {
			// The limit of −1 keeps trailing empty fields, so "1,2," yields three entries.
			String[] temp = str.split(",", -1);
			for (String dbl : temp) {
				target.add(Geometry.parseDouble(dbl));
			}
		}
		return target;
	}

	public final class PointHandle extends BaseHandler implements Editable2.Movable<Void>, VisibilityCalculator.Vertex {

		public final int index;

		private PointHandle(int index) {
			this.index = index;
		}

		@Override
		public VisibilityCalculator.Segment[] getEdges() {

			double[] position = getPosition();
			// The two segments start at the vertex and have sizes 0,1 and 1,0, one along each
			// axis.
			VisibilityCalculator.segmentFromSize(position[0], position[1], 0.0, 1.0, false, 0);
			return new VisibilityCalculator.Segment[]{
				VisibilityCalculator.segmentFromSize(position[0], position[1], 0.0, 1.0, false, 0),
				VisibilityCalculator.segmentFromSize(position[0], position[1], 1.0, 0.0, false, 0)
			};
		}

		@Override
		public void apply(Plan detail, Level root, Viewport zoom, CoordinateList base) {
			double[] position = getHandlePosition(index);
			base.add(position[0]);
			base.add(position[1]);
		}

		@Override
		public double getX() {
			return getPosition()[0];
		}

		@Override
		public double getY() {
			return getPosition()[1];
		}

		@Override
		public int getLayer() {
			return 12;
		}

		public void normalizeCoords() {

			// The loop advances i a second time inside the body, so each pass shifts one x,y pair.
			// Bounds are refitted only after the loop, so every vertex loses the same minimum and
			// the smallest x and y become 0.
			for (int i = 0; i < coords.size(); i++) {
				coords.set(i, coords.get(i) - bounds.getMinX());
				coords.set(++i, coords.get(i) - bounds.getMinY());
			}
			updateFromBounds(false);
		}

		public double[] getPosition() {
			return getHandlePosition(index);
		}

		@Override
		public void moveTo(Void x, double x1, double y) {
			// The first argument is ignored; only the pointer position in plan coordinates is
			// used.
			double[] position = toLocal(x1, y);
			setCoordinate(index, position[0], position[1]);
			invalidate();
			// Passes true, so the other vertices keep their plan position while this one moves.
			updateFromBounds(true);
		}

		@Override
		public boolean isCompatibleWith(Editable2 it) {
			// A handle matches only the structure that created it.
			return CoordStructure.this == it;
		}

		@Override
		public List<Painter> getDimensions(Plan PlanaViewTest, Level level, double camY) {
			return new ArrayList<Painter>(1);
		}
	}

	/**
	 * With this frame, vertex coordinates run from 0 to width and 0 to height of the furniture,
	 * and the center is at half of each.
	 */
	private class FrameBounds extends BoundingBox {

		@Override
		public double getCenterX() {
			return width / 2.0;
		}

		@Override
		public double getCenterY() {
			return height / 2.0;
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getMinX() {
			return 0.0;
		}

		@Override
		public double getMinY() {
			return 0.0;
		}
	}
}
