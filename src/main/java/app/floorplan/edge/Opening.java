/*
 * Models one door, window or wall hole placed along a wall node, with an offset and width measured
 * along the wall and top and bottom heights. It is built from explicit values, copied from another
 * opening, or read from an attribute map, and readAttributes writes the same keys back. Geometry
 * is a lazily rebuilt cache: getGeometry recomputes it only while needsUpdate is set, and the
 * setters reach that flag through invalidate. The cache holds the outer and inner corner points,
 * the outline path and its bounds, and a furniture object chosen by type. Leaf handles at both
 * ends drag offset and width, and DoorSide corners feed the visibility calculation.
 */
package app.floorplan.edge;

import app.core.PolygonUtils;
import app.command.ResizeCommand;
import app.command.Tool;
import app.command.Settings2;
import app.floorplan.tools.ArrowBase;
import app.floorplan.tools.PlanTool;
import app.floorplan.tools.ToolFactory;
import app.floorplan.tools.VisibilityCalculator;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.ItemPainter;
import app.drawing.Viewport;
import app.floorplan.hit.PlanHit;
import app.render.layout.paint.MarkerPainter;
import app.render.layout.paint.Painter;
import app.export.dxf.PathCommand;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.overlay.path.link.Connectable;
import app.overlay.path.link.LinkUtils;
import app.overlay.path.PathLayer;
import app.document.model.FieldType;
import app.document.model.FieldValue;
import app.document.model.FormField;
import app.chart.shape.AbstractFurniture;
import app.chart.shape.BridgeLevel;
import app.chart.shape.CornerFurniture;
import app.chart.shape.DashedLine;
import app.chart.shape.DormerStuff;
import app.chart.shape.Fence;
import app.chart.shape.GlyphPlot;
import app.chart.shape.HalfPipeTrack;
import app.chart.shape.LoopTrack;
import app.chart.shape.RoadLevel;
import app.chart.shape.Roof;
import app.chart.shape.SwingDoor;
import app.render.Canvas2;
import app.render.AppServices.Labels;
import de.lighti.clipper.Path;
import lib.collections.CoordinateList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import pl.logic.houseplancreator.R;

/**
 * Colour slots are indexed 0 to 4 (body, frame, handle, inner sill, outer sill), and getColor,
 * setColor, getName and isEnabled(int) all use that numbering.
 */
