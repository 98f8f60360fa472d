package app.drawing;

import app.core.Geometry;
import app.floorplan.edge.Plan;

public final class RenderDefaults {

    /** Current HiDPI font scaling percentage for rendering. */
    public static int scalePercent = 100;

    /** Zoom used in automatic zoom mode when non-zero. */
    public static double cachedZoom;

    /** Resolves current zoom value; automatic mode (2) prefers a non-zero cached zoom. */
    public static double currentZoom() {
        // Any mode other than 2 always returns defaultZoom.
        if (RenderDefaults.zoomMode != 2) return RenderDefaults.defaultZoom;
        // A cachedZoom of 0 counts as unset, so mode 2 falls back to defaultZoom.
        return RenderDefaults.cachedZoom == 0 ? RenderDefaults.defaultZoom :
                RenderDefaults.cachedZoom;
    }

    public static int fillColor = 0xFF00;
    public static int lineColor = 0x73DE7A;
    public static int altColor = 0x6600;
    public static int defaultColor = -1;

    public static String fontFamily = null;
    public static boolean showLabels = true;
    public static boolean showSymbols = true;
    public static boolean showAxes = true;
    public static Plan.LengthUnit drawMode = Plan.LengthUnit.CM;
    public static boolean invertSelection = false;
    public static double rotationAngle =  0.;
    public static boolean invertColors = false;
    public static boolean smoothing = false;
    public static double offsetValue = 0;
    public static boolean antialias = true;
    public static boolean showBorder = true;
    public static boolean dashed = false;
    public static boolean shadowEnabled = true;

    public static boolean autoFit = true;

    public static boolean autoSave = true;

    /** Resolves whether the background should be drawn. */
    public static boolean needsBackground(final RenderStyle options, final Plan model) {
        // A restricted style shows the background only when invertSelection is set.
        return !model.isHideBackground() && options.isVisible()
                && (!options.isLight() || RenderDefaults.invertSelection);
    }

    public static String codeStart = "00";
    public static String codeEnd = "30";

    public static double lineWidth = 6;
    public static String paperType = "paper";

    public static double stepFactor = 0.5;

    /** Zoom mode; 2 uses {@link #cachedZoom} when it is set. */
    public static int zoomMode = 0;

    /** Default zoom percentage. */
    public static double defaultZoom = 100.0;

    /**
     * When true, the row count is used even for restricted styles.
     *
     * @see #visibleRows(RenderStyle)
     */
    public static boolean forceShow = false;

    /**
     * Compact mode flag, effective only when the zoom mode is not 0.
     *
     * @see #isCompactZoom()
     */
    public static boolean compactMode = false;

    public static boolean visibleOnly = true;

    public static double gridStep = 5.0f;

    public static boolean debugMode = false;

    /** Upper bound for a clamped viewport scale. */
    public static double maxScale = 100.0;

    public static boolean interactive = true;

    /** Checks whether compact mode is active. */
    public static boolean isCompactZoom() {
        return zoomMode != 0 && compactMode;
    }

    /**
     * Returns number of rows to display based on zoom mode and row visibility.
     *
     * @param style Provides current row count.
     * @return 0 to render all rows, or the style's row count otherwise.
     *
     * @see #forceShow
     */
    public static int visibleRows(final RenderStyle style) {
        // Mode 0 always returns 0 (all rows); otherwise a restricted style returns 0 unless
        // forceShow is set.
        return zoomMode != 0 &&
                (forceShow || !style.isLight())
                ? style.getLimit() : 0;
    }

    /** Sets the HiDPI font scaling percentage. Empty / blank input resets to 100%. */
    public static void setScalePercent(final String scaleString) {
        // Any non-blank text that is not an integer throws NumberFormatException, and scalePercent
        // keeps its old value.
        scalePercent = Geometry.isBlank(scaleString) ? 100 :
                Integer.parseInt(scaleString);
    }
}
