/*
 * Holds a floor plan's ordered levels, the current selection and plan-wide settings such as title,
 * north angle, wall width, interior snap, dimension options, display flags and wall fill colour,
 * and writes them as XML attributes plus a levels child collection. Loading runs fromAttributes,
 * which clears the levels and records the file version, then finishLoading, which repairs, sorts
 * and reselects them. Adding, removing or shifting a level resets elevations and, unless no level
 * is left, renumbers levels through sortLevels and notifies the optional ChangeListener. The
 * nested LengthUnit enum formats lengths and areas in metric or imperial form.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.command.Settings2;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer.MapPaint;
import app.overlay.path.DimensionLine;
import app.chart.shape.Furniture;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Plan extends XmlElement implements Iterable<Level> {
	public interface ChangeListener {
		void onChanged(boolean countChanged);
	}

	public static double defaultZoom = 100.0;
	/**
	 * Static, so shared by every Plan: fromAttributes sets it from the file and finishLoading
	 * reads it, so loading one plan must not interleave with loading another.
	 */
	public static int version;

	private ChangeListener listener;
	private String title;
	private double northAngle;
	private double interiorSnap;
	private double wallWidth;
	public int dimFontSize;
	public boolean dimIgnoreStructure;
	public boolean dimOnlyWalls;
	private List<Level> levels;
	private DimensionLine[] tools;
	private boolean readonly;
	private boolean hideBackground;
	private boolean hideHeatmap;
	private boolean hideHeatmapMarker;
	private boolean showGrid;
	private boolean multiLevel;
	private int wallFillColor;
	/**
	 * Kept in step with the levels' selection flags by selectLevel; null while there is no level.
	 */
	private Level selectedLevel;

	/**
	 * gridSize and snapEnabled, like showGrid and multiLevel, are neither written by
	 * readAttributes nor read by fromAttributes.
	 */
	public double gridSize;
	public boolean snapEnabled;

	/**
	 * this(null) resolves to the Settings2 constructor because null cannot bind to int, so the
	 * plan starts with one selected ground floor and default dimension options.
	 */
	public Plan() {
		this(null);
	}

	/**
	 * Sets the same defaults as the other constructors but adds no level and selects none, leaving
	 * selectedLevel null; finishLoading adds a ground floor if the list is still empty then.
	 */
	public Plan(int unused) {
		super(0);
		snapEnabled = true;
		levels = new ArrayList<Level>();
		hideBackground = false;
		wallWidth = 42;
		northAngle = Math.PI;
		showGrid = true;
		multiLevel = true;
		interiorSnap = 12;
		gridSize = 20;
		dimIgnoreStructure = false;
		dimOnlyWalls = false;
		dimFontSize = 13;
		wallFillColor = MapPaint.WALLFILL.color;
	}

	/**
	 * Creates one level with id 0 and selects it. Given settings override the dimension defaults;
	 * the two flags are stored as integers and only exactly 1 turns them on, while a missing
	 * defDimText keeps 13.
	 */
	public Plan(Settings2 settings) {
		super(0);
		snapEnabled = true;
		levels = new ArrayList<Level>();
		hideBackground = false;
		wallWidth = 42;
		northAngle = Math.PI;
		showGrid = true;
		multiLevel = true;
		interiorSnap = 12;
		gridSize = 20;
		dimIgnoreStructure = false;
		dimOnlyWalls = false;
		dimFontSize = 13;
		wallFillColor = MapPaint.WALLFILL.color;
		Level level0 = new Level(0, "Ground floor", this);
		levels.add(level0);
		selectLevel(level0.getId());
		setTitle("New project");
		if (settings != null) {
			dimIgnoreStructure = (settings.getInt("defLevelDimIgnoreStructure", 0) == 1);
			dimOnlyWalls = (settings.getInt("defLevelDimOnlyWalls", 0) == 1);
			dimFontSize = settings.getInt("defDimText", 13);
		}
	}

	/**
	 * Each level is rebuilt through Level's copy constructor with the given IdGenerator and the
	 * plan-wide settings are copied, with wall width clamped again by setWallWidth. showGrid,
	 * multiLevel, gridSize, snapEnabled, the tools and the listener are not copied and keep the
	 * defaults set here.
	 */
	public Plan(Plan other, IdGenerator ctx) {
		super(0);
		snapEnabled = true;
		levels = new ArrayList<Level>();
		hideBackground = false;
		wallWidth = 42;
		northAngle = Math.PI;
		showGrid = true;
		multiLevel = true;
		interiorSnap = 12;
		gridSize = 20;
		dimIgnoreStructure = false;
		dimOnlyWalls = false;
		dimFontSize = 13;
		wallFillColor = MapPaint.WALLFILL.color;
		// Holds the id, not the list position, of the copy whose source level was current; if it
		// stays -1 no level is selected and selectedLevel remains null.
		int savedLevelIndex = -1;
		for (Level level : other.levels) {
			Level curr = new Level(level, level.getText(), ctx);
			levels.add(curr);
			if (level.isCurrent()) {
				savedLevelIndex = curr.getId();
			}
		}
		title = other.title;
		northAngle = other.northAngle;
		hideBackground = other.hideBackground;
		interiorSnap = other.interiorSnap;
		dimFontSize = other.dimFontSize;
		dimIgnoreStructure = other.dimIgnoreStructure;
		dimOnlyWalls = other.dimOnlyWalls;
		readonly = other.readonly;
		setWallWidth(other.getWallWidth());
		hideHeatmap = other.hideHeatmap;
		hideHeatmapMarker = other.hideHeatmapMarker;
		wallFillColor = other.wallFillColor;
		if (savedLevelIndex != -1) {
			selectLevel(savedLevelIndex);
		}
		other.sortLevels();
	}

	private void setWallWidth(double width) {
		wallWidth = clampWidth(width);
	}

	/**
	 * Sorts by Level.INDEX_ORDER and renumbers 0, 5, 10 and so on. The gap of five lets shiftLevel
	 * move a level by six: with indices 0, 5, 10, shifting the middle one up gives it 11, past its
	 * neighbour at 10, and this renumbering restores steps of five.
	 */
	private void sortLevels() {
		Collections.sort(levels, Level.INDEX_ORDER);
		int index = 0;
		for (Level level : levels) {
			level.setIndex(index);
			index += 5;
		}
	}

	/**
	 * Clamps into 1 to 120: 0.5 gives 1.0, 200 gives 120.0 and 42 passes through unchanged.
	 */
	public static double clampWidthLimit(double value) {
		if (value < 1.0) return 1.0;
		if (value > 120.0) return 120.0;
		return value;
	}

	/**
	 * Same clamp as clampWidthLimit; setWallWidth goes through this one.
	 */
	public static double clampWidth(double value) {
		if (value < 1.0) return 1.0;
		if (value > 120.0) return 120.0;
		return value;
	}

	public double getWallWidth() {
		return wallWidth;
	}

	/**
	 * Needs fromAttributes and the level children to be in place first: it guarantees at least one
	 * level, invalidates every dimension line, lets each furniture item resolve references through
	 * id2ref, adds north arrows for old files, then sorts levels and restores a selection.
	 */
	public void finishLoading(Map<Integer, Object> id2ref) {
		if (levels.isEmpty()) {
			Level level0 = new Level(0, "Ground floor", this);
			levels.add(level0);
			selectLevel(level0.getId());
		}
		for (Level level : levels) {
			for (DimensionLine dim : level.dimensions) {
				dim.invalidate();
			}
			for (Furniture item : level.furniture.items()) {
				item.loadExtras(level, id2ref, false);
			}
			// Files older than version 116 get a north arrow placed beside the rooms
			if (version < 116) {
				// One arrow is added per level. Example: room bounds starting at x 0 and 400 wide
				// with an arrow 40 wide give x 460 and y minY + 20; without room bounds the arrow
				// stays at 0, 0.
				BoundingBox bbox = level.getRoomBounds();
				Furniture north = Furniture.FurnitureType.PARSED.createAtCenter(level.furnitureList, "general.northArrow", 0.0, 0.0);
				double w = north.getWidth2();
				double x = 0.0;
				double y = 0.0;
				if (bbox != null) {
					x = bbox.getMinX() + bbox.getWidth() + 1.5 * w;
					y = bbox.getMinY() + 0.5 * w;
				}
				// Scales the height by the arrow's own height-to-width ratio so it keeps its
				// proportions at width w.
				double h = north.getHeight3() / north.getWidth2() * w;
				north.setSize(w, h);
				north.setPosition(x, y);
				// The arrow points along the plan's north angle turned by a further Math.PI.
				north.setAngle(northAngle + Math.PI);
			}
		}
		sortLevels();
		selectedLevel = null;
		for (Level level : levels) {
			if (level.isCurrent()) {
				selectedLevel = level;
				break;
			}
		}
		// No level was flagged current, so the first is taken; the list cannot be empty here
		// because of the check at the start.
		if (selectedLevel == null) {
			selectedLevel = levels.get(0);
		}
		selectLevel(selectedLevel.getId());
	}

	public boolean isHideBackground() {
		return hideBackground;
	}

	public boolean isHideHeatmap() {
		return hideHeatmap;
	}

	public boolean isHideHeatmapMarker() {
		return hideHeatmapMarker;
	}

	public boolean isShowGrid() {
		return showGrid;
	}

	public boolean isMultiLevel() {
		return multiLevel;
	}

	public boolean isReadonly() {
		return readonly;
	}

	/**
	 * layerId must name an existing level, since findLevel returns null otherwise and setIndex
	 * then throws a NullPointerException. Returns selectLevel's result, the level just before the
	 * selected one, not the shifted level; onChanged(false) reports that the level count did not
	 * change.
	 */
	public Level shiftLevel(int layerId, boolean up) {
		Level level = findLevel(layerId);
		level.setIndex(level.getIndex() + (up ? 6 : -6));
		sortLevels();
		resetLevelHeights();
		// Reselects the already selected level so the flags set by selectLevel match the new
		// order.
		level = selectLevel(getSelectedLevel().getId());
		if (listener != null) listener.onChanged(false);
		return level;
	}

	/**
	 * minCounts must be 0, 1 or 2, else the array write throws ArrayIndexOutOfBoundsException.
	 * With more than one level and multiLevel on, the answer is true at once; otherwise it is
	 * false only when the selected level stays within the limits below and has no markings.
	 */
	public boolean isRemovable(int minCounts) {
		if (levels.size() > 1 && multiLevel) {
			return true;
		}
		int[] counts = new int[3];
		// The limits for rooms, furniture and labels are 0, except the one picked by minCounts,
		// which is 1. Example: minCounts 1 and a level with no rooms, one furniture item, no
		// labels and no markings gives false.
		counts[minCounts] = 1;
		if (selectedLevel.getRoomCount() <= counts[0] && selectedLevel.furnitureList.furniture.size() <= counts[1]
				&& selectedLevel.labels.getFeatures().size() <= counts[2]) {
			List<Marking> markings = selectedLevel.markings;
			if (markings == null || markings.isEmpty()) return false;
		}
		return true;
	}

	/**
	 * Every level's selection flag is rewritten, so at most the level whose id matches
	 * stays selected. Returns the level just before the last selected one, or null if the selected
	 * level is first or none matched.
	 */
	public Level selectLevel(long id) {
		Level previous = null;
		Level previousSelected = null;
		for (Level level : levels) {
			// The branch runs only where setSelected returns true; the level before it is flagged
			// with markPrev, which findDefaultLevel later looks up.
			if (level.setSelected(level.getId() == id)) {
				selectedLevel = level;
				if (previous != null) {
					previous.markPrev();
					previousSelected = previous;
				}
			}
			previous = level;
		}
		return previousSelected;
	}

	public void setTools(DimensionLine[] tools) {
		this.tools = tools;
	}

	public void setHideBackground(boolean hideBackground) {
		this.hideBackground = hideBackground;
	}

	public void setHideHeatmap(boolean hideHeatmap) {
		this.hideHeatmap = hideHeatmap;
	}

	public void setHideHeatmapMarker(boolean hideHeatmapMarker) {
		this.hideHeatmapMarker = hideHeatmapMarker;
	}

	public void setInteriorSnap(double interiorSnap) {
		// Edge handlers in every room of every level are invalidated only when the value really
		// changes, as judged by Geometry.isZero; the new value is stored either way.
		boolean changed = !Geometry.isZero(this.interiorSnap - interiorSnap);
		this.interiorSnap = interiorSnap;
		if (changed) {
			for (Level level : levels) {
				for (Room room : level.rooms) {
					for (Edge edge : room.edges) {
						edge.handler.invalidate();
					}
				}
			}
		}
	}

	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setMultiLevel(boolean multiLevel) {
		this.multiLevel = multiLevel;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWallFillColor(int wallFillColor) {
		this.wallFillColor = wallFillColor;
	}

	/**
	 * Despite its name, writes the plan's attributes into attrs for saving; fromAttributes reads
	 * the same keys back.
	 */
	@Override
	public void readAttributes(Map<String, String> attrs) {
		attrs.put("name", "model");
		// The version written is always 137, whatever the static version read from the loaded file
		// was.
		attrs.put("version", Geometry.formatInt(137));
		attrs.put("title", title);
		attrs.put("north", Geometry.formatDouble(northAngle));
		attrs.put("wallWidth", Geometry.formatDouble(wallWidth));
		// Flags are written as 1 or an empty string, and fromAttributes treats anything but 1 as
		// false.
		attrs.put("hideBackground", hideBackground ? "1" : "");
		attrs.put("interiorSnap", Geometry.formatDouble(interiorSnap));
		attrs.put("dimFont", Geometry.formatInt(dimFontSize));
		attrs.put("dimIgnoreStructure", dimIgnoreStructure ? "1" : "");
		attrs.put("dimOnlyWalls", dimOnlyWalls ? "1" : "");
		attrs.put("readonly", readonly ? "1" : "");
		attrs.put("hideHeatmap", hideHeatmap ? "1" : "");
		attrs.put("hideHeatmapMarker", hideHeatmapMarker ? "1" : "");
		int fillColor = wallFillColor;
		// The colour is omitted when it equals the default, and fromAttributes falls back to that
		// default when the key is absent, so the round trip keeps it.
		if (fillColor != MapPaint.WALLFILL.color) {
			attrs.put("wallFillColor", Geometry.formatColor(fillColor));
		}
	}

	/**
	 * Hands the live level list to the serializer under the key levels.
	 */
	@Override
	public void readChildren(Map<String, Collection<? extends XmlElement>> nodes) {
		nodes.put("levels", levels);
	}

	@Override
	public Iterator<Level> iterator() {
		return levels.iterator();
	}

	/**
	 * Elevations are reset and levels renumbered before selection. With select false the return is
	 * null; otherwise it is selectLevel's result, the level just before the added one, or null if
	 * the added level sorts first. onChanged(true) reports a changed level count.
	 */
	public Level addLevel(Level level, boolean select) {
		levels.add(level);
		resetLevelHeights();
		sortLevels();
		if (select) {
			level = selectLevel(level.getId());
		} else {
			level = null;
		}
		if (listener != null) listener.onChanged(true);
		return level;
	}

	/**
	 * Clears the levels, so the level children must be added and finishLoading called afterwards;
	 * until then selectedLevel still points to an old level. A non-positive interiorSnap falls
	 * back to 12, a dimFont below 1 to 14, and wall width is clamped to 1 to 120.
	 */
	public void fromAttributes(Map<String, String> attrs) {
		levels.clear();
		// Stored in the static field, where finishLoading reads it to decide on north arrows.
		version = Geometry.parseInt(attrs.get("version"));
		northAngle = Geometry.parseDouble(attrs.get("north"));
		title = attrs.get("title");
		hideBackground = "1".equals(attrs.get("hideBackground"));
		interiorSnap = Geometry.parseDouble(attrs.get("interiorSnap"));
		if (interiorSnap <= 0.0) {
			interiorSnap = 12.0;
		}
		dimFontSize = Geometry.parseInt(attrs.get("dimFont"));
		if (dimFontSize < 1) {
			dimFontSize = 14;
		}
		dimIgnoreStructure = "1".equals(attrs.get("dimIgnoreStructure"));
		dimOnlyWalls = "1".equals(attrs.get("dimOnlyWalls"));
		readonly = "1".equals(attrs.get("readonly"));
		setWallWidth(Geometry.parseDouble(attrs.get("wallWidth")));
		hideHeatmap = "1".equals(attrs.get("hideHeatmap"));
		hideHeatmapMarker = "1".equals(attrs.get("hideHeatmapMarker"));
		wallFillColor = Geometry.parseColor(attrs.get("wallFillColor"), MapPaint.WALLFILL.color);
	}

	/**
	 * layerId must name an existing level, otherwise level.isCurrent() throws a
	 * NullPointerException. Removing the current level selects the first remaining one, otherwise
	 * the old selection is kept; the return is selectLevel's result. Removing the last level
	 * leaves selectedLevel null, returns null and does not notify the listener.
	 */
	public Level removeLevel(int layerId) {
		Level level = findLevel(layerId);
		boolean isCurrent = level.isCurrent();
		levels.remove(level);
		resetLevelHeights();
		if (levels.isEmpty()) {
			selectedLevel = null;
			level = null;
		} else {
			sortLevels();
			if (isCurrent) {
				level = levels.get(0);
			} else {
				level = selectedLevel;
			}
			level = selectLevel(level.getId());
			if (listener != null) listener.onChanged(true);
		}
		return level;
	}

	/**
	 * Sets each level's elevation to NaN; addLevel, removeLevel and shiftLevel call it after
	 * changing the level list or order.
	 */
	public void resetLevelHeights() {
		for (Level level : levels) {
			level.elevation = Double.NaN;
		}
	}

	/**
	 * Linear scan by id; returns null when no level matches, which shiftLevel and removeLevel do
	 * not check.
	 */
	public Level findLevel(int id) {
		for (Level level : levels) {
			if (level.getId() == id) {
				return level;
			}
		}
		return null;
	}

	public Level getSelectedLevel() {
		return selectedLevel;
	}

	public DimensionLine[] getTools() {
		return tools;
	}

	public double getInteriorSnap() {
		return interiorSnap;
	}

	/**
	 * Returns the live list, so changes made through it skip sorting, the elevation reset and the
	 * listener.
	 */
	public List<Level> getLevels() {
		return levels;
	}

	public int getLevelCount() {
		return levels.size();
	}

	/**
	 * Returns the first level flagged by markPrev during selectLevel, or null if none is flagged.
	 */
	public Level findDefaultLevel() {
		for (Level level : levels) {
			if (level.isPrev()) {
				return level;
			}
		}
		return null;
	}

	public String getTitle() {
		return title;
	}

	public int getWallFillColor() {
		return wallFillColor;
	}

	/**
	 * Lengths arrive in centimetres, with factor giving centimetres per unit (2.54 for an inch,
	 * 30.48 for a foot, 0.1 for a millimetre); areas arrive in square metres and are scaled by
	 * areaFactor, 10.76391 square feet per square metre for the foot-based labels. A null
	 * lengthFormat marks a unit as imperial, which prints feet, inches and fractions instead of
	 * using a DecimalFormat pattern.
	 */
	public enum LengthUnit {
		IMPERIAL("in", 2.54, "", "Ft in", null, null, true, 1.0, 0.0625, "0.# Ft\u00B2", 10.76391),
		IMPERIAL_FRACT("infr", 2.54, "", "Ft ¼ in", null, null, true, 0.25, 0.0625, "0.# Ft\u00B2", 10.76391),
		IMPERIAL_FRACT8("infr8", 2.54, "", "Ft 1/8 in", null, null, true, 0.125, 0.0625, "0.# Ft\u00B2", 10.76391),
		IMPERIAL_FRACT16("infr16", 2.54, "", "Ft 1/16 in", null, null, true, 0.0625, 0.0625, "0.# Ft\u00B2", 10.76391),
		INCH("inch", 2.54, "", "Inch", null, null, false, 1.0, 0.0625, "0.# Ft\u00B2", 10.76391),
		INCH_FRACT("inchfr", 2.54, "", "¼ in", null, null, false, 0.25, 0.0625, "0.# Ft\u00B2", 10.76391),
		INCH_FRACT8("inchfr8", 2.54, "", "1/8 in", null, null, false, 0.125, 0.0625, "0.# Ft\u00B2", 10.76391),
		INCH_FRACT16("inchfr16", 2.54, "", "1/16 in", null, null, false, 0.0625, 0.0625, "0.# Ft\u00B2", 10.76391),
		FEET("feet", 30.48, "", "Feet", "0.##''", "0.##''", true, 0.0, 0.0, "0.# Ft\u00B2", 10.76391),
		CM("m", 1.0, "cm", "cm", "0", "0.##", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		CM10("m10", 1.0, "cm", "cm", "0.#", "0.##", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		MM("mm", 0.1, "mm", "mm", "0", "0.#", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		M("m100", 100.0, "m", "m", "0.##", "0.####", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		M1000("m1000", 100.0, "m", "m", "0.###", "0.####", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		MD("m100d", 100.0, "m", "m", "0.#", "0.####", false, 0.0, 0.0, "0.## m\u00B2", 1.0),
		RAW("raw", 1.0, "", "", "0.#####", "0.#####", false, 0.0, 0.0, null, 0.0),
		ANGLE("angle", 1.0, "", "", "0.#'°'", "0.##'°'", false, 0.0, 0.0, null, 0.0);

		/**
		 * DecimalFormat is not thread-safe, so each thread keeps its own formatters, keyed by
		 * pattern and shared by all units.
		 */
		private static final ThreadLocal<Map<String, DecimalFormat>> formatCache = new ThreadLocal<Map<String, DecimalFormat>>() {
			@Override
			protected Map<String, DecimalFormat> initialValue() {
				return new HashMap<String, DecimalFormat>();
			}
		};

		public final String code;
		public final double factor;
		public final String suffix;
		public final boolean imperial;
		public final String lengthPattern;
		private final String lengthFormat;
		private final String preciseFormat;
		private final boolean usesFeet;
		private final double areaFactor;
		private final String areaLabel;
		private final double lengthStep;
		private final double fractionStep;

		LengthUnit(String code, double factor, String suffix, String lengthPattern, String lengthFormat,
				String preciseFormat, boolean usesFeet, double lengthStep, double fractionStep, String areaLabel,
				double areaFactor) {
			this.code = code;
			this.factor = factor;
			this.suffix = suffix;
			this.imperial = lengthFormat == null;
			this.lengthPattern = lengthPattern;
			this.lengthFormat = lengthFormat;
			this.preciseFormat = preciseFormat;
			this.usesFeet = usesFeet;
			this.areaFactor = areaFactor;
			this.areaLabel = areaLabel;
			this.lengthStep = lengthStep;
			this.fractionStep = fractionStep;
		}

		/**
		 * Imperial units round to step inches: step 1 gives whole inches, 0.25 quarters and 0.0625
		 * sixteenths. Other units divide by factor and use the cached pattern, so CM10's 0.# turns
		 * 123.456 into 123.5.
		 */
		private String formatValue(double value, String pattern, double step) {
			if (imperial) {
				// Imperial output: feet, inches and a reduced fraction of an inch
				StringBuilder out = new StringBuilder();
				boolean negative = value < 0.0;
				if (negative) {
					value = -value;
				}
				int feet = 0;
				int inches = (int) (value / INCH.factor);
				double fraction = (value - inches * INCH.factor) / INCH.factor;
				int numerator = 0;
				int denominator = 0;
				if (fraction != 0.0) {
					// Rounds the fraction to the nearest multiple of step. Example with step 0.25
					// and 1.5 inches: denominator 4, numerator (0.5 + 0.125) × 4 = 2.5, cut to 2.
					denominator = (int) (1.0 / step);
					numerator = (int) ((fraction + step / 2.0) * denominator);
					// A fraction that rounds up to a whole inch, such as 0.9 with step 0.25 giving
					// four quarters, carries into inches.
					if (numerator >= denominator) {
						inches++;
						numerator = 0;
					}
					// Reduces the fraction, 8/16 becoming 1/2; the 2/4 from the example above
					// becomes 1/2, prints as ½ and gives 1 ½".
					while (numerator % 2 == 0 && numerator > 1) {
						numerator /= 2;
						denominator /= 2;
					}
				}
				// Whole feet are split off for units with feet, so 30.48 cm prints as 1' with no
				// inch part.
				if (usesFeet) {
					feet = inches / 12;
					inches -= feet * 12;
					if (feet > 0) {
						out.append(feet).append("'");
					}
				}
				// A bare 0 is printed only when nothing else would be, so zero becomes 0".
				if (inches > 0 || (feet == 0 && numerator == 0)) {
					out.append(inches);
				}
				if (numerator > 0) {
					if (out.length() > 0) out.append(" ");
					double ratio = numerator / (double) denominator;
					if (ratio == 0.25) {
						out.append("¼");
					} else if (ratio == 0.5) {
						out.append("½");
					} else if (ratio == 0.75) {
						out.append("¾");
					} else {
						out.append(numerator).append("/").append(denominator);
					}
				}
				if (inches > 0 || numerator > 0 || (feet == 0 && numerator == 0)) {
					out.append("\"");
				}
				String result = out.toString();
				// A negative value that rounds to zero gets no minus sign.
				if (negative && !"0\"".equals(result)) {
					result = "-" + result;
				}
				return result;
			}
			Map<String, DecimalFormat> formatsForThread = formatCache.get();
			DecimalFormat formatter = formatsForThread.get(pattern);
			if (formatter == null) {
				formatter = new DecimalFormat(pattern);
				formatsForThread.put(pattern, formatter);
			}
			return formatter.format(value / factor);
		}

		/**
		 * Falls back to CM for an unknown or null code.
		 */
		public static LengthUnit fromCode(String code) {
			for (LengthUnit value : values()) {
				if (value.code.equals(code)) {
					return value;
				}
			}
			return CM;
		}

		public String formatAreaDefault(double value) {
			return formatAreaValue(value, true);
		}

		public String formatAreaValue(double value, boolean full) {
			Map<String, DecimalFormat> formatsForThread = formatCache.get();
			// The full form uses areaLabel, whose trailing text DecimalFormat prints as a literal
			// suffix: 10 m² in IMPERIAL gives 107.6391, shown as 107.6 Ft². The short form has no
			// unit and uses 0.# for imperial units and 0.## for the rest, FEET included.
			String pattern = full ? areaLabel : imperial ? "0.#" : "0.##";
			DecimalFormat formatter = formatsForThread.get(pattern);
			if (formatter == null) {
				formatter = new DecimalFormat(pattern);
				formatsForThread.put(pattern, formatter);
			}
			return formatter.format(value * areaFactor);
		}

		public String formatLength(double value) {
			return formatValue(value, lengthFormat, lengthStep);
		}

		public String formatLengthWithUnit(double value, boolean includeUnit) {
			String text = formatLength(value);
			if (includeUnit) {
				text = text + " " + suffix;
			}
			return text;
		}

		/**
		 * Imperial units use fractionStep here, so they round to sixteenths of an inch rather than
		 * the lengthStep used by formatLength.
		 */
		public String formatPrecise(double value) {
			return formatValue(value, preciseFormat, fractionStep);
		}

		public String formatPreciseWithUnit(double value, boolean includeUnit) {
			String text = formatValue(value, preciseFormat, fractionStep);
			if (includeUnit) {
				text = text + " " + suffix;
			}
			return text;
		}

		/**
		 * FEET is not imperial by the lengthFormat rule but still reports square feet; every other
		 * non-imperial unit, RAW and ANGLE included, reports square metres.
		 */
		public String areaSuffix() {
			return imperial || this == FEET ? "Ft\u00B2" : "m\u00B2";
		}
	}
}