public final class Opening extends XmlElement implements LevelDimSettings, Editable2.Movable<Void>, Renderable, Mapper, DimensionLine.Anchor, Labelled,
		Toggleable {
	/**
	 * A single instance is shared by all openings. moveTo passes it through setXY with the pointer
	 * coordinates, and computeGeometry hands it to drawDimensions.
	 */
	private static final Vector3 ORIGIN = new Vector3(0, 0);
	/**
	 * Only getWalls sets this field. Until then, invalidate has no layer to forward to.
	 */
	private PathLayer painter;
	/**
	 * Files older than version 132 also get 15 here, because the map constructor ignores the
	 * stored value for them.
	 */
	private double sillInDepth = 15;
	/**
	 * Saved inverted as "sillOutHide", so an absent key means the outer sill is shown.
	 */
	private boolean sillOut = true;
	/**
	 * These colour defaults match the fallbacks in the map constructor and the skip checks in
	 * readAttributes, so a default colour is never written.
	 */
	public int color = 0xeeeeee;
	public int sillInColor = 0xeeeeee;
	public int sillOutColor = 0xeeeeee;
	public int handleColor = 0x888888;
	/**
	 * Covers the four corners: outer and inner, each at coordinate index 0 (the end corner) and
	 * index 2 (the start corner).
	 */
	public final DoorSide[] doorSides = { new DoorSide(true, 0), new DoorSide(true, 2), new DoorSide(false, 0), new DoorSide(false, 2) };

	/**
	 * Constructor arguments come in the order width, top, height, which differs from the field
	 * declaration order. For WINDOW that gives width 90, top 200 and height 100, so createOpening
	 * yields bottom 200 - 100 = 100.
	 */
	public enum DoorType {
		DOOR(80, 200, 200, R.string.door_door, true, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee, true, false),
		GARAGE_DOOR(250, 200, 200, R.string.door_garage, true, false, false, "defGarageWidth", "defGarageHeight", "defGarageTop", 0x888888, false,
				false),
		ROLLER_DOOR(250, 200, 200, R.string.door_roller, true, false, false, "defGarageWidth", "defGarageHeight", "defGarageTop", 0x888888, false,
				false),
		HOLE(80, 200, 200, R.string.door_hole, false, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee, false, false),
		WINDOW(90, 200, 100, R.string.door_window, false, true, false, "defWindowWidth", "defWindowHeight", "defWindowTop", 0xeeeeee, true, true),
		DOUBLE_DOOR(150, 200, 200, R.string.door_doubledoor, true, false, false, "defDoubleDoorWidth", "defDoubleDoorHeight", "defDoubleDoorTop",
				0xeeeeee, true, false), SLIDING_DOOR(80, 200, 200, R.string.door_sliding, false, false, false, "defDoorWidth", "defDoorHeight",
						"defDoorTop", 0xeeeeee, true, true),
		SLIDING_HUNG_DOOR(80, 200, 200, R.string.door_sliding, true, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee, false,
				false),
		FOLDING_DOOR(80, 200, 200, R.string.door_folding, true, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee, true, false),
		DOUBLE_FOLDING_DOOR(80, 200, 200, R.string.door_doublefolding, true, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee,
				true, false), POCKET(80, 200, 200, R.string.door_pocket, true, false, true, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee,
						false, false),
		DOUBLE_POCKET(80, 200, 200, R.string.door_doublepocket, true, false, false, "defDoorWidth", "defDoorHeight", "defDoorTop", 0xeeeeee, false,
				false);

		public final double defaultWidth, defaultTop, defaultHeight;
		public final int labelRes;
		public final boolean hasLeaves, isWindow, isPocket;
		public final String widthKey, heightKey, topKey;
		private final int defaultFrameColor;
		public final boolean allowsClosed, allowsArch;

		/**
		 * The last two flags fill allowsClosed and allowsArch. The settings keys name where
		 * createOpening looks up user defaults.
		 */
		DoorType(double width, double top, double height, int id, boolean leaves, boolean window, boolean pocket, String key1, String key2,
				String key3, int frame, boolean closable, boolean archable) {
			defaultWidth = width;
			defaultTop = top;
			defaultHeight = height;
			labelRes = id;
			hasLeaves = leaves;
			isWindow = window;
			isPocket = pocket;
			widthKey = key1;
			heightKey = key2;
			topKey = key3;
			defaultFrameColor = frame;
			allowsClosed = closable;
			allowsArch = archable;
		}
	}

	private DoorType type;
	private Node wall;
	/**
	 * offset and width run along the wall from its start. top and bottom are heights, with bottom
	 * lower for a normal opening.
	 */
	private double width, offset, top, bottom;
	/**
	 * toggle steps this through 0, 1, 2 and back to 0. It is saved under the key "style".
	 */
	public int cycle;
	private final Geometry geometry;
	private final Leaf primaryLeaf, secondaryLeaf;
	public int frameColor;
	public boolean mirrorX, mirrorY;
	private boolean lockSize, lockMove;
	/**
	 * createOpening sets handleLocation to 2 for windows.
	 */
	private int handleLocation, sillIn;
	public int leafStyle;
	public boolean closed, use2DSymbol;
	public boolean arch;

	public int wallColor;

	private String note, tag;

	private boolean blocksVisibility;

	/**
	 * A null type falls back to WINDOW. The geometry must be created after type is assigned,
	 * because the Geometry constructor calls resetType, which switches on type.
	 */
	public Opening(int id, DoorType t, Node w, double width, double offset, double top, double bottom, int cycle) {
		super(id);
		type = t == null ? DoorType.WINDOW : t;
		wall = w;
		this.width = width;
		this.offset = offset;
		this.top = top;
		this.bottom = bottom;
		this.cycle = cycle;
		geometry = new Geometry();
		primaryLeaf = new Leaf(true);
		secondaryLeaf = new Leaf(false);
		frameColor = type.defaultFrameColor;
	}

	/**
	 * Takes a fresh id from ids and copies every editable field. The geometry, leaves and painter
	 * are not copied; they are rebuilt for the new instance.
	 */
	public Opening(Opening source, Node w, IdGenerator ids) {
		this(ids.next(), source.type, w, source.width, source.offset, source.top, source.bottom, source.cycle);
		mirrorX = source.mirrorX;
		mirrorY = source.mirrorY;
		lockSize = source.lockSize;
		lockMove = source.lockMove;
		handleLocation = source.handleLocation;
		sillIn = source.sillIn;
		sillInDepth = source.sillInDepth;
		sillOut = source.sillOut;
		leafStyle = source.leafStyle;
		closed = source.closed;
		use2DSymbol = source.use2DSymbol;
		frameColor = source.frameColor;
		arch = source.arch;
		wallColor = source.wallColor;
		color = source.color;
		sillInColor = source.sillInColor;
		sillOutColor = source.sillOutColor;
		handleColor = source.handleColor;
		note = source.note;
		tag = source.tag;
		blocksVisibility = source.blocksVisibility;
	}

	/**
	 * Files up to version 103 always get a new id, and later files go through parseId. Top and
	 * bottom pass through the version-aware default helpers, and "style" becomes cycle. Flags are
	 * true only for the exact value "1".
	 */
	public Opening(Node w, Map<String, String> map, IdGenerator ids) {
		this(Plan.version <= 103 ? ids.next() : parseId(map, ids), parseType(map.get("type")), w, app.core.Geometry.parseDouble(map.get("width")),
				app.core.Geometry.parseDouble(map.get("offset")), defaultTop(app.core.Geometry.parseDouble(map.get("top")), map.get("type")),
				defaultBottom(app.core.Geometry.parseDouble(map.get("bottom")), map.get("type")), app.core.Geometry.parseInt(map.get("style")));
		mirrorX = "1".equals(map.get("mx"));
		mirrorY = "1".equals(map.get("my"));
		lockSize = "1".equals(map.get("lockSize"));
		lockMove = "1".equals(map.get("lockMove"));
		handleLocation = app.core.Geometry.parseInt(map.get("hl"));
		sillIn = app.core.Geometry.parseInt(map.get("sillIn"));
		sillInDepth = Plan.version < 132 ? 15 : app.core.Geometry.parseDouble(map.get("sillInD"));
		sillOut = !"1".equals(map.get("sillOutHide"));
		leafStyle = app.core.Geometry.parseInt(map.get("leafStyle"));
		closed = "1".equals(map.get("closed"));
		use2DSymbol = "1".equals(map.get("hc2d"));
		arch = "1".equals(map.get("arch"));
		wallColor = app.core.Geometry.parseInt(map.get("wallColor"));
		// A missing frame colour falls back to the type's own default, which matches the check in
		// readAttributes.
		frameColor = app.core.Geometry.parseColor(map.get("frameColor"), type.defaultFrameColor);
		color = app.core.Geometry.parseColor(map.get("color"), 0xeeeeee);
		sillInColor = app.core.Geometry.parseColor(map.get("sillInColor"), 0xeeeeee);
		sillOutColor = app.core.Geometry.parseColor(map.get("sillOutColor"), 0xeeeeee);
		handleColor = app.core.Geometry.parseColor(map.get("handleColor"), 0x888888);
		note = map.get("note");
		tag = map.get("tag");
		blocksVisibility = "1".equals(map.get("bv"));
	}

	/**
	 * Only files older than version 101 get a substitute, and only when the stored bottom is 0.
	 * The result is defaultTop - defaultHeight: WINDOW gives 200 - 100 = 100, and DOOR gives 200 -
	 * 200 = 0.
	 */
	private static double defaultBottom(double value, String s) {
		if (value == 0 && Plan.version < 101) {
			DoorType t = parseType(s);
			return t.defaultTop - t.defaultHeight;
		}
		return value;
	}

	/**
	 * A nonzero top is kept as it is. A zero top stays 0 from version 101 on, while older files
	 * get the type's defaultTop, for example 200.
	 */
	private static double defaultTop(double value, String s) {
		return value != 0 ? value : Plan.version >= 101 ? 0 : parseType(s).defaultTop;
	}

	/**
	 * Settings lookups fall back to the type defaults. Width and height that are not positive are
	 * replaced as well, but top is used unchecked. Example: a DOOR with no settings gets width 80,
	 * top 200 and bottom 200 - 200 = 0.
	 */
	public static Opening createOpening(DoorType t, Node w, double offset, Settings2 settings) {
		double width = settings.getFloat(t.widthKey, (float) t.defaultWidth);
		double height = settings.getFloat(t.heightKey, (float) t.defaultHeight);
		double top = settings.getFloat(t.topKey, (float) t.defaultTop);
		width = width <= 0 ? t.defaultWidth : width;
		height = height <= 0 ? t.defaultHeight : height;
		Opening opening = new Opening(IdGenerator.DEFAULT.next(), t, w, width, offset, top, top - height, 0);
		if (opening.type.isWindow) {
			opening.handleLocation = 2;
		}
		return opening;
	}

	/**
	 * null gives WINDOW. A name that matches no constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	private static DoorType parseType(String s) {
		return s == null ? DoorType.WINDOW : DoorType.valueOf(s);
	}

	/**
	 * The rise is capped at half the width, so the arch is a half circle when the opening is tall
	 * enough. Example: width 80, top 200, bottom 0 gives min(200, 40) = 40.
	 */
	public double archRise(double openingWidth) {
		return arch ? Math.min(top - bottom, openingWidth / 2) : 0;
	}

	/**
	 * Heights are shifted by elevation and clipped to the band from 0 to levBottom. The rectangle
	 * below the arch spring is counted first, then the half-ellipse area π·w·rise/4 is added.
	 * Example: width 80, top 200, bottom 0, arch, levBottom 250 gives (160 - 0)·80 + 80·40·π/4 ≈
	 * 15313. The same opening without an arch gives 200·80 = 16000.
	 */
	public final double visibleArea(double openingWidth, double levBottom, double elevation) {
		double absTop = top + elevation;
		double absBottom = bottom + elevation;
		if (absTop <= 0 || absBottom >= levBottom) {
			return 0;
		}
		double rise = archRise(openingWidth);
		double area = Math.min(levBottom, absTop - rise) - Math.max(0, absBottom);
		area = area * openingWidth;
		if (area < 0) {
			area = 0;
		}
		// The arch part is added only when its spring lies below levBottom. When the spring falls
		// below 0, only a segment is added. Any part of the arch above levBottom is then
		// subtracted.
		if (rise != 0 && !(absTop - rise >= levBottom) && !(absTop <= 0)) {
			area += absTop - rise < 0 ? app.core.Geometry.segmentArea(openingWidth / 2, rise, absTop) : openingWidth * rise * Math.PI / 4;
			if (absTop > levBottom) {
				area -= app.core.Geometry.segmentArea(openingWidth / 2, rise, absTop - levBottom);
			}
		}
		return area;
	}

	public double getBottom() {
		return bottom;
	}

	/**
	 * Adds four points as eight values, in ring order: outer end, outer start, inner start, inner
	 * end. Together they form the opening's quadrilateral across the wall.
	 */
	@Override
	public void apply(Plan p, Level l, Viewport viewport, CoordinateList path) {
		Geometry g1 = getGeometry(p, l);
		path.add(g1.outerCoords[0]);
		path.add(g1.outerCoords[1]);
		path.add(g1.outerCoords[2]);
		path.add(g1.outerCoords[3]);
		path.add(g1.innerCoords[2]);
		path.add(g1.innerCoords[3]);
		path.add(g1.innerCoords[0]);
		path.add(g1.innerCoords[1]);
	}

	public Node getWall() {
		return wall;
	}

	@Override
	public void setSizeLocked(boolean v) {
		lockSize = v;
	}

	public double getOffsetEnd() {
		return offset + width;
	}

	public int getHandleLocation() {
		return handleLocation;
	}

	/**
	 * Returns the height of the straight part below the arch, for example 200 - 0 - 40 = 160.
	 */
	public double getClearTop(double openingWidth) {
		return top - bottom - archRise(openingWidth);
	}

	public String getNote() {
		return note;
	}

	@Override
	public BoundingBox resolve(Plan p, Level l) {
		return getGeometry(p, l).bounds;
	}

	public double getOffset() {
		return offset;
	}

	public int getSillIn() {
		return sillIn;
	}

	/**
	 * After the base invalidation, forwards to the PathLayer if getWalls has made one, then calls
	 * wall.select(). wall must therefore be set.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		if (painter != null) {
			painter.invalidate();
		}
		wall.select();
	}

	public double getSillInDepth() {
		return sillInDepth;
	}

	public boolean isSillOut() {
		return sillOut;
	}

	/**
	 * Indices outside 0 to 4 are ignored here, while getColor throws for them. Only
	 * SLIDING_HUNG_DOOR is invalidated after a colour change.
	 */
	@Override
	public void setColor(int index, int value) {
		switch (index) {
		case 0:
			color = value;
			break;
		case 1:
			frameColor = value;
			break;
		case 2:
			handleColor = value;
			break;
		case 3:
			sillInColor = value;
			break;
		case 4:
			sillOutColor = value;
			break;
		}
		if (type == DoorType.SLIDING_HUNG_DOOR) {
			invalidate();
		}
	}

	public double getTop() {
		return top;
	}

	@Override
	public int getSize() {
		return -1;
	}

	public DoorType getType() {
		return type;
	}

	@Override
	public boolean isMoveLocked() {
		return lockMove;
	}

	/**
	 * needsUpdate comes from the base class. The plan and level are used only when a recompute
	 * happens, and the flag is cleared afterwards.
	 */
	public Geometry getGeometry(Plan p, Level l) {
		if (needsUpdate) {
			geometry.computeGeometry(p, l);
		}
		needsUpdate = false;
		return geometry;
	}

	public double getWidth() {
		return width;
	}

	@Override
	public boolean isRotateLocked() {
		return false;
	}

	/**
	 * height is measured above bottom, and any value outside 0 to top - bottom gives 0. Inside the
	 * arch the width follows w·sqrt(1 - (h/rise)²). Example: width 80, height 200, rise 40,
	 * straight part 160, asked at 180: h = 20, ratio 0.75, result ≈ 69.3.
	 */
	public double getWidthAt(double fullWidth, double height) {
		if (height < 0 || height > top - bottom) {
			return 0;
		}
		if (!arch) {
			return fullWidth;
		}
		double rise = archRise(fullWidth);
		double straightTop = top - bottom - rise;
		if (height <= straightTop) {
			return fullWidth;
		}
		height -= straightTop;
		double ratio = 1 - height * height / rise / rise;
		return ratio > 0 ? fullWidth * Math.sqrt(ratio) : 0;
	}

	/**
	 * Intersects the line y = height - slope·x, with x running from 0 to length along the wall,
	 * with the opening outline. It appends the covered span as a pair xs, xt to out. It returns
	 * early when bottom is above the line at x = 0, when top is below it at x = length, or when
	 * the opening lies wholly outside that x range.
	 */
	public void collectIntersections(double length, double height, double slope, CoordinateList out, double tolerance) {
		if (bottom > height + tolerance) {
			return;
		}
		double left = height - length * slope;
		if (top < left - tolerance || offset > length + tolerance || offset + width < -tolerance) {
			return;
		}
		// sx and tx clip the opening to the part that lies on the wall.
		double sx = Math.max(offset, 0);
		double tx = Math.min(offset + width, length);
		// A flat line is handled apart, which also avoids the divisions by slope below. The
		// arch-narrowed width is centred. Example: sx 0, tx 80, 180 above bottom of a 200-high
		// arched opening gives width ≈ 69.3, inset ≈ 5.36, so the values 5.36 and 74.64 are added.
		if (height == left) {
			double width2 = getWidthAt(tx - sx, height - bottom);
			if (app.core.Geometry.isZero(width2)) {
				return;
			}
			double inset = (tx - sx - width2) / 2;
			out.add(sx + inset);
			out.add(tx - inset);
			return;
		}
		// y1 and y2 are the line's heights at the two clipped sides. Despite its name, clearTop
		// holds the arch rise, so a side counts only if it is hit below the arch spring.
		double y1 = height - slope * sx;
		double y2 = height - slope * tx;
		double clearTop = archRise(tx - sx);
		double xs = Double.MAX_VALUE;
		double xt = -Double.MAX_VALUE;
		if (bottom - tolerance <= y1 && top - clearTop + tolerance >= y1) {
			xs = sx;
		}
		if (y2 > bottom - tolerance && y2 <= top - clearTop + tolerance) {
			xt = tx;
		}
		// x1 is where the line crosses the sill, found from height - slope·x = bottom.
		double x1 = (height - bottom) / slope;
		if (sx - tolerance <= x1 && tx + tolerance >= x1) {
			xs = Math.min(xs, x1);
			xt = Math.max(xt, x1);
		}
		// Substitutes the line into a circle of radius equal to the rise, centred at the spring
		// midpoint, giving qa·x² + qb·x + c = 0. When the discriminant is positive, both roots
		// widen the span.
		if (arch) {
			// intersect the line with the elliptic arch
			double centerX = (sx + tx) / 2;
			double archCenterY = top - clearTop;
			double qa = slope * slope + 1;
			double qb = (-slope * height + slope * archCenterY - centerX) * 2;
			double discriminant = qb * qb
					- (archCenterY * archCenterY - clearTop * clearTop + centerX * centerX - height * 2 * archCenterY + height * height) * qa * 4;
			if (discriminant > 0) {
				double root = Math.sqrt(discriminant);
				double firstRoot = (-qb - root) / (2 * qa);
				double secondRoot = (-qb + root) / (2 * qa);
				xs = Math.min(xs, firstRoot);
				xt = Math.max(xt, firstRoot);
				xs = Math.min(xs, secondRoot);
				xt = Math.max(xt, secondRoot);
			}
		} else {
			// For a flat head, adds the x where the line crosses top.
			double topXAt = (height - top) / slope;
			if (sx - tolerance <= topXAt && tx + tolerance >= topXAt) {
				xs = Math.min(xs, topXAt);
				xt = Math.max(xt, topXAt);
			}
		}
		// xs and xt start at ±Double.MAX_VALUE. Nothing is added unless app.core.Geometry.isValid
		// accepts both and the span is positive.
		if (!app.core.Geometry.isValid(xs) || !app.core.Geometry.isValid(xt) || xt - xs <= 0) {
			return;
		}
		out.add(xs);
		out.add(xt);
	}

	public boolean isBlocksVisibility() {
		return blocksVisibility;
	}

	/**
	 * Both ends are inclusive, so position offset + width counts as inside.
	 */
	public boolean containsOffset(double position) {
		return position >= offset && position <= offset + width;
	}

	@Override
	public String getName(int index) {
		switch (index) {
		case 0:
			return Labels.getString(R.string.door_color);
		case 1:
			return Labels.getString(R.string.door_color_frame);
		case 2:
			return Labels.getString(R.string.door_color_handle);
		case 3:
			return Labels.getString(R.string.door_color_sill_in);
		case 4:
			return Labels.getString(R.string.door_color_sill_out);
		}
		return null;
	}

	/**
	 * Ignores y. The wall is invalidated after setOffset has run.
	 */
	public void slideTo(double position, double y) {
		setOffset(position);
		wall.invalidate();
	}

	@Override
	public void setRotateLocked(boolean v) {
	}

	/**
	 * The pointer is projected onto the wall, and dist is its distance from wall.copyPosition()
	 * minus half the width, which centres the opening on the pointer. Because the distance has no
	 * sign, weight is used to clamp a point before the start to 0 and a point past the end to the
	 * far end. Example: length 500 and width 80; a projection 300 along gives offset 260, and one
	 * 480 along gives 440, clamped to 420.
	 */
	@Override
	public void moveTo(Void v, double x, double y) {
		Vector3 h = wall.resolve(ORIGIN.setXY(x, y), false);
		double dist = app.core.Geometry.distance(h, wall.copyPosition());
		dist = dist - getWidth() / 2;
		double len = wall.getScale();
		if (h.weight < 0) {
			dist = 0;
		}
		if (h.weight > 1) {
			dist = len - getWidth();
		}
		dist = dist < 0 ? 0 : dist;
		setOffset(getWidth() + dist > len ? len - getWidth() : dist);
		wall.invalidate();
	}

	public void setBottom(double value) {
		bottom = value;
	}

	/**
	 * The keys match the field names built in addProperties. value must have the boxed type each
	 * branch casts to, and unknown keys are ignored.
	 */
	public void applyProperty(String key, Object value, Level l) {
		if ("handleLocation".equals(key)) {
			handleLocation = (Integer) value;
		} else if ("sillIn".equals(key)) {
			sillIn = (Integer) value;
		} else if ("sillInD".equals(key)) {
			sillInDepth = (Double) value;
		} else if ("sillOut".equals(key)) {
			sillOut = (Boolean) value;
		} else if ("leaf".equals(key)) {
			leafStyle = (Integer) value;
		} else if ("closed".equals(key)) {
			closed = (Boolean) value;
		} else if ("arch".equals(key)) {
			arch = (Boolean) value;
		} else if ("wallColorStyle".equals(key)) {
			wallColor = (Integer) value;
		} else if ("blocksVisibility".equals(key)) {
			boolean v = (Boolean) value;
			// The level outline is reset only when the flag actually flips.
			if (blocksVisibility ^ v) {
				Level.Outline o = l.getOutline();
				if (o != null) {
					o.reset();
				}
			}
			blocksVisibility = v;
		}
	}

	@Override
	public boolean isLocked(int n) {
		return false;
	}

	public void setWall(Node w) {
		wall = w;
	}

	/**
	 * Any index other than 0 to 4 throws IllegalArgumentException.
	 */
	@Override
	public int getColor(int n) {
		switch (n) {
		case 0:
			return color;
		case 1:
			return frameColor;
		case 2:
			return handleColor;
		case 3:
			return sillInColor;
		case 4:
			return sillOutColor;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Returns whether either flag changed, and only then invalidates the furniture layout.
	 */
	public boolean setMirror(boolean newMirrorX, boolean newMirrorY) {
		boolean m1 = mirrorX;
		boolean m2 = mirrorY;
		mirrorX = newMirrorX;
		mirrorY = newMirrorY;
		boolean changed = m1 != newMirrorX || m2 != newMirrorY;
		if (changed) {
			geometry.furniture.invalidate();
		}
		return changed;
	}

	public void setNote(String value) {
		note = value;
	}

	@Override
	public String getTitle() {
		return tag;
	}

	/**
	 * Nothing is done beyond storing when the value is unchanged. Otherwise the wall owner's own
	 * and disposable state is cleared before invalidate. The wall and its owner must be non-null.
	 */
	public void setOffset(double value) {
		boolean m = value != offset;
		offset = value;
		if (m) {
			wall.getOwner().clearOwn();
			wall.getOwner().disposeAll();
			invalidate();
		}
	}

	public void setTag(String value) {
		tag = value;
	}

	@Override
	public Plan.LengthUnit getStatus(int index) {
		return null;
	}

	/**
	 * Disposes the wall owner's cached state on change but does not call invalidate. The return
	 * value tells the caller whether anything changed.
	 */
	public boolean setTop(double value) {
		boolean m = value != top;
		top = value;
		if (m) {
			wall.getOwner().disposeAll();
		}
		return m;
	}

	@Override
	public void update(Level level, Editable2.EditAction action) {

	}

	/**
	 * Every type except HOLE clears arch, which matches addProperties offering arch only for
	 * holes. resetType replaces the furniture, and the geometry is marked stale for the next
	 * getGeometry. frameColor keeps its value.
	 */
	public void setType(DoorType t) {
		type = t;
		if (t != DoorType.HOLE) {
			arch = false;
		}
		geometry.resetType();
		needsUpdate = true;
	}

	@Override
	public int getCount() {
		return 1;
	}

	/**
	 * Writes the keys the map constructor reads. Flags become "1" or an empty string. Colours are
	 * written only when they differ from the defaults the reader falls back to, with the frame
	 * compared against the current type's default. note and tag are put even when null.
	 */
	@Override
	public void readAttributes(Map<String, String> map) {
		map.put("name", "door");
		map.put("width", app.core.Geometry.formatDouble(width));
		map.put("offset", app.core.Geometry.formatDouble(offset));
		map.put("top", app.core.Geometry.formatDouble(top));
		map.put("bottom", app.core.Geometry.formatDouble(bottom));
		map.put("mx", mirrorX ? "1" : "");
		map.put("my", mirrorY ? "1" : "");
		map.put("type", type.name());
		map.put("lockSize", lockSize ? "1" : "");
		map.put("lockMove", lockMove ? "1" : "");
		map.put("hl", app.core.Geometry.formatInt(handleLocation));
		map.put("sillIn", app.core.Geometry.formatInt(sillIn));
		map.put("sillInD", app.core.Geometry.formatDouble(sillInDepth));
		map.put("sillOutHide", sillOut ? "" : "1");
		map.put("style", app.core.Geometry.formatInt(cycle));
		map.put("leafStyle", app.core.Geometry.formatInt(leafStyle));
		map.put("closed", closed ? "1" : "");
		map.put("hc2d", use2DSymbol ? "1" : "");
		map.put("arch", arch ? "1" : "");
		map.put("wallColor", app.core.Geometry.formatInt(wallColor));
		if (color != 0xeeeeee) {
			map.put("color", app.core.Geometry.formatColor(color));
		}
		if (frameColor != type.defaultFrameColor) {
			map.put("frameColor", app.core.Geometry.formatColor(frameColor));
		}
		if (sillInColor != 0xeeeeee) {
			map.put("sillInColor", app.core.Geometry.formatColor(sillInColor));
		}
		if (sillOutColor != 0xeeeeee) {
			map.put("sillOutColor", app.core.Geometry.formatColor(sillOutColor));
		}
		if (handleColor != 0x888888) {
			map.put("handleColor", app.core.Geometry.formatColor(handleColor));
		}
		map.put("note", note);
		map.put("tag", tag);
		if (blocksVisibility) {
			map.put("bv", "1");
		}
	}

	public void setWidth(double w) {
		width = w;
		invalidate();
	}

	@Override
	public void readChildren(Map<String, Collection<? extends XmlElement>> map) {
	}

	@Override
	public boolean isCompatibleWith(Editable2 e) {
		return false;
	}

	/**
	 * Builds an ArrowBase between the two leaf tools, starting at the positions offset and offset
	 * + width. getLength reads the live width, so it follows later resizes.
	 */
	@Override
	public Renderable.Target createTarget(Plan p, Settings2 settings, int n) {
		PlanTool.ChangeSet head = new PlanTool.ChangeSet();
		ToolFactory factory = ToolFactory.defaultFactory;
		PlanTool t1 = factory.createDoorTool(primaryLeaf);
		PlanTool t2 = factory.createDoorTool(secondaryLeaf);
		return new ArrowBase(head, p, t1, t2, primaryLeaf.getPosition(), 0, secondaryLeaf.getPosition(), 0, 0, settings) {
			@Override
			protected double getLength() {
				return Opening.this.getWidth();
			}
		};
	}

	@Override
	public int getCount2() {
		return 5;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public ItemPainter[] getCatalog() {
		return null;
	}

	/**
	 * A HOLE has no colour slots. Body needs a non-window type, frame is off for both pocket
	 * types, the handle is always on, and the sill slots 3 and 4 are for windows only.
	 */
	@Override
	public boolean isEnabled(int n) {
		DoorType t = type;
		if (t == DoorType.HOLE) {
			return false;
		}
		switch (n) {
		case 0:
			return !t.isWindow;
		case 1:
			return t != DoorType.POCKET && t != DoorType.DOUBLE_POCKET;
		case 2:
			return true;
		case 3:
		case 4:
			return t.isWindow;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isEnabled2() {
		return false;
	}

	@Override
	public PlanHit getPaint() {
		return null;
	}

	@Override
	public double getProgress(int index) {
		return getWidth();
	}

	@Override
	public boolean isSizeLocked() {
		return lockSize;
	}

	/**
	 * Creates a new PathLayer on each call and keeps the latest one for invalidate.
	 */
	@Override
	public DimensionLine[] getWalls(Plan p, Level l) {
		return new PathLayer[] { painter = new PathLayer(this, p, l) };
	}

	@Override
	public Renderable.Status getState(int index) {
		return lockSize ? Renderable.Status.LOCKED : Renderable.Status.OK;
	}

	@Override
	public Tool findMatch(Renderable r, int index) {
		return new ResizeCommand(r, index);
	}

	/**
	 * Leaf markers are offered only while the size is unlocked. The furniture adds a marker at its
	 * current frame when it is visible.
	 */
	@Override
	public List<Painter> getDimensions(Plan p, Level l, double scale) {
		List<Painter> result = new ArrayList<>(3);
		if (!lockSize) {
			result.add(new MarkerPainter(primaryLeaf));
			result.add(new MarkerPainter(secondaryLeaf));
		}
		AbstractFurniture f = getGeometry(p, l).furniture;
		if (f.isVisible()) {
			Vector3 fp = f.currentFrame();
			result.add(new MarkerPainter(fp.originX, fp.originY));
		}
		return result;
	}

	@Override
	public void setMoveLocked(boolean v) {
		lockMove = v;
	}

	/**
	 * Cycles 0, 1, 2, 0 and forces a geometry rebuild.
	 */
	@Override
	public void toggle() {
		cycle++;
		if (cycle > 2) {
			cycle = 0;
		}
		invalidate();
	}

	@Override
	public ColorPalette getItem(int index) {
		return ColorPalette.FULL_PALETTE;
	}

	/**
	 * A stale geometry is left alone so no recompute is triggered. An empty outline has no useful
	 * bounds, so only its end corner outerCoords[0], outerCoords[1] is tested against box.
	 */
	public void invalidateIfHit(BoundingBox box, Plan p, Level l) {
		if (needsUpdate) {
			return;
		}
		Geometry g = getGeometry(p, l);
		if (g.isEmpty()) {
			if (box.contains(g.outerCoords[0], g.outerCoords[1])) {
				invalidate();
			}
		} else if (g.bounds.intersects(box)) {
			invalidate();
		}
	}

	/**
	 * Builds the property form per type, using the keys that applyProperty accepts. Windows get
	 * handle, inner sill, sill depth (0 to 100) and outer sill. Holes get arch. Every type gets
	 * the wall style and visibility fields.
	 */
	public void addProperties(ArrayList<FormField> fields) {
		FormField f;
		switch (type) {
		case WINDOW:
			f = new FormField(FieldType.SELECT_ONE, "handleLocation", handleLocation, R.string.door_window_handle,
					new FieldValue.IndexValue(R.array.windowHandleLabels, R.array.windowHandleValues));
			fields.add(f);
			fields.add(f = new FormField(FieldType.SELECT_ONE, "sillIn", sillIn, R.string.door_window_sill_in,
					new FieldValue.IndexValue(R.array.sillInLabels, R.array.sillInValues)));
			f = new FormField(FieldType.LENGTH, "sillInD", sillInDepth, R.string.door_window_sill_in_depth, new FieldValue.RangeValue(0, 100));
			fields.add(f);
			fields.add(f = new FormField(FieldType.BOOL, "sillOut", sillOut, R.string.door_window_sill_out, new FieldValue.NullValue()));
			break;
		case DOOR:
		case DOUBLE_DOOR:
		case POCKET:
		case DOUBLE_POCKET:
		case SLIDING_HUNG_DOOR:
		case SLIDING_DOOR:
		case FOLDING_DOOR:
		case DOUBLE_FOLDING_DOOR:
			f = new FormField(FieldType.SELECT_ONE, "leaf", leafStyle, R.string.door_door_style,
					new FieldValue.IndexValue(R.array.doorStyleLabels, R.array.doorStyleValues));
			fields.add(f);
		// The door-like cases above fall through to here, so they get both the leaf style and the
		// closed flag, while garage and roller doors get only closed.
		case GARAGE_DOOR:
		case ROLLER_DOOR:
			fields.add(f = new FormField(FieldType.BOOL, "closed", closed, R.string.door_closed, new FieldValue.NullValue()));
			break;
		case HOLE:
			fields.add(f = new FormField(FieldType.BOOL, "arch", arch, R.string.door_arch, new FieldValue.NullValue()));
			break;
		}
		f = new FormField(FieldType.SELECT_ONE, "wallColorStyle", wallColor, R.string.door_opening_wall_style,
				new FieldValue.IndexValue(R.array.doorOpeningStyleLabels, R.array.doorOpeningStyleValues));
		fields.add(f);
		fields.add(f = new FormField(FieldType.BOOL, "blocksVisibility", blocksVisibility, R.string.door_blocksVisibility, new FieldValue.NullValue()));
	}

	/**
	 * One end of the opening. The primary leaf is the start (coordinate index 2, position offset),
	 * and the secondary leaf is the end (index 0, position offset + width). Each spans from the
	 * outer corner to the inner corner at its end.
	 */
	public final class Leaf extends BaseHandler implements Editable2.Movable<PlanTool.PointMapper>, Connectable, VisibilityCalculator.Segment {
		public final boolean primary;

		public Leaf(boolean primary) {
			this.primary = primary;
		}

		@Override
		public boolean blocksLayer(int layer) {
			return true;
		}

		@Override
		public boolean allowsLayer(int layer) {
			return true;
		}

		@Override
		public void collectNeighbors(Collection<Connectable> first, Collection<Connectable> second, double x, double y) {
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		/**
		 * Adds the outer and inner corner of this leaf's end, which is the segment across the
		 * wall.
		 */
		@Override
		public void apply(Plan p, Level l, Viewport viewport, CoordinateList path) {
			Geometry g1 = Opening.this.getGeometry(p, l);
			if (primary) {
				path.add(g1.outerCoords[2]);
				path.add(g1.outerCoords[3]);
				path.add(g1.innerCoords[2]);
				path.add(g1.innerCoords[3]);
			} else {
				path.add(g1.outerCoords[0]);
				path.add(g1.outerCoords[1]);
				path.add(g1.innerCoords[0]);
				path.add(g1.innerCoords[1]);
			}
		}

		/**
		 * This and the other end-point getters read the cached arrays without recomputing, so they
		 * reflect the last getGeometry call. X1/Y1 is the outer corner and X2/Y2 the inner corner.
		 */
		@Override
		public double getX2() {
			return geometry.innerCoords[primary ? 2 : 0];
		}

		@Override
		public double getY1() {
			return geometry.outerCoords[primary ? 3 : 1];
		}

		/**
		 * When joining, returns a door tool unless the size is locked. Otherwise an owned target
		 * with a locked size gets nothing, an unlocked size gets a drag tool, and a locked size
		 * with free movement gets a span tool from the outer corner. When both are locked, it
		 * returns null.
		 */
		@Override
		public PlanTool tryJoin(Connectable target, boolean joining, DimensionLine line, BrushStroke stroke, ToolFactory factory) {
			if (joining) {
				return Opening.this.isSizeLocked() ? null : factory.createDoorTool(this);
			}
			if (LinkUtils.isOwnedBy(Opening.this, target) && Opening.this.isSizeLocked()) {
				return null;
			}
			if (!Opening.this.isSizeLocked()) {
				return factory.createDoorDrag(this, line, stroke);
			}
			if (!Opening.this.isMoveLocked()) {
				return factory.createSpanTool(Opening.this, getX1(), getY1(), line, stroke);
			}
			return null;
		}

		@Override
		public int getLayer() {
			return 13;
		}

		/**
		 * Returns the squared distance from t to this leaf's outer-to-inner segment.
		 */
		public double distanceTo(Vector3 t) {
			int i = primary ? 2 : 0;
			return app.core.Geometry.distanceToSegmentSquared(t.originX, t.originY, geometry.outerCoords[i], geometry.outerCoords[i + 1], geometry.innerCoords[i],
					geometry.innerCoords[i + 1]);
		}

		public double[] getCenter() {
			int i = primary ? 2 : 0;
			double[] res = new double[2];
			res[0] = (geometry.outerCoords[i] + geometry.innerCoords[i]) / 2;
			res[1] = (geometry.outerCoords[i + 1] + geometry.innerCoords[i + 1]) / 2;
			return res;
		}

		public Opening getDoor() {
			return Opening.this;
		}

		@Override
		public double getX1() {
			return geometry.outerCoords[primary ? 2 : 0];
		}

		public Node getWallOfLeaf() {
			return wall;
		}

		public double getPosition() {
			return primary ? Opening.this.getOffset() : Opening.this.getOffsetEnd();
		}

		@Override
		public boolean isCompatibleWith(Editable2 e) {
			return e == Opening.this;
		}

		/**
		 * The primary leaf keeps the far end fixed, so end is captured before setOffset changes
		 * offset. Example: offset 100 and width 80 (end 180), dragged to 120, gives offset 120 and
		 * width 60. The secondary leaf changes only width: dragged to 200, it gives 100.
		 */
		public void moveLeaf(double position, double y) {
			if (primary) {
				double end = offset + width;
				Opening.this.setOffset(position);
				width = end - offset;
			} else {
				width = position - offset;
			}
			Opening.this.invalidate();
		}

		/**
		 * A null mapping is ignored. The along-wall coordinate is clamped to the range 0 to
		 * wall.getScale(), and y is passed on although moveLeaf does not use it.
		 */
		@Override
		public void moveTo(PlanTool.PointMapper mp, double x, double y) {
			double[] xy = mp.toScreen(x, y);
			if (xy == null) {
				return;
			}
			if (xy[0] < 0) {
				xy[0] = 0;
			}
			if (xy[0] > wall.getScale()) {
				xy[0] = wall.getScale();
			}
			moveLeaf(xy[0], xy[1]);
		}

		@Override
		public double getY2() {
			return geometry.innerCoords[primary ? 3 : 1];
		}
	}

	/**
	 * Cache filled by computeGeometry. outerCoords holds end x, end y, start x, start y on the
	 * wall face, and innerCoords holds the same corners pushed across the wall. path is the
	 * outline drawn by the furniture, and bounds encloses path.
	 */
	public final class Geometry {
		public AbstractFurniture furniture;
		private Node collidingWall;
		private PathCommand pathCommand;
		private final Path path = new Path(4);
		public final BoundingBox bounds = new BoundingBox();
		public final double[] outerCoords = new double[4];
		public final double[] innerCoords = new double[4];

		Geometry() {
			resetType();
		}

		/**
		 * WINDOW has no case of its own, so it takes the default furniture.
		 */
		private void resetType() {
			switch (type) {
			case DOOR:
				furniture = new AbstractFurniture.ArcFurniture(Opening.this, this);
				break;
			case DOUBLE_DOOR:
				furniture = new CornerFurniture(Opening.this, this);
				break;
			case HOLE:
				furniture = new DashedLine(Opening.this, this);
				break;
			case POCKET:
				furniture = new Fence(Opening.this, this);
				break;
			case DOUBLE_POCKET:
				furniture = new HalfPipeTrack(Opening.this, this);
				break;
			case SLIDING_HUNG_DOOR:
				furniture = new BridgeLevel(Opening.this, this);
				break;
			case SLIDING_DOOR:
				furniture = new DormerStuff(Opening.this, this);
				break;
			case FOLDING_DOOR:
				furniture = new Roof(Opening.this, this);
				break;
			case DOUBLE_FOLDING_DOOR:
				furniture = new LoopTrack(Opening.this, this);
				break;
			case GARAGE_DOOR:
				furniture = new RoadLevel(Opening.this, this);
				break;
			case ROLLER_DOOR:
				furniture = new SwingDoor(Opening.this, this);
				break;
			default:
				furniture = new GlyphPlot(Opening.this, this);
				break;
			}
		}

		/**
		 * limit is compared with squared distances. The outer line is tried first, then the inner
		 * line. A point inside the outline polygon gives 0, and otherwise the nearer line distance
		 * is returned.
		 */
		public double getHitDistance(Vector3 t, double limit) {
			double d1 = app.core.Geometry.distanceToSegmentSquared(t.originX, t.originY, outerCoords[0], outerCoords[1], outerCoords[2], outerCoords[3]);
			if (d1 < limit) {
				return d1;
			}
			double d2 = app.core.Geometry.distanceToSegmentSquared(t.originX, t.originY, innerCoords[0], innerCoords[1], innerCoords[2], innerCoords[3]);
			if (d2 < limit) {
				return d2;
			}
			if (bounds.containsPoint(t) && app.core.Geometry.containsPolygonPoint(path, PointSource.PointExtractor.LONG_POINT, t.originX, t.originY)) {
				return 0;
			}
			return Math.min(d1, d2);
		}

		public Node getGeometryWall() {
			return wall;
		}

		public Path getPath() {
			return path;
		}

		public Leaf getPrimaryLeafOf() {
			return primaryLeaf;
		}

		public Node getCollidingWall() {
			return collidingWall;
		}

		/**
		 * The label is created once and reused while it matches canvas. Otherwise the outline is
		 * drawn into it again. computeGeometry clears it, so it refills after each rebuild.
		 */
		public PathCommand getLabel(Canvas2 canvas) {
			if (pathCommand == null) {
				pathCommand = new PathCommand(canvas, 0, false, Canvas2.DrawMode.SYMBOLS);
			}
			if (pathCommand.matches(canvas)) {
				return pathCommand;
			}
			PolygonUtils.drawPolygon(pathCommand, path);
			return pathCommand;
		}

		public Leaf getSecondaryLeafOf() {
			return secondaryLeaf;
		}

		public boolean isEmpty() {
			return path.isEmpty();
		}

		/**
		 * v supplies the wall's unit direction and length, and w is perpendicular to it. The
		 * outline, bounds and furniture layout are reset first, so an early return leaves an empty
		 * path.
		 */
		void computeGeometry(Plan p, Level l) {
			path.clear();
			bounds.reset();
			furniture.invalidate();
			Vector2 v = wall.getBounds();
			Vector2 w = v.perpendicular();
			// When the opening lies wholly off the wall, only the outer corners are set, at their
			// unclipped positions, and the furniture gets zero depth. innerCoords keeps its
			// earlier values and path stays empty, which isEmpty and invalidateIfHit rely on.
			if (offset >= v.length || (offset + width) <= 0) {
				outerCoords[2] = wall.getRotation() + v.unitX * offset;
				outerCoords[3] = wall.getDepth() + v.unitY * offset;
				outerCoords[0] = outerCoords[2] + v.unitX * width;
				outerCoords[1] = outerCoords[3] + v.unitY * width;
				furniture.setLayout(width, 0, outerCoords[2], outerCoords[3], v, w);
				return;
			}
			// Clips the opening to the wall. Example: length 500, offset 460, width 80 gives 40.
			// Offset -20 with width 80 gives 60, starting at 0.
			double visibleWidth = offset + width > v.length ? v.length - offset : width;
			if (offset < 0) {
				visibleWidth += offset;
			}
			// Corners are placed from wall.getRotation() and wall.getDepth() as the base x and y,
			// plus the clipped offset along v.
			outerCoords[2] = wall.getRotation() + v.unitX * (offset < 0 ? 0 : offset);
			outerCoords[3] = wall.getDepth() + v.unitY * (offset < 0 ? 0 : offset);
			outerCoords[0] = outerCoords[2] + v.unitX * visibleWidth;
			outerCoords[1] = outerCoords[3] + v.unitY * visibleWidth;
			double scale = wall.getThickness();
			collidingWall = null;
			// The normal is scaled to 120 plus the wall thickness, so a fraction of 1 reaches that
			// far across. Fractions start at 2, beyond any real hit. Example: thickness 30 gives
			// factor 150, and thickness alone corresponds to 0.2.
			double factor = 120 + scale;
			double normalX = w.unitX * factor;
			double normalY = w.unitY * factor;
			double startFraction = 2;
			double endFraction = 2;
			// Only Edge walls are tested against the level's rooms. Other wall kinds keep both
			// fractions at 2.
			if (wall instanceof Edge) {
				Edge e = (Edge) wall;
				BoundingBox box = e.toLine(p);
				// shorten the reveal where it runs into another wall of a nearby room
				for (Room r : l.rooms) {
					if (!box.intersectsWithMargin(r.getPathBounds(), 1)) {
						continue;
					}
					for (Edge e2 : r.edges) {
						// Skips this edge itself and edges that meet it end to start, so the edges
						// it joins do not cut the reveal.
						if (e2 == wall || e.start == e2.end || e.end == e2.start) {
							continue;
						}
						// Only edges whose cross product with this edge exceeds 0.4 in magnitude
						// are tested, which drops near-parallel ones. A zero denominator also
						// means the lines are parallel.
						if (Math.abs(app.core.Geometry.cross(e2.dx, e2.dy, 0, 0, e.dx, e.dy)) > .4) {
							double denominator = (e2.end.posX - e2.start.posX) * normalY - (e2.end.posY - e2.start.posY) * normalX;
							if (app.core.Geometry.isZero(denominator)) {
								continue;
							}
							double sx = e2.start.posX;
							double sy = e2.start.posY;
							// This solves corner + across·normal = e2.start + along·(e2.end -
							// e2.start). along must lie within e2, with a 0.0001 tolerance. The
							// smallest non-negative across at each corner is kept, together with
							// the edge that produced it.
							double along = ((sy - outerCoords[3]) * normalX - (sx - outerCoords[2]) * normalY) / denominator;
							if (along >= -.0001 && along <= 1.0001) {
								double across = ((sy - outerCoords[3]) * (e2.end.posX - sx) - (sx - outerCoords[2]) * (e2.end.posY - sy))
										/ denominator;
								if (across >= -.0001 && across < startFraction) {
									collidingWall = e2;
									startFraction = across;
								}
							}
							along = ((sy - outerCoords[1]) * normalX - (sx - outerCoords[0]) * normalY) / denominator;
							if (along >= -.0001 && along <= 1.0001) {
								double across = ((sy - outerCoords[1]) * (e2.end.posX - sx) - (sx - outerCoords[0]) * (e2.end.posY - sy))
										/ denominator;
								if (across >= -.0001 && across < endFraction) {
									collidingWall = e2;
									endFraction = across;
								}
							}
						}
					}
				}
			}
			// A hit counts only up to the wall's own thickness, plus the colliding wall's
			// thickness when that wall is not visible. When neither corner is hit within that
			// depth, no collision is kept.
			double limit = (scale + (collidingWall != null && !collidingWall.isVisible() ? collidingWall.getThickness() : 0)) / factor;
			if (startFraction > limit && endFraction > limit) {
				limit = scale / factor;
				collidingWall = null;
			}
			// weight is the shallower fraction, capped at limit, and a corner that was not hit
			// takes it. Example: factor 150 and limit 0.2, start hit at 0.15 and end not hit, so
			// both corners sit 0.15·150 = 22.5 across.
			double weight = Math.min(startFraction, endFraction);
			if (weight > limit) {
				weight = limit;
			}
			if (startFraction > limit) {
				startFraction = weight;
			}
			if (endFraction > limit) {
				endFraction = weight;
			}
			innerCoords[0] = outerCoords[0] + endFraction * normalX;
			innerCoords[1] = outerCoords[1] + endFraction * normalY;
			innerCoords[2] = outerCoords[2] + startFraction * normalX;
			innerCoords[3] = outerCoords[3] + startFraction * normalY;
			if (pathCommand != null) {
				pathCommand.clear();
			}
			// The furniture is centred at half the reveal depth and given depth factor·weight.
			double half = .5 * weight;
			furniture.setLayout(visibleWidth, factor * weight, outerCoords[2] + normalX * half, outerCoords[3] + half * normalY, v, w);
			furniture.drawDimensions(path, v, w, outerCoords, innerCoords, ORIGIN);
			PolygonUtils.forEachPoint(path, bounds);
		}

	}

	/**
	 * A corner of the opening for the visibility pass. Its x and y come from outerCoords or
	 * innerCoords at index and index + 1.
	 */
	public final class DoorSide implements VisibilityCalculator.Vertex {
		private final boolean outer;
		private final int index;

		private DoorSide(boolean outer, int i) {
			this.outer = outer;
			index = i;
		}

		/**
		 * Returns the wall segment at this corner and the leaf at the same end. An Edge wall
		 * supplies itself for outer corners and a segment built from the inner corners otherwise.
		 * A Wall node supplies sides[2] or sides[0], and any other node gives null.
		 */
		@Override
		public VisibilityCalculator.Segment[] getEdges() {
			VisibilityCalculator.Segment v1;
			if (wall instanceof Edge) {
				v1 = outer ? (Edge) wall
					: VisibilityCalculator.segmentFromCorners(geometry.innerCoords[0], geometry.innerCoords[1], geometry.innerCoords[2],
							geometry.innerCoords[3], false, 0);
			} else {
				v1 = wall instanceof Wall ? ((Wall) wall).sides[outer ? 2 : 0] : null;
			}
			VisibilityCalculator.Segment v2 = index == 0 ? secondaryLeaf : primaryLeaf;
			return new VisibilityCalculator.Segment[]{v1, v2};
		}

		@Override
		public double getX() {
			return (outer ? geometry.outerCoords[index] : geometry.innerCoords[index]);
		}

		@Override
		public double getY() {
			return (outer ? geometry.outerCoords[index + 1] : geometry.innerCoords[index + 1]);
		}

		@Override
		public int getLayer() {
			return 8;
		}
	}
}
