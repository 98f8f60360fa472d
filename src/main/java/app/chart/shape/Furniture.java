/*
 * Abstract base for rectangular items placed in a room: it keeps size, rotation axes, a center
 * offset relative to the room start, locks, mirroring, hatch, note and tag, and leaves drawing to
 * subclasses through drawShape. configure builds an instance, and the FurnitureType factory calls
 * it both for new items and for items read back from the attribute map that readAttributes writes.
 * Corner positions are cached in cornerCoords and outline and rebuilt by updateGeometry only after
 * invalidate, so every size, angle or position change must invalidate before the next read.
 * Handles resize one side at a time and keep the opposite side fixed. Copies, hit testing,
 * snapping and dimension editing all read the cached corners.
 */
package app.chart.shape;

import app.command.PlanController;
import app.command.ResizeCommand;
import app.command.RotateTool;
import app.command.Settings2;
import app.command.Tool;
import app.core.Geometry;
import app.document.model.FormField;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.LinearDimension;
import app.drawing.PointSource;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.editor.snap.RouteOverlayRenderer;
import app.editor.snap.RouteRenderer;
import app.floorplan.edge.Canvas2;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Labelled;
import app.floorplan.edge.LevelDimSettings;
import app.floorplan.edge.Level;
import app.floorplan.edge.PatternHost;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Renderable;
import app.floorplan.edge.BaseHandler;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.LayerFilter;
import app.floorplan.hit.PlanHit;
import app.floorplan.tools.ArrowBase;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.TimedAction;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.measure.label.FeatureLabels;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.render.AppServices;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.render.mesh.MatrixStack;
import app.render.mesh.Obstacle;
import app.render.mesh.ShadingRenderer;
import lib.collections.CoordinateList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class Furniture extends ShapePlot implements LevelDimSettings, Renderable, DimensionLine.Anchor, Labelled {

	/**
	 * Out parameter for hitTest inside containsPoint; one array is shared by all instances.
	 */
	private final static double[] scratch = new double[1];

	protected final Anchor rightPoint = setPoint(new Anchor(), 0, 0, 0, 0, 0, 1);
	protected final Anchor bottomPoint = setPoint(new Anchor(), 0, 0, 1, 0, 0, 1);
	protected final Anchor leftPoint = setPoint(new Anchor(), 0, 0, 1, 0, 0, 0);
	protected final Anchor topPoint = setPoint(new Anchor(), 0, 0, 0, 0, 0, 0);
	/**
	 * Fixed order top, right, bottom, left; updateGeometry fills cornerCoords in this order and
	 * Handle indices refer to these positions.
	 */
	public final Anchor[] corners = new Anchor[] {topPoint, rightPoint, bottomPoint, leftPoint};

	/**
	 * Rebuilt by createHandles; stays empty when hasHandles is false.
	 */
	public final List<Handle> handles = new ArrayList<>(4);

	/**
	 * Four x,y pairs, valid only after updateGeometry has run since the last invalidate.
	 */
	private final double[] cornerCoords = new double[8];
	/**
	 * Axis-aligned box around the rotated corners, used to pre-filter hitTest, for isInView, for
	 * duplicate spacing and as the center in trySnap.
	 */
	public final BoundingBox outline = new BoundingBox();
	private String shapeName;

	/**
	 * Passed to SymbolShape.load when configuring a symbol and written back as the definition
	 * attribute.
	 */
	public String definition;
	protected Canvas2 room;
	/**
	 * Position of the shape center relative to room.getStartX and getStartY; getAbsoluteX and
	 * getAbsoluteY add the room start back.
	 */
	protected double offsetX3, offsetY3;
	private boolean mirrorX, mirrorY;
	private boolean lockMove, lockSize, lockRotate, background;
	protected String note;
	private String tag;
	protected String custName;
	public Connection connection;
	/**
	 * Created lazily on the first getMetrics call.
	 */
	private BoundsProvider bounds;
	protected HatchPattern hatch = HatchPattern.SOLID;

	protected Furniture(int id) {
		super(id);
	}

	/**
	 * room must be non-null: setAngle below calls invalidate, which calls room.redraw, and
	 * updateGeometry reads the room start. Returns this so the factory can chain the call after
	 * newInstance.
	 */
	Furniture configure(Canvas2 room, String shapeName,
								  String definition,
								  double width, double height,
								  double offsetX, double offsetY,
								  double angle,
								  boolean positionLock,
								  boolean sizeLock,
								  boolean rotationLock,
								  String label,
								  boolean layered,
								  boolean background,
								  boolean reversedX,
								  boolean reversedY,
								  String hatch,
								  String note,
								  String tag,
								  String custName,
								  double... point) {
		// Assigned first because the later setAngle and room.addItem calls depend on it.
		this.room = room;
		this.shapeName = shapeName;
		this.definition = definition;
		this.offsetX3 = offsetX;
		this.offsetY3 = offsetY;

		//load image definition
		if (this instanceof SymbolShape) {
			SymbolShape p2 = (SymbolShape) this;
			p2.load(definition);
			//keep the symbol's own size unless the input size is forced
			if (layered || !p2.isTop()) {
				setSize(width, height);
			}
		} else {
			// Size is set before setAngle so the corners computed inside setAngle use the new
			// width and height.
			setSize(width, height);
		}

		lockMove = positionLock;
		lockSize = sizeLock;
		lockRotate = rotationLock;
		this.mirrorX = reversedX;
		this.mirrorY = reversedY;
		this.background = background;
		// Rebuilds both axes and the corner cache, so it must follow the size and offset
		// assignments above.
		setAngle(angle);
		this.hatch = HatchPattern.fromCode(hatch);
		this.note = note;
		this.tag = tag;
		this.custName = custName;
		// A label made only of whitespace adds no label feature.
		if (label != null && label.trim().length() > 0) {
			StyledLabel label2 = new StyledLabel(this, false, false, true);
			label2.setFrameType(StyledLabel.FrameType.TRANSPARENT);
			label2.setText2(label);
			// A label from configure is marked primary; copyTo later adds copies of all labels as
			// extra features.
			label2.setPrimary(true);
			getFeatures().add(label2);
		}

		// The item joins the room before polygon points and handles are added.
		room.addItem(this);

		if (this instanceof PolygonFurniture) {
			((PolygonFurniture)this).addPoints(point);
		}

		// Runs last so handles are built after any polygon points have been added.
		createHandles();
		return this;
	}

	public boolean allowsRotation() {
		return true;
	}

	public double computeExtent() {
		return 0;
	}

	@Override
	protected final void buildElements(RenderStyle gc) {
		//recalculate geometry before drawing
		updateGeometry();
		drawShape(gc);
	}

	public boolean hasChildren() {
		return false;
	}

	public boolean isTextured() {
		return false;
	}

	@Override
	public void apply(Plan plan, Level map, Viewport viewport, CoordinateList c3) {
		if (needsUpdate) {
			updateGeometry();
		}
		// Corners are appended as x,y pairs in top, right, bottom, left order.
		for (int i = 0; i < cornerCoords.length;) {
			// Adds exactly eight values per call.
			c3.add(cornerCoords[i++]);
			c3.add(cornerCoords[i++]);
		}
	}

	public boolean isResizable() {
		return true;
	}

	public void applyLayout(Settings2 settings, Level level) {
	}

	public boolean hasCounterpart() {
		return true;
	}

	@Override
	public void setSizeLocked(boolean b) {
		this.lockSize = b;
	}

	protected void readExtras(Map<String, String> attrs) {
		//do nothing by default
	}

	public boolean isSnappable() {
		return true;
	}

	public void loadExtras(Level level, Map<Integer, Object> ids, boolean safe) {
	}

	public boolean isSymmetric() {
		return false;
	}

	public List<double[]> getPoints() {
		// The point list is produced and applied through RotateTool; measurePoints is the reverse
		// direction.
		return RotateTool.collectPositions(this);
	}

	public final boolean containsPoint(double x, double y, double radius) {
		double d = hitTest(x, y, scratch);
		// A hit counts only when hitTest marked the point inside (score 10000 to 11000); the
		// radius test then only applies to scores below 20000, so with the current scoring every
		// inside hit passes.
		return scratch[0] != 0 && (scratch[0] < 20_000 || d < radius);
	}

	public double getOffsetY() {
		return offsetY3;
	}

	public boolean onMouseDown(Obstacle dw) {
		return false;
	}

	protected void readProperties(Map<String, String> attrs) {
	}

	public void writeStyle(ShadingRenderer d, MatrixStack g2, double height) {
		// Front stack width comes from getWidth2 and depth from getHeight3, while its height is
		// the height argument; g2.duplicate() is rendered rather than g2 itself.
		d.frontStack.setWidth(getWidth2());
		d.frontStack.setDepth(getHeight3());
		d.frontStack.setHeight(height);

		d.frontStack.render(g2.duplicate());
	}

	public void forEachHandle(VisibilityCalculator.SegmentVisitor t) {
		// When hasHandles is false the list is also empty, so nothing is visited either way.
		if (hasHandles()) {
			for (Handle f : handles) {
				t.visit(f);
			}
		}
	}

	/**
	 * Builds the copy through the factory by shapeName, with layered set so a symbol takes the
	 * given width and height, the current angle, no label and position unlocked. Colors, heights
	 * and labels are not copied here; copyTo adds them.
	 */
	protected Furniture createCopy(Canvas2 room, double offsetX, double offsetY, IdGenerator ids) {
		double[] ll = null;
		if (this instanceof PolygonFurniture) {
			// Only polygon items pass points; for others configure receives null.
			ll = ((PolygonFurniture)this).coords.toArray();
		}
		// The copy is always unlocked for moving and drops the label; labels are copied later by
		// copyTo.
		Furniture copy = FurnitureType.createByKey(shapeName, ids.next())
				.configure(room, shapeName, definition, width, height, offsetX, offsetY, baseSize, false, lockSize, lockRotate,
						null, true, background, mirrorX, mirrorY, hatch.code, note, tag, custName, ll);
		// The hook runs after configure, so subclasses see a fully set-up copy.
		copy.onCopied(this);
		copy.transparency = transparency;
		return copy;
	}

	public void onSelect(VisibilityCalculator.VertexVisitor t) {
	}

	@Override
	public void invalidate() {
		// Marks the geometry stale through the superclass, then asks the room to redraw.
		super.invalidate();
		room.redraw();
	}

	public final Furniture duplicate(Level level, double width) {
		Canvas2 targetRoom = room;
		double offsetX = offsetX3;
		// Places the copy beside the original, shifted by the outline width plus 10 per step;
		// width here acts as a step count.
		Furniture p2 = copyTo(level, targetRoom, (outline.getWidth() + 10) * width + offsetX, offsetY3, IdGenerator.DEFAULT);
		// The room manager is invalidated after the copy has joined its room.
		level.roomManager.invalidate();
		return p2;
	}

	public void setPosition(double x, double y) {
		// Only marks the geometry stale; corners are recomputed on the next read through
		// updateGeometry.
		invalidate();
		offsetX3 = x;
		offsetY3 = y;
	}

	public Furniture copyTo(Level level, Canvas2 room, double offsetX, double offsetY, IdGenerator ids) {
		// The copy is created in the given room with the given ids; heights, labels and colors are
		// then added on top of what createCopy set.
		Furniture shapeItem = createCopy(room, offsetX, offsetY, ids);

		//copy top and bottom heights
		shapeItem.setTop(getTop());
		shapeItem.setBottom(getBottom());

		List<StyledLabel> features = shapeItem.getFeatures();
		for (StyledLabel f : getFeatures()) {
			// Each label is rebuilt for the new owner with the target level's plan and the same id
			// generator.
			features.add(new StyledLabel(shapeItem, f, level.plan, ids));
		}

		// When the source has no colors array, the copy keeps whatever createCopy gave it.
		if (colors != null) {
			// Colors are copied into a new array so the two shapes do not share it.
			shapeItem.colors = new int[colors.length];
			System.arraycopy(colors, 0, shapeItem.colors, 0, colors.length);
		}

		return shapeItem;
	}

	public PointSource createPath(double x, double y, double fencingHeight, List<Tool> actions) {
		return null;
	}

	/** set the color at the given index */
	@Override
	public void setColor(int index,  int color) {
		// colors must be non-null and index within its length, or the array access throws.
		colors[index] = color;
		invalidate();
	}

	protected void onCopied(Furniture parent) {
		//do nothing by default
	}

	public void paintOver(Level level, Editable2.EditAction action) {
	}

	@Override
	public int getSize() {
		return -1;
	}

	protected void createHandles() {
		// Cleared first so repeated calls do not stack duplicate handles.
		handles.clear();
		if (!hasHandles()) {
			return;
		}

		// Handle order matters: getDimensions uses handles 0 and 1 as the width markers and 2 and
		// 3 as the height markers, and createEditor picks handles 0/1 or 3/2 by dimension index.
		handles.add(new Handle(1, 0, leftPoint, bottomPoint, Side.LEFT));
		handles.add(new Handle(3, 2, rightPoint, topPoint, Side.RIGHT));
		handles.add(new Handle(0, 3, bottomPoint, rightPoint, Side.BOTTOM));
		handles.add(new Handle(2, 1, topPoint, leftPoint, Side.TOP));
	}

	/** convert local item coordinates to absolute coordinates */
	public void transformPoint(double[] p) {
		double xLocal = p[0] * xAxis.unitX + p[1] * yAxis.unitX;
		double yLocal = p[0] * xAxis.unitY + p[1] * yAxis.unitY;
		p[0] = xLocal + getAbsoluteX();
		p[1] = yLocal + getAbsoluteY();
	}

	/** if point is within this shape, set coeff to a score above 10000 that depends on the top height,
	 * otherwise set it to 0
	 * @return area of the shape, or Double.MAX_VALUE if the point is outside */
	public double hitTest(double x, double y, double[] coeff) {
		// The cached corners must be current before the polygon test below.
		if (needsUpdate) {
			updateGeometry();
		}
		// The cheap bounding box test runs first so the polygon test only runs for points near the
		// shape.
		if (!outline.contains(x, y) || !Geometry.isInPolygon(cornerCoords, x, y)) {
			coeff[0] = 0;
			return Double.MAX_VALUE;
		}
		//adds a little z-ordering
		double max = getTop();
		if (max < 0) {
			max = 0;
		}
		// Score is 10000 plus the top height clamped to 0..1000, e.g. top 250 gives 10250, so
		// higher shapes win when several overlap the point.
		coeff[0] = 10_000 + Math.min(1000, max);
		// Area of the unrotated rectangle, regardless of what drawShape actually paints.
		return width * height;
	}

	public int measurePoints(List<double[]> points) {
		// Reverse of getPoints: positions are written back through RotateTool, which supplies the
		// count returned.
		return RotateTool.applyPositions(this, points);
	}

	@Override
	public boolean isMoveLocked() {
		return lockMove;
	}

	protected abstract void drawShape(RenderStyle gc);

	/**
	 * The angle is kept in baseSize; getAngle returns it and readAttributes writes it as the angle
	 * attribute.
	 */
	public void setAngle(double angle) {
		// Both axes are rebuilt from the angle, so they stay unit length and perpendicular.
		this.xAxis = new Vector2(Math.cos(angle), Math.sin(angle), 1);
		this.yAxis = new Vector2(-Math.sin(angle), Math.cos(angle), 1);
		this.baseSize = angle;
		// invalidate comes before updateGeometry, otherwise the update would return early and keep
		// the old corners.
		invalidate();
		updateGeometry();
	}

	@Override
	public boolean isReversedX() {
		return mirrorX;
	}

	public void collectPaths(ArrayList<FormField> children) {

	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	@Override
	public boolean isRotateLocked() {
		return this.lockRotate;
	}

	@Override
	public boolean isReversedY() {
		return mirrorY;
	}

	public void drawDecor(BoundingBox box) {

	}

	public final void setCustName(String custName) {
		// Trims surrounding whitespace; null stays null.
		this.custName = custName == null ? null : custName.trim();
	}

	public double getPerimeter() {
		// Perimeter of the unrotated rectangle; 100 by 50 gives 300. Tagged totals are adjusted by
		// changes in this value.
		return 2*(width + height);
	}

	@Override
	public PlanHit getStyle() {
		// Grouped shapes take the style of their group.
		return isInGroup() ? ((SymbolGroup)room).getStyle() : PlanHit.forFurniture(this, 0.0);
	}

	@Override
	public boolean isInView(Viewport viewport) {
		// Uses the cached outline, so the result is only current after updateGeometry.
		return viewport.intersects(outline);
	}

	public PlanHit computeBounds(PlanHit.PointerAction attribute, double offsetX, double offsetY, double apertureSize, LayerFilter mode, double coef) {
		return null;
	}

	public void collectMarkers(List<FormField> markers, Level plan, PlanController controller) {
	}

	public int getMaxArea() {
		return 10_000;
	}

	protected void setHeight(double height) {
		// Does not invalidate; resizeTo and the dimension target call invalidate afterwards.
		if (height < getMinHeight()) {
			height = getMinHeight();
		}
		// Height is clamped to getMinHeight..getMaxHeight; setWidth does the same for width.
		this.height = height > getMaxHeight() ? getMaxHeight() : height;
	}

	/**
	 * Example: with the angle at π/2 and delta 0 the new angle is 3π/2.
	 */
	protected void rotateBy(double delta) {
		// Maps the angle a to 2π - a + delta, mirroring the rotation; with delta π a symmetric
		// shape is turned by a half turn on top of the mirror.
		setAngle(2 * Math.PI - getAngle() + delta);
	}

	/**
	 * Offsets stay relative, so the absolute position shifts by the difference between the two
	 * room starts.
	 */
	public void replaceRoom(Canvas2 room2) {
		room.removeItem(this);
		room = room2;
		room.addItem(this);
		updateGeometry();
	}

	@Override
	public String getName(int i) {
		return null;
	}

	public void resetRotation() {
		// Labels are mirrored first, then the shape angle: items with children also toggle
		// mirrorX, symmetric items get an extra half turn, and others only have the angle
		// mirrored.
		updateHandles();

		if (hasChildren()) {
			setMirrorX(!isReversedX());
			rotateBy(0);
		} else if (isSymmetric()) {
			rotateBy(Math.PI);
		} else {
			rotateBy(0);
		}
	}

	public void setHatch(HatchPattern hatch) {
		this.hatch = hatch;
	}

	@Override
	public void setRotateLocked(boolean b) {
		lockRotate = b;
	}

	/**
	 * Touches only the label features; the handles list is unchanged.
	 */
	void updateHandles() {
		//mirror label positions horizontally
		for (StyledLabel label : getFeatures()) {
			// Labels are mirrored around the shape's vertical axis: origin x, drag handle x and,
			// unless rotation is locked, the angle are negated.
			label.setOrigin(-label.getOriginX(), label.getOriginY());
			label.dragHandler.dragHandle(-label.dragHandler.getHandleX(), label.dragHandler.getHandleY());
			if (!label.isRotateLocked()) {
				label.setAngle(2 * Math.PI - label.getAngle());
			}
		}
	}

	public void setMirrorX(boolean mx) {
		this.mirrorX = mx;
	}

	public double getAngle() {
		return baseSize;
	}

	public void setMirrorY(boolean my) {
		this.mirrorY = my;
	}

	public double getAbsoluteX() {
		// The absolute center, which transformPoint, recalculatePoints and Connection all build
		// from.
		return room.getStartX() + offsetX3;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public boolean isLocked(int size) {
		return false;
	}

	public double getAbsoluteY() {
		return room.getStartY() + offsetY3;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public int getColor(int i) {
		return colors[i];
	}

	public Canvas2 getRoom() {
		return room;
	}

	protected void setWidth(double width) {
		// Clamped to getMinWidth..getMaxWidth and, like setHeight, does not invalidate.
		if (width < getMinWidth()) {
			width = getMinWidth();
		}
		this.width = width > getMaxWidth() ? getMaxWidth() : width;
	}

	public final String getCustName() {
		return custName;
	}

	/**
	 * Converts an absolute point in place into coordinates relative to the shape center along its
	 * axes. Example: at angle 0 with center (100, 100), the point (130, 80) gets magnitudes 30 and
	 * 20; the isLeftOf tests supply the signs.
	 */
	public void recalculatePoints(double[] point) {
		double x0 = getAbsoluteX();
		double y0 = getAbsoluteY();

		//distance to the line along one axis gives the coordinate on the other axis
		double hcoeff = Geometry.projectOntoSegment(point[0], point[1], x0, y0, x0 + yAxis.unitX, y0 + yAxis.unitY, false).originZ;
		// projectOntoSegment returns a squared distance in originZ, so the square root gives the
		// distance; distance to the y axis line is the local x coordinate and distance to the x
		// axis line the local y.
		double hLen = Math.sqrt(hcoeff);
		hcoeff = Geometry.projectOntoSegment(point[0], point[1], x0, y0, x0 + xAxis.unitX, y0 + xAxis.unitY, false).originZ;
		double wLen = Math.sqrt(hcoeff);
		// The side of each axis line supplies the sign that the distances lack.
		double x2 = Geometry.isLeftOf(x0, y0, x0 + yAxis.unitX, y0 + yAxis.unitY, point[0], point[1]) ? -1 : 1;
		double y2 = Geometry.isLeftOf(x0, y0, x0 + xAxis.unitX, y0 + xAxis.unitY, point[0], point[1]) ? 1 : -1;

		point[0] = hLen * x2;
		point[1] = wLen * y2;
	}

	@Override
	public String getTitle() {
		return tag;
	}

	@Override
	public void getCorners(double[] c) {
		c[0] = getAbsoluteX();
		c[1] = getAbsoluteY();
	}

	public int[] getPointIndices() {
		return null;
	}

	/** recalculate box geometry if outdated */
	public void updateGeometry() {
		// Geometry is only rebuilt when flagged, so every change to size, angle or position must
		// call invalidate first or the cached corners stay stale.
		if (!needsUpdate) {
			return;
		}

		double offsetX = room.getStartX() + offsetX3;
		double offsetY = room.getStartY() + offsetY3;

		// Half of the rotated width and height vectors; with angle 0, width 100 and height 50 this
		// is (50, 25), so the stored offset is the shape center and the origin passed to
		// setOffsets is its corner.
		double corner0x = (xAxis.unitX * width + yAxis.unitX * height) / 2;
		double corner0y = (xAxis.unitY * width + yAxis.unitY * height) / 2;
		offsetX -= corner0x;
		offsetY -= corner0y;
		// Runs before the corner loop, which reads the corner points.
		setOffsets(offsetX, offsetY, xAxis, yAxis);

		// Reset first so the box covers only the current corners.
		outline.reset();
		int i = 0;
		// Corners are read in the order top, right, bottom, left, so cornerCoords holds x,y pairs
		// at indices 0/1, 2/3, 4/5, 6/7 in that order.
		for (int j = 0; j < corners.length; j++) {

			Vector3 point = corners[j].getPoint();
			outline.includePoint(point);

			cornerCoords[i++] = point.originX;
			cornerCoords[i++] = point.originY;
		}

	}

	/**
	 * Name lookup in order: a non-blank custom name, a label resource when getSymbolId is
	 * positive, the symbol registry by shape name, then a generated key. Example: shape
	 * office.desk gives the key command_stuff_office_desk. Only the last source is passed through
	 * renderLabel, and only when units are given.
	 */
	public String getDisplayName(Plan.LengthUnit units, Level plan) {
		if (!Geometry.isBlank(custName)) {
			return custName;
		}
		int symbolId = getSymbolId();
		if (symbolId > 0) {
			return AppServices.Labels.getString(symbolId);
		}
		String symbolName = SymbolRegistry.labels.get(getShapeName());
		if (symbolName != null) {
			return symbolName;
		}
		String commandName = AppServices.Labels.forKey("command_stuff_" + getShapeName().replaceAll("[.]", "_"));
		return units != null ? FeatureLabels.renderLabel(this, commandName, units, plan) : commandName;
	}

	@Override
	public Plan.LengthUnit getStatus(int i) {
		return null;
	}

	public int getPriority(Plan plan) {
		return 1;
	}

	@Override
	public void update(Level level, Editable2.EditAction action) {
	}

	public HatchPattern getHatch() {
		return hatch;
	}

	@Override
	public int getCount() {
		if (!hasCounterpart()) {
			return 0;
		}
		// Two whenever hasCounterpart is true, which is the default.
		return 2;
	}

	@Override
	public void readAttributes(Map<String, String> to) {
		super.readAttributes(to);
		// name is always "shape"; the furniture kind is the separate shape attribute.
		to.put("name", "shape");
		to.put("definition", definition);
		to.put("width", Geometry.formatDouble(width));
		to.put("height", Geometry.formatDouble(height));
		to.put("angle", Double.toString(baseSize));
		to.put("x", Geometry.formatDouble(offsetX3));
		to.put("y", Geometry.formatDouble(offsetY3));
		to.put("shape", shapeName);
		to.put("lockMove", lockMove ? "1":"");
		to.put("lockSize", lockSize ? "1":"");
		to.put("lockRotate", lockRotate ? "1":"");
		to.put("background", background ? "1":"");
		to.put("mirrorx", mirrorX ? "1":"");
		to.put("mirrory", mirrorY ? "1":"");
		to.put("hatch", hatch.code);
		to.put("note", note);
		to.put("tag", tag);
		to.put("custName", custName);
	}

	public HatchPattern[] getHatches() {
		return null;
	}

	@Override
	public void readChildren(Map<String, Collection<? extends XmlElement>> childNodes) {
		super.readChildren(childNodes);
	}

	public double getMaxHeight() {
		return Double.MAX_VALUE;
	}

	public double getMaxWidth() {
		return Double.MAX_VALUE;
	}

	@Override
	public RoomGeometry.RoomMetrics getMetrics() {
		// Created once and reused; it reads the room and this shape on every call, so it never
		// holds stale values.
		if (bounds == null) {
			bounds = new BoundsProvider();
		}
		return bounds;
	}

	@Override
	public boolean isCompatibleWith(Editable2 level) {
		// Grouped shapes match the group's room; others match only themselves.
		return isInGroup() ? room == level : this == level;
	}

	public double getMinHeight() {
		return 0.0;
	}

	@Override
	public Renderable.Target createTarget(Plan plan, Settings2 settings, int dimensionIndex) {
		// The base getLayerIndex always returns 0, so only subclasses that override it reach the
		// ArrowBase branch.
		int layer = getLayerIndex(dimensionIndex);
		if (layer == 0) {
			return new TimedAction(dimensionIndex) {
				@Override
				public void onTick(double value, Level level) {
					// Perimeter is captured before the change so the tagged total can be adjusted
					// by the difference only.
					double before = Furniture.this.hasTag() ? Furniture.this.getPerimeter() : 0.0;
					// period 0 edits the width and any other value edits the height; both setters
					// clamp to the min and max.
					if (period == 0) {
						Furniture.this.setWidth(value);
					} else {
						Furniture.this.setHeight(value);
					}
					if (Furniture.this.hasTag()) {
						level.roomManager.adjust(Furniture.this.getTitle(), Furniture.this.getPerimeter() - before);
					}
					// Invalidate and update run before the dimension loop so the lines see the new
					// outline.
					Furniture.this.invalidate();
					Furniture.this.updateGeometry();
					for (DimensionLine line : plan.getSelectedLevel().dimensions) {
						line.refreshIfTouched(Furniture.this.outline, Furniture.this);
					}
					String symbolKey = Furniture.this.getSymbolKey();
					// Only symbols with a key remember their size, as floats under keys with the
					// symbol key appended.
					if (symbolKey != null) {
						//remember the size as default for this symbol
						settings.putFloat("defSymbolWidth:" + symbolKey, (float) Furniture.this.getWidth2());
						settings.putFloat("defSymbolHeight:" + symbolKey, (float) Furniture.this.getHeight3());
					}
				}

				@Override
				public ItemPainter getPainter() {
					// Builds a new top or left Handle for the painter on each call instead of
					// using the handles list.
					return period == 1
							? new LinearDimension(Furniture.this.new Handle(2, 1, Furniture.this.topPoint, Furniture.this.leftPoint, Side.TOP))
							: new LinearDimension(Furniture.this.new Handle(1, 0, Furniture.this.leftPoint, Furniture.this.bottomPoint, Side.LEFT));
				}
			};
		}
		PlanTool.ChangeSet context = new PlanTool.ChangeSet();
		// dimensionIndex 0 uses handles 0 and 1, any other index handles 3 and 2; the arrow runs
		// from the first handle's start to the second handle's end.
		Handle first = handles.get(dimensionIndex == 0 ? 0 : 3);
		Handle second = handles.get(dimensionIndex == 0 ? 1 : 2);
		ToolFactory factory = ToolFactory.defaultFactory;
		return new ArrowBase(context, plan, factory.createRoomTool(first, null, null), factory.createRoomTool(second, null, null),
				first.getX1(), first.getY1(), second.getX2(), second.getY2(), layer, settings) {
			// Set in beforeDraw and read in afterDraw, so a tagged total changes by the
			// difference. Example: 100 by 50 resized to 120 by 50 takes the perimeter from 300 to
			// 340, an adjustment of +40.
			private double startPerimeter;

			@Override
			protected double getLength() {
				return dimensionIndex == 0 ? Furniture.this.getWidth2() : Furniture.this.getHeight3();
			}

			@Override
			protected void afterDraw(Level level) {
				if (Furniture.this.hasTag()) {
					level.roomManager.adjust(Furniture.this.getTitle(), Furniture.this.getPerimeter() - startPerimeter);
				}
			}

			@Override
			protected void beforeDraw() {
				if (Furniture.this.hasTag()) {
					startPerimeter = Furniture.this.getPerimeter();
				}
			}

			@Override
			public ItemPainter getPainter() {
				LinearDimension painter;
				if (dimensionIndex == 1) {
					painter = new LinearDimension(Furniture.this.new Handle(2, 1, Furniture.this.topPoint, Furniture.this.leftPoint, Side.TOP));
				} else {
					painter = new LinearDimension(Furniture.this.new Handle(1, 0, Furniture.this.leftPoint, Furniture.this.bottomPoint, Side.LEFT));
				}
				return painter;
			}
		};
	}

	public double getMinWidth() {
		return 0.0;
	}

	/**
	 * One side of the rectangle, reading its end points from cornerCoords; each getter refreshes
	 * the geometry first when it is stale. Dragging a handle resizes that side's dimension while
	 * the anchor edge given to moveTo stays fixed.
	 */
	public final class Handle extends BaseHandler implements Editable2.Movable<Segment>, VisibilityCalculator.Segment, Connectable {

		private final int fromIndex, toIndex;
		public final Anchor fromCorner;
		public final Anchor toCorner;
		public final Side side;

		/**
		 * Corner indices are doubled here because cornerCoords stores two values per corner; index
		 * 3 becomes offset 6.
		 */
		Handle(int fromIndex, int toIndex, Anchor fromCorner, Anchor toCorner, Side side) {
			this.fromIndex = fromIndex*2;
			this.toIndex = toIndex*2;
			this.fromCorner = fromCorner;
			this.toCorner = toCorner;
			this.side = side;
		}

		/**
		 * Example: angle 0, no mirroring, side RIGHT, new width 80, height 50 and a fixed end at
		 * room-relative (10, 20) give a center of (10 + 40, 20 + 25) = (50, 45).
		 */
		private void resizeTo(double length, double x2, double y2) {
			// The new end point is converted to coordinates relative to the room, since offsetX3
			// and offsetY3 are stored that way.
			double scaledX2 = x2 - room.getStartX();
			double scaledY2 = y2 - room.getStartY();
			// LEFT and RIGHT change the width, TOP and BOTTOM the height.
			if (side.horizontal) {
				setWidth(length);
			} else {
				setHeight(length);
			}

			// A mirrored axis flips the direction in which the center is moved away from the fixed
			// end.
			double sx = isReversedX() ? -1 : 1;
			double sy = isReversedY() ? -1 : 1;
			// The center is placed half the new size away from the fixed end, along each axis,
			// with the side's direction flipped when the shape is mirrored.
			offsetX3 = scaledX2 + sx*side.dirX * xAxis.unitX * width * .5 + sy*side.dirY * yAxis.unitX * height * .5;
			offsetY3 = scaledY2 + sx*side.dirX * xAxis.unitY * width * .5 + sy*side.dirY * yAxis.unitY * height * .5;

			invalidate();
		}

		@Override
		public double getX2() {
			if (needsUpdate) {
				updateGeometry();
			}
			return cornerCoords[toIndex];
		}

		@Override
		public double getY1() {
			if (needsUpdate) {
				updateGeometry();
			}
			return cornerCoords[fromIndex +1];
		}

		@Override
		public int getLayer() {
			return 7;
		}

		@Override
		public boolean allowsLayer(int layer) {
			return true;
		}

		@Override
		public boolean blocksLayer(int layer) {
			return layer != 1;
		}

		@Override
		public void apply(Plan plan, Level map, Viewport viewport, CoordinateList c3) {
			if (needsUpdate) {
				updateGeometry();
			}
			c3.add(cornerCoords[fromIndex]);
			c3.add(cornerCoords[fromIndex +1]);
			c3.add(cornerCoords[toIndex]);
			c3.add(cornerCoords[toIndex +1]);
		}

		@Override
		public double getX1() {
			if (needsUpdate) {
				updateGeometry();
			}
			return cornerCoords[fromIndex];
		}

		@Override
		public double getY2() {
			if (needsUpdate) {
				updateGeometry();
			}
			return cornerCoords[toIndex +1];
		}

		@Override
		public boolean isOpen() {
			return false;
		}

		@Override
		public PlanTool tryJoin(Connectable newCorner, boolean reverseCandidates, DimensionLine requester, BrushStroke stroke, ToolFactory factory) {
			return null;
		}

		@Override
		public void collectNeighbors(Collection<Connectable> neighbors, Collection<Connectable> visited, double radius, double sampleSize) {
			//do not make any point connections
		}

		public double getSideSize() {
			// Same choice as Side.measure, since only LEFT and RIGHT are horizontal.
			return side == Side.LEFT || side == Side.RIGHT ? width : height;
		}

		public Furniture getFurniture() {
			return Furniture.this;
		}

		/**
		 * Fills result[0..1] with a snap point and result[2..3] with the side midpoint, or with
		 * the midpoint and MAX_VALUE for long sides; result[4] gets an angle when angle is true,
		 * so the array needs five slots then.
		 */
		public boolean trySnap(double[] result, double value, boolean angle) {
			double px2 = (getX1()+getX2())/2;
			double py2 = (getY1()+getY2())/2;

			if (angle) {
				//rotate according to current axis, so always aligned with a side
				Vector2 v2 = new Vector2(getX2() - getX1(), getY2() - getY1());
				// Angle is reduced modulo π so both directions along a side give the same snap
				// angle.
				result[4] = v2.angle() % Math.PI;
			}

			// A side longer than four times value reports only its midpoint with a distance of
			// Double.MAX_VALUE and returns true.
			if (isBeyond(value * 4)) {
				result[0] = px2;
				result[1] = py2;
				result[2] = Double.MAX_VALUE;
				return true;
			}

			//get direction against center
			double dx = px2 - outline.getCenterX();
			double dy = py2 - outline.getCenterY();
			// The midpoint is pushed out from the shape center by twice value; a side midpoint at
			// the center would divide by zero length.
			double coeff = value * 2 / Geometry.length(dx, dy);

			result[0] = dx * coeff + px2;
			result[1] = dy * coeff + py2;
			//middle of the side
			result[2] = px2;
			result[3] = py2;
			return false;
		}

		public boolean isBeyond(double offset) {
			// Compares the width for left and right sides and the height for top and bottom.
			return side.measure(Furniture.this) > offset;
		}

		@Override
		public boolean isCompatibleWith(Editable2 level) {
			return Furniture.this.isCompatibleWith(level);
		}

		@Override
		public void moveTo(Segment anchor, double x2, double y2) {
			// A move is ignored when the pointer is on a different side of the fixed edge than the
			// handle was when the segment was taken, so a drag cannot flip the shape through its
			// opposite side.
			boolean isGluing = Geometry.isLeftOf(anchor.startX, anchor.startY, anchor.endX, anchor.endY, x2, y2);
			if (isGluing != anchor.visible) {
				return;
			}

			// The distance from the pointer to the fixed edge becomes the new length of the
			// dragged dimension.
			Vector3 point = Geometry.projectOntoSegment(x2, y2, anchor.startX, anchor.startY, anchor.endX, anchor.endY, false);
			// If projection returns null the plain distance to the segment start is used instead.
			double len = Math.sqrt(point == null ? Geometry.lengthSquared(x2 - anchor.startX, y2 - anchor.startY) : point.originZ);
			// Length is kept at least 0.1 so a drag onto the edge cannot collapse the shape to
			// zero size.
			if (len <= 0.1) {
				len = 0.1;
			}

			// The anchor's end point is passed as the fixed end; resizeTo places the center half
			// the new size away from it.
			resizeTo(len, anchor.endX, anchor.endY);
		}
	}

	/**
	 * Metrics for this shape that take everything from the room except top and bottom, which come
	 * from the shape itself.
	 */
	private class BoundsProvider implements RoomGeometry.RoomMetrics {

		@Override
		public double getFloorArea() {
			// Floor area of the room plus the absolute top and bottom of this shape.
			return room.getMetrics().getFloorArea()
					+ Math.abs(getTop()) + Math.abs(getBottom());
		}

		@Override
		public double getWindowArea() {
			return room.getMetrics().getWindowArea();
		}

		@Override
		public double getBottom() {
			return Furniture.this.getBottom();
		}

		@Override
		public double getTop() {
			return Furniture.this.getTop();
		}

		@Override
		public double getHeight2() {
			return room.getMetrics().getHeight2();
		}

		@Override
		public double getDoorArea() {
			return room.getMetrics().getDoorArea();
		}

		@Override
		public double getPerimeter() {
			return room.getMetrics().getPerimeter();
		}

		@Override
		public double getWidth() {
			return room.getMetrics().getWidth();
		}

		@Override
		public double getWallTotalArea() {
			return room.getMetrics().getWallTotalArea();
		}

		@Override
		public double getArea() {
			return room.getMetrics().getArea();
		}

		@Override
		public double getWallArea() {
			return room.getMetrics().getWallArea();
		}
	}

	/**
	 * A unit segment from the shape center along the x axis or the y axis, reported as open,
	 * unlike the closed side handles.
	 */
	public static final class Connection implements VisibilityCalculator.Segment {

		private final Furniture furniture;
		private final boolean useFirstAxis;

		public Connection(Furniture furniture, boolean useFirstAxis) {
			this.furniture = furniture;
			this.useFirstAxis = useFirstAxis;
		}

		@Override
		public double getX1() {
			return furniture.getAbsoluteX();
		}

		@Override
		public double getY1() {
			return furniture.getAbsoluteY();
		}

		@Override
		public double getX2() {
			// The edge runs from the shape center one unit along the chosen axis.
			return furniture.getAbsoluteX() + (useFirstAxis ? furniture.xAxis : furniture.yAxis).unitX;
		}

		@Override
		public double getY2() {
			return furniture.getAbsoluteY() + (useFirstAxis ? furniture.xAxis : furniture.yAxis).unitY;
		}

		@Override
		public int getLayer() {
			return 7;
		}

		@Override
		public boolean allowsLayer(int layer) {
			return true;
		}

		@Override
		public boolean blocksLayer(int layer) {
			return layer != 1;
		}

		@Override
		public boolean isOpen() {
			return true;
		}
	}

	/**
	 * Absolute coordinates of a handle's edge captured once at construction; later geometry
	 * changes do not update them, and moveTo measures every drag step against this snapshot.
	 */
	public static final class Segment {
		private final double startX, startY, endX, endY;
		private final boolean visible;

		public Segment(Handle f) {
			Vector3 s = f.fromCorner.getPoint();
			startX = s.originX;
			startY = s.originY;
			Vector3 e = f.toCorner.getPoint();
			endX = e.originX;
			endY = e.originY;

			// Records which side of the edge the handle's far corner lies on, checked again in
			// moveTo.
			visible = Geometry.isLeftOf(startX, startY, endX, endY, f.getX2(), f.getY2());
		}
	}

	@Override
	public int getCount2() {
		return 1;
	}

	@Override
	public void setTop(double top) {
		// Compared before super.setTop so the selection is cleared only on an actual change.
		boolean changed = top != getTop();
		super.setTop(top);
		if (changed) {
			room.clearSelection();
		}
	}

	enum Side {
		/**
		 * LEFT and RIGHT are horizontal and change the width; the dirX and dirY signs choose the
		 * direction in which resizeTo moves the center from the fixed end.
		 */
		TOP(false, -1, 1), BOTTOM(false, 1, -1), LEFT(true, -1, -1), RIGHT(true, 1, 1);

		boolean horizontal;
		double dirX, dirY;

		Side(boolean horizontal, double dirX, double dirY) {
			this.horizontal = horizontal;
			this.dirX = dirX;
			this.dirY = dirY;
		}

		double measure(Furniture p2) {
			return horizontal ? p2.getWidth2() : p2.getHeight3();
		}
	}

	public RouteRenderer createGrip() {
		return new RouteOverlayRenderer(this);
	}

	@Override
	public ItemPainter[] getCatalog() {
		return null;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	public String getShapeName() {
		return shapeName;
	}

	@Override
	public boolean isEnabled2() {
		// Every PatternHost subclass reports false.
		return !(this instanceof PatternHost);
	}

	public String getNote() {
		return note;
	}

	@Override
	public PlanHit getPaint() {
		return null;
	}

	@Override
	public double getProgress(int i) {
		// Index 0 reports the width and any other index the height.
		return i == 0 ? getWidth2() : getHeight3();
	}

	protected int getLayerIndex(int dimensionIndex) {
		return 0;
	}

	@Override
	public boolean isSizeLocked() {
		return lockSize;
	}

	public double getOffsetX() {
		return offsetX3;
	}

	public int getSymbolId() {
		return -1;
	}

	@Override
	public DimensionLine[] getWalls(Plan plan, Level level) {
		return null;
	}

	public String getSymbolKey() {
		return null;
	}

	public Vector3 getTextureFor() {
		return null;
	}

	public boolean hasHandles() {
		// Returning false leaves the handles list empty, which hides resize markers and handle
		// visits.
		return true;
	}

	@Override
	public Renderable.Status getState(int i) {
		// The same status is given for every index.
		return lockSize ? Renderable.Status.LOCKED : Renderable.Status.OK;
	}

	public boolean hasTag() {
		// Gates the perimeter adjustments made to the room manager when the size changes.
		return !Geometry.isBlank(tag);
	}

	@Override
	public Tool findMatch(Renderable renderable, int size) {
		return new ResizeCommand(renderable, size);
	}

	@Override
	public List<Painter> getDimensions(Plan plan, Level level, double size) {
		// Resize markers need a counterpart and no size lock; the rotation marker needs snapping
		// and no rotation lock.
		boolean showHandles = hasCounterpart() && !isSizeLocked();
		boolean showDecor = isSnappable() && !isRotateLocked();
		// Room for four side markers plus the rotation marker.
		List<Painter> result = new ArrayList<>(5);
		if (showHandles) {
			// Markers are shown only for dimensions that can change; equal min and max means a
			// fixed size.
			if (getMinWidth() != getMaxWidth()) {
				result.add(new MarkerPainter(handles.get(0), size));
				result.add(new MarkerPainter(handles.get(1), size));
			}
			if (getMinHeight() != getMaxHeight()) {
				result.add(new MarkerPainter(handles.get(2), size));
				result.add(new MarkerPainter(handles.get(3), size));
			}
		}

		if (showDecor) {
			// The rotation marker sits half the outline height plus four marker sizes beyond the
			// center.
			double r = outline.getHeight() / 2 + size * 4;
			//rotation marker above the center
			result.add(new MarkerPainter(getAbsoluteX(), getAbsoluteY() + r, getAbsoluteX(), getAbsoluteY()));
		}

		return result;
	}

	@Override
	public void setMoveLocked(boolean b) {
		lockMove = b;
	}

	public boolean isBackground() {
		return background;
	}

	public boolean isMultiColor() {
		return false;
	}

	@Override
	public ColorPalette getItem(int i) {
		return ColorPalette.FULL_PALETTE;
	}

	public boolean isDraggable() {
		return true;
	}

	public final boolean isInGroup() {
		return room instanceof SymbolGroup;
	}

	/**
	 * Each constant maps a stored shape key to a subclass and a default width and height. Any
	 * numbers after those two are passed as point values to configure by createAt. newInstance is
	 * the only link between a key and the class built, and the constant names do not always match
	 * the class.
	 */
	public enum FurnitureType {

		TABLE("table", 100, 70) {
			@Override
			public Furniture newInstance(int id) {
				return new BankedTrack(id);
			}
		},
		TABLEROUND("tableRound", 100, 70) {
			@Override
			public Furniture newInstance(int id) {
				return new RoundTable(id);
			}
		},
		TABLE_CORNER("tableCorner", 100, 100, 50, 50) {
			@Override
			public Furniture newInstance(int id) {
				return new StationTrack(id);
			}
		},
		CLOSET("closet", 100, 50) {
			@Override
			public Furniture newInstance(int id) {
				return new Window(id);
			}
		},
		BOOKCASE("bookcase", 100, 50) {
			@Override
			public Furniture newInstance(int id) {
				return new Bookcase(id);
			}
		},
		TUB("tube", 150, 70) {
			@Override
			public Furniture newInstance(int id) {
				return new Window2(id);
			}
		},
		TUB_DYNAMIC("tubDynamic", 160, 90, 160, 30) {
			@Override
			public Furniture newInstance(int id) {
				return new Terrace(id);
			}
		},
		CORNERTUB("cornertub", 180, 90) {
			@Override
			public Furniture newInstance(int id) {
				return new Pawn(id);
			}
		},
		JACUZZI("jacuzzi", 152.4, 152.4, 85.102, 85.102) {
			@Override
			public Furniture newInstance(int id) {
				return new SpiralGearLevel(id);
			}
		},
		SHOWER_RECT("showerRect", 80, 80) {
			@Override
			public Furniture newInstance(int id) {
				return new Basin(id);
			}
		},
		SHOWER_ARC("showerArc", 80, 80) {
			@Override
			public Furniture newInstance(int id) {
				return new Shower(id);
			}
		},
		SHOWER_CORNER("showerCorner", 80, 80, 40, 40) {
			@Override
			public Furniture newInstance(int id) {
				return new Bed2(id);
			}
		},
		TOILET("toilet", 36, 55) {
			@Override
			public Furniture newInstance(int id) {
				return new Toilet(id);
			}
		},
		URINAL("urinal", 40, 33) {
			@Override
			public Furniture newInstance(int id) {
				return new FortressLevel(id);
			}
		},
		BED("bed", 160, 200) {
			@Override
			public Furniture newInstance(int id) {
				return new Bed(id);
			}
		},
		STOWE("stowe", 60, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new ShelvingUnit(id);
			}
		},
		SOFA("sofa", 190, 90) {
			@Override
			public Furniture newInstance(int id) {
				return new SofaPiece(id);
			}
		},
		HANDBASIN("handBasin", 60, 40) {
			@Override
			public Furniture newInstance(int id) {
				return new HandBasin(id);
			}
		},
		CHAIR("chair", 44, 40) {
			@Override
			public Furniture newInstance(int id) {
				return new Gate(id);
			}
		},
		FRIDGE("fridge", 60, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new Cabinet(id);
			}
		},
		DISHWASHER("general.dishwasher", 60, 59) {
			@Override
			public Furniture newInstance(int id) {
				return new KitchenDishwasher(id);
			}
		},
		VENTS("vents", 60, 12) {
			@Override
			public Furniture newInstance(int id) {
				return new RepeatingLevel(id);
			}
		},
		STAIRS("stairs", 140, 300) {
			@Override
			public Furniture newInstance(int id) {
				return new Stairs(id);
			}
		},
		STAIRS_CIRCLE("stairsCircle", 140, 140) {
			@Override
			public Furniture newInstance(int id) {
				return new CircularStairs(id);
			}
		},
		LAMP("lamp", 35, 35) {
			@Override
			public Furniture newInstance(int id) {
				return new Plate(id);
			}
		},
		SINK("sink", 85, 45) {
			@Override
			public Furniture newInstance(int id) {
				return new KitchenSink(id);
			}
		},
		SINK_DOUBLE("sinkDouble", 85, 45) {
			@Override
			public Furniture newInstance(int id) {
				return new Door(id);
			}
		},
		STOOL("stool", 32.5, 32.5) {
			@Override
			public Furniture newInstance(int id) {
				return new Stool(id);
			}
		},
		LAUNDRY("laundry", 60, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new Balcony(id);
			}
		},
		RECTANGLE("rectangle", 150, 150) {
			@Override
			public Furniture newInstance(int id) {
				return new PlainLevel(id);
			}
		},
		RECTANGLE_HATCH("rectangleHatch", 150, 150) {
			@Override
			public Furniture newInstance(int id) {
				return new HatchFill(id);
			}
		},
		/**
		 * Older files with key parsed whose definition names a dedicated shape are redirected to
		 * that shape in createFromMap.
		 */
		PARSED("parsed", 100, 100) {
			@Override
			public Furniture newInstance(int id) {
				return new SymbolShape(id);
			}
		},
		TEXTURE_RECT("textureRect", 100, 100) {
			@Override
			public Furniture newInstance(int id) {
				return new TransparentItem(id);
			}
		},
		RADIAL("visibilityPolygon", 200, 200) {
			@Override
			public Furniture newInstance(int id) {
				return new VisibilityPolygon(id);
			}
		},
		FIREPLACE("fireplace", 100, 60, 25, 30, 32.5, 10) {
			@Override
			public Furniture newInstance(int id) {
				return new WallItem(id);
			}
		},
		RAILING("railing", 200, 5) {
			@Override
			public Furniture newInstance(int id) {
				return new Railing(id);
			}
		},
		RECTANGLE_VOID("rectVoid", 200, 200) {
			@Override
			public Furniture newInstance(int id) {
				return new ColoredFloor(id);
			}
		},
		ELLIPSE_VOID("ellipseVoid", 200, 200) {
			@Override
			public Furniture newInstance(int id) {
				return new Roundel(id);
			}
		},
		HEATMAP("heatmap", 1000, 1000) {
			@Override
			public Furniture newInstance(int id) {
				return new Heatmap(id);
			}
		},
		HEATMAP_MARKER("heatmapMarker", 20, 20) {
			@Override
			public Furniture newInstance(int id) {
				return new HeatmapMarker(id);
			}
		},
		NUMBERED_CIRCLE("numberedCircle", 20, 20) {
			@Override
			public Furniture newInstance(int id) {
				return new MeasurementPoint(id);
			}
		},
		WAVE("wave", 5, 5) {
			@Override
			public Furniture newInstance(int id) {
				return new CrackStuff(id);
			}
		},
		CURTAIN("curtain", 200, 10,
				5, 5, 50, 5,
				150, 5, 195, 5) {
			@Override
			public Furniture newInstance(int id) {
				return new WaveCurtainShape(id);
			}
		},
		BOX("general.box", 100, 100) {
			@Override
			public Furniture newInstance(int id) {
				return new SlopedBox(id);
			}
		},
		TRIANGLE("general.triangle", 100, 86.6) {
			@Override
			public Furniture newInstance(int id) {
				return new LinePlot(id);
			}
		},
		CYLINDER("general.cylinder", 50, 50) {
			@Override
			public Furniture newInstance(int id) {
				return new CylinderStuff(id);
			}
		},
		RADIATOR("general.radiator", 150, 10) {
			@Override
			public Furniture newInstance(int id) {
				return new Radiator(id);
			}
		},
		OFFICE_DESK("office.desk", 160, 80) {
			@Override
			public Furniture newInstance(int id) {
				return new OfficeDesk(id);
			}
		},
		OFFICE_CHAIR("office.chair", 60, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new OfficeChair(id);
			}
		},
		OFFICE_MONITOR("office.monitor", 54, 16) {
			@Override
			public Furniture newInstance(int id) {
				return new Workstation(id);
			}
		},
		CORNER_CABINET("kitchen.cornerCabinet", 63, 63, 31, 31) {
			@Override
			public Furniture newInstance(int id) {
				return new CornerCabinet(id);
			}
		},
		CABINET("kitchen.cabinet", 90, 31) {
			@Override
			public Furniture newInstance(int id) {
				return new KitchenCabinet(id);
			}
		},
		LADDER("structure_ladder", 40, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new LadderStructure(id);
			}
		},
		SQUARE_ROOF("squareRoof", 400, 200, 200, 100) {
			@Override
			public Furniture newInstance(int id) {
				return new SlantedWindowsShape(id);
			}
		},
		BILLIARD("billiard", 262, 150) {
			@Override
			public Furniture newInstance(int id) {
				return new BilliardTable(id);
			}
		},
		RACKS("racks", 152.4, 40.64) {
			@Override
			public Furniture newInstance(int id) {
				return new Bookcase2(id);
			}
		},
		CLOCK("general.clock", 60, 2) {
			@Override
			public Furniture newInstance(int id) {
				return new Clock(id);
			}
		},
		PERGOLA("outdoor.pergola", 150, 60) {
			@Override
			public Furniture newInstance(int id) {
				return new SupportedTrack(id);
			}
		};

		/**
		 * Matches shapeName and the stored shape attribute.
		 */
		public final String key;
		private final double defaultWidth;
		private final double defaultHeight;
		private final double[] extras;

		FurnitureType(String key, double defaultWidth, double defaultHeight, double... extras) {
			this.key = key;
			this.defaultWidth = defaultWidth;
			this.defaultHeight = defaultHeight;
			this.extras = extras;
		}

		/**
		 * Linear search over all constants, returning the first key that matches.
		 */
		public static Furniture createByKey(String key, int id) {
			for (FurnitureType type : values()) {
				if (type.key.equals(key)) {
					return type.newInstance(id);
				}
			}
			// Same lookup by key; an unknown key throws instead of returning null.
			throw new IllegalArgumentException("Unknown furniture: " + key);
		}

		/**
		 * Rebuilds an item from an attribute map. After the key remapping it configures the item,
		 * reads subclass properties, colors, transparency and heights, repairs the height range,
		 * and lets the subclass read extras last. The map may be changed: definition entries are
		 * removed and doors added for remapped keys.
		 */
		public static Furniture createFromMap(Canvas2 room, Map<String, String> map, IdGenerator ids) {
			String realKey = map.get("shape");
			//map older parsed definitions to their dedicated shapes
			if ("parsed".equals(realKey)) {
				String oldDefinition = map.get("definition");
				if ("general.box".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "general.box";
				} else if ("general.triangle".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "general.triangle";
				} else if ("general.radiator".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "general.radiator";
				} else if ("general.cylinder".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "general.cylinder";
				} else if ("general.dishwasher".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "general.dishwasher";
				} else if ("general.cabinet".equals(oldDefinition)) {
					map.remove("definition");
					realKey = "kitchen.cabinet";
				} else if ("general.cabinetHalf".equals(oldDefinition)) {
					map.remove("definition");
					map.put("doors", "1");
					realKey = "kitchen.cabinet";
				}
			}
			for (FurnitureType t : values()) {
				// realKey must not be null here; a map without a shape entry throws a
				// NullPointerException.
				if (realKey.equals(t.key)) {
					// Always passes layered as true, so symbols take the stored size.
					Furniture p2 = t.newInstance(XmlElement.parseId(map, ids))
							.configure(room,
									t.key,
									map.get("definition"),
									Geometry.parseDouble(map.get("width")), Geometry.parseDouble(map.get("height")),
									Geometry.parseDouble(map.get("x")), Geometry.parseDouble(map.get("y")),
									RotateTool.snapIfClose(Geometry.parseDouble(map.get("angle"))),
									"1".equals(map.get("lockMove")),
									"1".equals(map.get("lockSize")),
									"1".equals(map.get("lockRotate")),
									map.get("label"),
									true,
									"1".equals(map.get("background")),
									"1".equals(map.get("mirrorx")),
									"1".equals(map.get("mirrory")),
									map.get("hatch"),
									map.get("note"),
									map.get("tag"),
									map.get("custName"),
									Geometry.parseDoubles(map.get("coords")));
					// Runs before colors and heights so later steps can use subclass properties.
					p2.readProperties(map);
					//read colors - white is used by default
					p2.colors = new int[p2.getCount2()];
					Arrays.fill(p2.colors, 0xFFFFFF);
					// At most getCount2 colors are read regardless of the stored count;
					// missing entries stay white.
					int length = Math.min(p2.colors.length, (int) Geometry.parseDouble(map.get("colors")));
					for (int i = 0; i < length; i++) {
						p2.colors[i] = Geometry.parseColor(map.get("c" + i), 0xFFFFFF);
					}
					p2.transparency = (float) Geometry.parseDouble(map.get("transp"));
					double top = Geometry.parseDouble(map.get("top"));
					//older files without heights use the defaults
					p2.setTop(top < 0.0001 && Plan.version < 101 ? p2.defaultTop() : top);
					double bottom = Geometry.parseDouble(map.get("bottom"));
					p2.setBottom(bottom < 0.0001 && Plan.version < 102 ? p2.defaultBottom() : bottom);
					// An empty or inverted height range is repaired by keeping the top and moving
					// the bottom down by the default height.
					if (p2.getTop() <= p2.getBottom()) {
						// Example: top 50 and bottom 60 with defaults of 80 and 0 move the bottom
						// to 50 - 80 = -30.
						double currentHeight = p2.defaultTop() - p2.defaultBottom();
						p2.setBottom(p2.getTop() - currentHeight);
					}
					// Runs last so subclasses see a fully configured object.
					p2.readExtras(map);
					return p2;
				}
			}
			// Keys that match no type are rejected rather than skipped.
			throw new IllegalArgumentException("Shape " + map.get("shape") + " not supported");
		}

		abstract Furniture newInstance(int id);

		/**
		 * The absolute position is turned into an offset from the room start.
		 */
		public Furniture createAt(int id, Canvas2 room, String definition, double offsetAbsoluteX, double offsetAbsoluteY) {
			//default size is used
			Furniture p2 = newInstance(id)
					.configure(room, key, definition, defaultWidth, defaultHeight,
							offsetAbsoluteX - room.getStartX(), offsetAbsoluteY - room.getStartY(),
							0, false, false, false, null,
							false, false, false, false, null, null, null, null, extras);
			// New shapes start all white; point indices, when present, overwrite the first color
			// slots.
			if (p2.getCount2() > 0) {
				// When getCount2 is 0 this block is skipped and the colors array is left as
				// newInstance set it.
				p2.colors = new int[p2.getCount2()];
				Arrays.fill(p2.colors, 0xFFFFFF);
				int[] indices = p2.getPointIndices();
				if (indices != null) {
					// An indices array longer than the color array makes arraycopy throw.
					System.arraycopy(indices, 0, p2.colors, 0, indices.length);
				}
			}
			return p2;
		}

		public Furniture createAtCenter(Canvas2 room, String def, double x, double y) {
			// Takes the next id from the default generator; x and y are absolute and become the
			// center of the new shape.
			return createAt(IdGenerator.DEFAULT.next(), room, def, x, y);
		}

	}
}
