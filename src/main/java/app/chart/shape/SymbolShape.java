/*
 * Turns a text definition of a furniture symbol, looked up by key in SymbolRegistry.shapes, into
 * rules that size the shape, draw its 2D outline and build its 3D form. load splits the definition
 * on '|', tests each token against the patterns below in a fixed order and files the result in a
 * Parts object. A Parts holds actions that set sizes, flags, color slots and limits, drawSteps
 * that place anchor points and add outline elements, and styleSteps that drive the shader stacks
 * and the layer matrix. A parsed Parts is cached by key and shared by every instance that loads
 * the same key. rebuild applies the actions to one instance, and drawShape and writeStyle then
 * walk their lists in order with a running flag, so IF, ELSE and ENDIF tokens switch the following
 * steps on and off. Numbers in tokens become Value objects: a fixed number, a variable defined
 * earlier in the same definition, or a multiple of getHeight3().
 */
package app.chart.shape;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.ColorPalette;
import app.drawing.RenderStyle;
import app.export.dxf.DxfWriter;
import app.floorplan.edge.HatchPattern;
import app.floorplan.edge.Vector3;
import app.render.AppServices;
import app.render.AppServices.Labels;
import app.render.mesh.FixtureType;
import app.render.mesh.MatrixStack;
import app.render.mesh.PatchSurface;
import app.render.mesh.ShadingRenderer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reuses inherited Furniture points as its numbered anchors. It keeps per-instance state that
 * rebuild derives from a shared Parts, so two instances loaded with one key share their rules but
 * each holds its own sizes, flags and color slots.
 */
public final class SymbolShape extends Furniture {
    /**
     * Parsed definitions keyed by the name passed to load. An entry is added only after a registry
     * text was found and parsed, so a key without text is looked up again on every load. Because
     * one Parts serves many shapes, the rules keep no per-shape state and write into the
     * SymbolShape they are given.
     */
    private static final Map<String, Parts> cache = new HashMap<String, Parts>();
    /**
     * Matches a height-relative number after any leading minus has been removed. "$H" means one
     * times getHeight3() and "$0.5H" half of it; when the digit group is absent the factor is 1.
     */
    private static final Pattern SCALE_PATTERN = Pattern.compile("[$]([.0-9]+)?H");
    /**
     * Defines a variable, for example "depth=45.5": a word name and an unsigned decimal with a
     * dot. Only tokens that do not start with '#' are tried against it, and the variable is
     * visible only to tokens that come after it.
     */
    private static final Pattern KEY_VALUE_PATTERN = Pattern.compile("(\\w+)=(\\d+([.]\\d+)?)");

    /**
     * The ratio, top, bottom, size, min, max and minYSize tokens configure the shape rather than
     * draw it; their numbers are evaluated once while parsing, so the resulting actions hold plain
     * doubles.
     */
    private static final Pattern RATIO_PATTERN = Pattern.compile("#ratio=(\\d+([.]\\d+)?)");
    /**
     * Accepts "#size=300" or "#size=300,120". The optional second number lands in group 4 and is
     * null when absent, which the Value parser turns into 0. #min and #max use the same
     * width,height layout.
     */
    private static final Pattern SIZE_PATTERN = Pattern.compile("#size=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
    private static final Pattern MIN_PATTERN = Pattern.compile("#min=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
    private static final Pattern MAX_PATTERN = Pattern.compile("#max=(\\d+([.]\\d+)?)(,(\\d+([.]\\d+)?))?");
    private static final Pattern TOP_PATTERN = Pattern.compile("#top=(\\d+([.]\\d+)?)");
    private static final Pattern BOTTOM_PATTERN = Pattern.compile("#bottom=(\\d+([.]\\d+)?)");
    /**
     * Carries two, four or six comma-separated values for a CenterRule. The pattern accepts any
     * count, but load only builds a rule for those three counts.
     */
    private static final Pattern EXTEND_PATTERN = Pattern.compile("#extend=([0-9,.-]+)");
    /**
     * A comma list of allowed widths such as "#widths=60,80,100"; #heights has the same form. Each
     * entry is resolved by parseValues while parsing.
     */
    private static final Pattern WIDTHS_PATTERN = Pattern.compile("#widths=((\\d+([.]\\d+)?,?)+)");
    private static final Pattern HEIGHTS_PATTERN = Pattern.compile("#heights=((\\d+([.]\\d+)?,?)+)");

    /**
     * The lazy group still takes the whole rest of the token, because matches() must consume all
     * of it.
     */
    private static final Pattern SIZE_KEY_PATTERN = Pattern.compile("#sizeKey=(.*?)");
    private static final Pattern MIN_Y_PATTERN = Pattern.compile("#minYSize=(\\d+([.]\\d+)?)");

    /**
     * "V<anchor>:<values>" places an anchor. The codes tl, tr, bl, br and 1–5 appear in every
     * drawing pattern and are turned into an index by toCorner. The value list is split on commas,
     * so a comma here separates values and cannot act as a decimal mark.
     */
    private static final Pattern VERTEX_PATTERN = Pattern.compile("V(tl|tr|bl|br|[1-5]):([$0-9a-zA-Z,.-]+)");
    /**
     * "M<anchor>" with optional settings, for example "Mtl:f2". Group 2 accepts any text;
     * ElementBase decides what it means.
     */
    private static final Pattern MOVE_PATTERN = Pattern.compile("M(tl|tr|bl|br|[1-5]):?(f?.*?)?");
    /**
     * "L<anchor>" with no settings; load turns it into a MoveRule.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("L(tl|tr|bl|br|[1-5])");
    /**
     * "SL<from>:<to>,[thickness,]<style>,<offset>[,<hex>]", for example "SLtl:br,3,dash,10". Group
     * 4 is the optional thickness, group 5 the style name, group 6 the signed offset and group 9
     * the optional six-digit color.
     */
    private static final Pattern SET_LINE_PATTERN = Pattern.compile("SL(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]),((\\d+),)?([a-z]+),(-?\\d+([.]\\d+)?)(,([0-9a-f]{6}))?");
    private static final Pattern SET_MARK_PATTERN = Pattern.compile("SM(tl|tr|bl|br|[1-5])");
    private static final Pattern LINE_TO_PATTERN = Pattern.compile("A(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5])");
    /**
     * "C<a>:<b>:<c>" with three anchor codes. Tokens such as CLOSE, CI:, CI2:, C.b and a C3: with
     * one hex value also begin with C but fail here, because each lacks an anchor code or the two
     * further colon-separated corners.
     */
    private static final Pattern TRIANGLE_PATTERN = Pattern.compile("C(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5])");
    /**
     * "CI:<anchor>:<value>[:<settings>]"; the settings are at most an 'f' and one digit, for
     * example "CI:2:$0.5H:f1".
     */
    private static final Pattern SHAPE_ELEMENT_PATTERN = Pattern.compile("CI:(tl|tr|bl|br|[1-5]):([$0-9a-zA-Z,.-]+):?(f?\\d?)?");
    /**
     * "CI2:<from>:<to>[:<settings>]" with the same short settings as CI:.
     */
    private static final Pattern SHAPE_AUTO_PATTERN = Pattern.compile("CI2:(tl|tr|bl|br|[1-5]):(tl|tr|bl|br|[1-5]):?(f?\\d?)?");

    /**
     * "T<align>:<text>:<heightScale>:<x>:<y>[:<hex>]" with align 0–2 and unsigned decimals for the
     * three numbers. The lazy text group takes the shortest text for which the rest of the token
     * still matches.
     */
    private static final Pattern TEXT_AT_PATTERN = Pattern.compile("T([0-2]):(.+?):(\\d+([.]\\d+)?):(\\d+([.]\\d+)?):(\\d+([.]\\d+)?)(:([0-9a-fA-F]{6}))?");

    /**
     * "STR:s:<n>" or "STR:m:<n>"; 's' sets the reversed flag of the GradientRule.
     */
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("STR:([sm]):(\\d+([.]\\d+)?)");
    /**
     * "COL:" followed by comma-separated entries, each checked separately against COLOR_PATTERN.
     */
    private static final Pattern COLOR_LIST_PATTERN = Pattern.compile("COL:(.+)");
    /**
     * One color entry: six hex digits, optionally followed by ":<label>:e" or ":<label>:n", for
     * example "a0b0c0:seat:e".
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("([0-9a-fA-F]{6})(:(.+?):([en]))?");
    /**
     * "CP:<digit>:<code>" maps a color slot digit to a code that getItem later hands to
     * ColorPalette.fromCode.
     */
    private static final Pattern PALETTE_PATTERN = Pattern.compile("CP:([0-9]):(\\d+)");
    /**
     * "R" with four anchors, each with an optional ";<offset>", then optional settings, for
     * example "Rtl;5:tr:br;-5:bl:f2". An absent offset is a null group, which Value reads as 0.
     */
    private static final Pattern QUAD_PATTERN = Pattern.compile("R(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:(tl|tr|bl|br|[1-5]);?([0-9a-zA-Z,.-]+)?:?(f?.*d?)?");

    /**
     * "IF<key><op><value>" with an optional "and"/"or" second test on width or height, for example
     * "IFwidth>=100andheight<50". Listing ">" before ">=" does not matter: the value class has no
     * '=', so matches() backtracks to the two-character operator.
     */
    private static final Pattern CONDITION_PATTERN = Pattern.compile("IF(width|height|top|bottom)(>|<|=|>=|<=)([0-9a-zA-Z,.-]+)((and|or)(width|height)(>|<|=|>=|<=)([0-9a-zA-Z,.-]+))?");

    /**
     * The patterns from here on describe the 3D form and feed styleSteps.
     */
    private static final Pattern MODEL_3D_PATTERN = Pattern.compile("MOD3D:(.+?)");
    private static final Pattern EXTRUDE_PATTERN = Pattern.compile("EXT3D:(.+?):([0-9,-]+?)(:([0-9.]+))?");
    /**
     * Matches exactly "ST.r", "ST.po" and so on. "ST.r" followed by more text is something else:
     * "ST.r5" matches SET_PATTERN as a right alignment of 5, and "ST.rX:…" matches ROTATE_PATTERN.
     */
    private static final Pattern STACK_PATTERN = Pattern.compile("ST[.](r|po|pu|puB|puC|scB|scBC|scC)");
    private static final Pattern SET_PATTERN = Pattern.compile("ST[.](u|d|l|r|f|b)([0-9a-zA-Z,.-]+)");
    /**
     * "ST.r<axis>:<angle>:<a>:<b>", where <a> and <b> are each "<offset>,<scale>". load reads
     * index 1 of the split as the scale and index 0 as the offset, so the scale part has to be
     * present; an empty offset before the comma counts as 0. ST.t, BS, BCS, BO and CS use the same
     * pairs.
     */
    private static final Pattern ROTATE_PATTERN = Pattern.compile("ST[.]r(X|Y|Z):([0-9a-zA-Z.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
    private static final Pattern TRANSLATE_PATTERN = Pattern.compile("ST[.]t:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
    private static final Pattern BASE_SHIFT_PATTERN = Pattern.compile("BS:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
    private static final Pattern BASE_CORNER_SHIFT_PATTERN = Pattern.compile("BCS:([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
    private static final Pattern BASE_PATTERN = Pattern.compile("B[.](b|po|pu)");
    private static final Pattern BASE_CORNER_PATTERN = Pattern.compile("BC[.](b|po|pu)");
    /**
     * The three letters pick a corner: first f or b, then l or r, then b or t; CornerRule turns
     * them into an index from 0 to 7.
     */
    private static final Pattern BOX_CORNER_PATTERN = Pattern.compile("BO:(flb|frb|flt|frt|blb|brb|blt|brt):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)");
    /**
     * "CS:<segments>:<a>:<b>:<c>[:<k>,<k>,<k>]"; each optional key is w, d or h and chooses which
     * dimension scales the matching pair.
     */
    private static final Pattern CROSS_SECTION_PATTERN = Pattern.compile("CS:([0-9]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+):([0-9a-zA-Z,.-]+)(:([wdh]),([wdh]),([wdh]))?");
    private static final Pattern CLOSE_PATTERN = Pattern.compile("C[.](b)");
    private static final Pattern PALETTE_INDEX_PATTERN = Pattern.compile("C3:([0-9a-f]+)");
    /**
     * "V3:<face>:0" or ":1". These tokens reach this pattern because their second colon keeps them
     * from matching VERTEX_PATTERN, which is tried first.
     */
    private static final Pattern FACE_VISIBILITY_PATTERN = Pattern.compile("V3:(ba|ca|bu|bd|bl|br|bf|bb|ct|cb|cs):([01])");
    /**
     * "I3:b:<0|1>" or "I3:c:<0|1>".
     */
    private static final Pattern FLIP_PATTERN = Pattern.compile("I3:([bc]):([01])");

    /**
     * Indexed by toCorner: 0–3 for tl, tr, bl and br (the inherited topPoint, leftPoint,
     * rightPoint and bottomPoint), 4–7 for the digits 1–4 and 8 for the digit 5.
     */
    private final ShapePlot.Anchor[] anchors;
    /**
     * The width list from "#widths" (Sizes mode 0) and the height list from "#heights" (mode 1).
     * When one is set, setWidth or setHeight replaces the requested value with a listed one.
     */
    private Sizes startRule;
    private Sizes endRule;
    /**
     * Ratio from "#ratio"; -1 means none. When set, setWidth and setHeight keep the other
     * dimension in step, and the min, max and size rules derive heights from it if it is positive.
     */
    private double scaleFactor;
    private String label;
    /**
     * Set by "#top" and "#bottom", handed to setTop and setBottom at the end of rebuild, and
     * returned by defaultTop and defaultBottom.
     */
    private double baseWidth;
    private double baseHeight;
    /**
     * Limits from "#min" and "#max"; -1 marks a limit as unset, and the getters then fall back to
     * the inherited Furniture limits.
     */
    private double minWidth;
    private double minHeight;
    private double maxWidth;
    private double maxHeight;
    /**
     * Value from "#minYSize", returned by computeExtent; 0 when the token is absent.
     */
    private double extra;
    private boolean notRotatable;
    /**
     * Built by "#snapPoint"; getTextureFor returns its point, or null when no snap point was
     * defined.
     */
    private ShapePlot.Anchor cornerBox;
    private String name;
    /**
     * The rules of the current definition, possibly shared with other shapes through the cache;
     * only load adds to its lists.
     */
    private Parts parts;
    /**
     * Number of color slots: the larger of the COL entry count and the highest slot any draw step
     * uses plus one.
     */
    private int partCount;
    /**
     * The packed values of the COL entries, one per entry; getPointIndices returns this array.
     */
    private int[] widthSteps;
    /**
     * Per-entry labels from COL; null when no entry has a label.
     */
    private String[] labels2;
    /**
     * Per-entry enable flags from COL, created together with the labels; null means every slot is
     * enabled.
     */
    private boolean[] enabled;
    /**
     * Slot-to-code mapping from CP tokens, created when the first CP rule runs.
     */
    private Map<Integer, Integer> valueMap;
    private boolean symVert;
    /**
     * Set by a "#size" rule; load clears it before the new rules run.
     */
    private boolean snapped;
    private boolean mirrorX2;
    private boolean mirrorY2;
    private boolean hatch2;
    /**
     * The last extend rule of the definition, used only by drawDecor.
     */
    private CenterRule centerRule;

    /**
     * The anchors array holds the inherited point objects themselves, so rules that place anchors
     * move those Furniture points. The -1 values mark "no ratio" and "no limit" for the checks in
     * the getters and size rules.
     */
    public SymbolShape(int id) {
        super(id);
        this.anchors = new ShapePlot.Anchor[]{topPoint, leftPoint, rightPoint, bottomPoint, tempPoint, tempPoint2, tempPoint3, tempPoint4, workPoint};
        this.scaleFactor = -1.0;
        this.baseWidth = 250.0;
        this.baseHeight = 245.0;
        this.minWidth = -1.0;
        this.minHeight = -1.0;
        this.maxWidth = -1.0;
        this.maxHeight = -1.0;
        this.extra = 0.0;
        this.notRotatable = false;
        this.symVert = false;
    }

    /**
     * Maps an anchor code to an index into anchors. The letter codes are tested first; anything
     * else is parsed as an integer, where 1–4 give 4–7 and any other number gives 8. Examples:
     * "br" gives 3, "2" gives 5, "5" gives 8. The patterns let only tl, tr, bl, br and 1–5
     * through.
     */
    private int toCorner(String key) {
        if ("tl".equals(key)) {
            return 0;
        }
        if ("tr".equals(key)) {
            return 1;
        }
        if ("bl".equals(key)) {
            return 2;
        }
        if ("br".equals(key)) {
            return 3;
        }
        switch (Integer.valueOf(key).intValue()) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 6;
            case 4:
                return 7;
            default:
                return 8;
        }
    }

    /**
     * Static so the static nested QuadRule can build its offsets with the same variable map.
     */
    private static Value parseValue(String text, Map<String, Double> vars) {
        return new Value(text, vars);
    }

    /**
     * Splits on commas and resolves each entry at once against this shape; a blank entry counts as
     * 0. Example: "60,80,100" gives {60.0, 80.0, 100.0}.
     */
    private double[] parseValues(String text, Map<String, Double> vars) {
        String[] parts2 = text.split(",");
        double[] out = new double[parts2.length];
        int i = 0;
        for (String p : parts2) {
            out[i++] = Geometry.isBlank(p) ? 0.0 : parseValue(p, vars).evaluate(this);
        }
        return out;
    }

    /**
     * Creates a fresh anchor on every call and places it with x in the third and y in the sixth
     * slot of setPoint, the same slots a two-value vertex token fills. Both values are evaluated
     * against this shape when the SnapPointRule runs during rebuild.
     */
    private void setCorners(Value x2, Value y2) {
        this.cornerBox = new ShapePlot.Anchor();
        setPoint(this.cornerBox, 0.0, 0.0, x2.evaluate(this), 0.0, 0.0, y2.evaluate(this));
    }

    /**
     * Blank text gives 0; a comma is taken as decimal mark, so "2,5" gives 2.5.
     */
    private static double parseNumber(String text) {
        return text.trim().length() == 0 ? 0.0 : Double.valueOf(text.replaceAll(",", ".")).doubleValue();
    }

    @Override
    public boolean hasChildren() {
        // Reports the flag set by "#mirrorx".
        return this.mirrorX2;
    }

    @Override
    public boolean isTextured() {
        // Reports the flag set by "#mirrory".
        return this.mirrorY2;
    }

    /**
     * True when the lower and upper limits differ in either dimension. With neither "#min" nor
     * "#max" all four are -1 and the result is false; with only "#min=100,50", minWidth 100
     * differs from maxWidth -1, so it is true.
     */
    @Override
    public boolean hasCounterpart() {
        return this.minWidth != this.maxWidth || this.minHeight != this.maxHeight;
    }

    @Override
    public double defaultBottom() {
        // Returns the value set by "#bottom", 245 when the definition has none.
        return this.baseHeight;
    }

    @Override
    public boolean isSnappable() {
        // "#notRotatable" turns snapping off whatever the inherited answer is.
        return !this.notRotatable && super.isSnappable();
    }

    @Override
    public double defaultTop() {
        // Returns the value set by "#top", 250 when the definition has none.
        return this.baseWidth;
    }

    @Override
    public boolean isSymmetric() {
        return this.symVert;
    }

    public boolean isTop() {
        // True once a "#size" rule has run during the latest load.
        return this.snapped;
    }

    /**
     * Applies the shared actions to this instance in definition order. The COL fields are cleared
     * first so that a definition without COL leaves none set. CenterRule and Sizes are held rather
     * than applied: the first serves drawDecor, the second setWidth and setHeight. Order between
     * actions matters; a "#ratio" listed after "#min" is not yet set when the minimum height is
     * derived.
     */
    private void rebuild() {
        this.widthSteps = null;
        this.labels2 = null;
        this.enabled = null;
        for (Action action : this.parts.actions) {
            // CenterRule is tested before Sizes and before the general apply, so here it is stored
            // and never applied.
            if (action instanceof CenterRule) {
                this.centerRule = (CenterRule) action;
            } else if (action instanceof Sizes) {
                Sizes sizes = (Sizes) action;
                // Mode 0 comes from "#widths" and mode 1 from "#heights"; a later token of the
                // same kind replaces an earlier one.
                if (sizes.mode == 0) {
                    this.startRule = sizes;
                } else if (sizes.mode == 1) {
                    this.endRule = sizes;
                }
            } else {
                action.apply(this);
            }
        }
        // Slot count example: COL with three entries plus a step with settings "f5" give max(3, 5
        // + 1) = 6 slots.
        this.partCount = this.widthSteps == null ? 0 : this.widthSteps.length;
        Iterator it2 = this.parts.drawSteps.iterator();
        while (it2.hasNext()) {
            int count = ((Step) it2.next()).getIndexCount();
            if (count > this.partCount) {
                this.partCount = count;
            }
        }
        // The colors array is replaced only when the slot count changes, so chosen colors survive
        // a reload of a definition with the same count; a new array starts every slot at 16777215.
        if (this.colors == null || this.colors.length != this.partCount) {
            this.colors = new int[this.partCount];
            Arrays.fill(this.colors, 16777215);
        }
        // Runs after every action so the "#top" and "#bottom" values are final; invalidate comes
        // last, after all sizes and flags are in place.
        setTop(this.baseWidth);
        setBottom(this.baseHeight);
        invalidate();
    }

    /**
     * Builds the 3D form by running styleSteps in order; a definition without style steps uses the
     * inherited form instead. The flag carried from step to step lets IF, ELSE and ENDIF enable or
     * skip the steps that follow, and draw steps run only while it is true.
     */
    @Override
    public void writeStyle(ShadingRenderer shader, MatrixStack matrix, double height) {
        if (this.parts.styleSteps.isEmpty()) {
            super.writeStyle(shader, matrix, height);
            return;
        }
        boolean active = true;
        Iterator it2 = this.parts.styleSteps.iterator();
        // Example "IFwidth>100|ST.pu|ELSE|ST.po|ENDIF" with width 80: the IF yields false so ST.pu
        // is skipped, ELSE flips the flag to true so ST.po runs, and ENDIF sets true again. An IF
        // inside a branch computes its own result and ignores the incoming flag, so IF blocks do
        // not nest.
        while (it2.hasNext()) {
            Step step = (Step) it2.next();
            active = step.shouldRun(this, active);
            if (active) {
                // Condition, ELSE and ENDIF steps are not DrawSteps; they reach apply, which does
                // nothing for them.
                if (step instanceof DrawStep) {
                    ((DrawStep) step).draw(this, shader, matrix, height);
                } else {
                    step.apply(this);
                }
            }
        }
    }

    @Override
    public double computeExtent() {
        // Returns the "#minYSize" value, 0 by default.
        return this.extra;
    }

    /**
     * Selects the definition named key. A cached Parts is reused as it is; otherwise the registry
     * text is parsed token by token, each token tried against the patterns in a fixed order with
     * the first match deciding its rule. Tokens that match nothing, including '#' tokens unknown
     * to the '#' patterns, are skipped without error. A null key leaves the shape unchanged, and a
     * key missing from the registry leaves an empty Parts that is neither cached nor applied.
     */
    public void load(String key) {
        if (key == null) {
            return;
        }
        this.name = key;
        // Cleared before any rule runs, so only a "#size" rule of the new definition sets it
        // again.
        this.snapped = false;
        this.parts = cache.get(key);
        if (this.parts != null) {
            rebuild();
            return;
        }
        this.parts = new Parts();
        String text = SymbolRegistry.shapes.get(key);
        if (text == null) {
            return;
        }
        // Variables from "name=value" tokens seen so far. A Value looks its name up when it is
        // built, so a variable has to appear before the tokens that use it; defining a name twice
        // changes it only for later tokens.
        Map<String, Double> vars = new HashMap<String, Double>();
        // A Value built from null, which evaluates to 0; it fills the slots that short vertex and
        // extend lists leave out.
        Value zero = new Value(null, vars);
        int tokenStart = 0;
        int length = text.length();
        // the definition is a list of tokens separated by '|'
        for (int cursor = 0; cursor <= length; cursor++) {
            // Letting the cursor reach length flushes the final token, which has no trailing '|'.
            // Two bars in a row give an empty token that matches nothing and is skipped.
            if (cursor == length || text.charAt(cursor) == '|') {
                String token = text.substring(tokenStart, cursor);
                tokenStart = cursor + 1;
                Matcher matcher = RATIO_PATTERN.matcher(token);
                if (matcher.matches()) {
                    // Numeric '#' values are fixed while parsing; evaluate(this) only consults the
                    // shape for $H values.
                    this.parts.actions.add(new ScaleRule(parseValue(matcher.group(1), vars).evaluate(this)));
                } else {
                    Matcher matcher2 = TOP_PATTERN.matcher(token);
                    if (matcher2.matches()) {
                        this.parts.actions.add(new TopRule(parseValue(matcher2.group(1), vars).evaluate(this)));
                    } else {
                        Matcher matcher3 = BOTTOM_PATTERN.matcher(token);
                        if (matcher3.matches()) {
                            this.parts.actions.add(new BottomRule(parseValue(matcher3.group(1), vars).evaluate(this)));
                        } else {
                            Matcher matcher4 = WIDTHS_PATTERN.matcher(token);
                            if (matcher4.matches()) {
                                // Mode 0 is the width list; rebuild stores it as startRule.
                                this.parts.actions.add(new Sizes(0, parseValues(matcher4.group(1), vars)));
                            } else {
                                Matcher matcher5 = HEIGHTS_PATTERN.matcher(token);
                                if (matcher5.matches()) {
                                    // Mode 1 is the height list; rebuild stores it as endRule.
                                    this.parts.actions.add(new Sizes(1, parseValues(matcher5.group(1), vars)));
                                } else {
                                    Matcher matcher6 = SIZE_PATTERN.matcher(token);
                                    if (matcher6.matches()) {
                                        // For "#size=300" group 4 is null and the fallback height
                                        // is 0; the fallback is used only when no positive ratio
                                        // is set.
                                        this.parts.actions.add(new SizeRule(parseValue(matcher6.group(1), vars).evaluate(this), parseValue(matcher6.group(4), vars).evaluate(this)));
                                    } else {
                                        Matcher matcher7 = MIN_PATTERN.matcher(token);
                                        if (matcher7.matches()) {
                                            this.parts.actions.add(new MinSizeRule(parseValue(matcher7.group(1), vars).evaluate(this), parseValue(matcher7.group(4), vars).evaluate(this)));
                                        } else {
                                            Matcher matcher8 = MAX_PATTERN.matcher(token);
                                            if (matcher8.matches()) {
                                                this.parts.actions.add(new MaxSizeRule(parseValue(matcher8.group(1), vars).evaluate(this), parseValue(matcher8.group(4), vars).evaluate(this)));
                                            } else {
                                                Matcher matcher9 = MIN_Y_PATTERN.matcher(token);
                                                if (matcher9.matches()) {
                                                    this.parts.actions.add(new ExtentRule(parseValue(matcher9.group(1), vars).evaluate(this)));
                                                } else if ("#mirrorx".equals(token)) {
                                                    this.parts.actions.add(new MirrorXRule(true));
                                                } else if ("#mirrory".equals(token)) {
                                                    this.parts.actions.add(new MirrorYRule(true));
                                                } else if ("#hatch".equals(token)) {
                                                    this.parts.actions.add(new HatchRule(true));
                                                } else if ("#notRotatable".equals(token)) {
                                                    this.parts.actions.add(new NotRotatableRule());
                                                } else if ("#symVert".equals(token)) {
                                                    this.parts.actions.add(new SymmetricRule());
                                                } else if ("#axisY".equals(token)) {
                                                    this.parts.actions.add(new AxisYRule());
                                                } else if (token.startsWith("#snapPoint=")) {
                                                    // The text after "#snapPoint=" is split on commas;
                                                    // the first two parts become x and y and any further
                                                    // parts are ignored.
                                                    String[] coords = token.substring(11).split(",");
                                                    this.parts.actions.add(new SnapPointRule(parseValue(coords[0], vars), parseValue(coords[1], vars)));
                                                } else {
                                                    Matcher matcher10 = EXTEND_PATTERN.matcher(token);
                                                    if (matcher10.matches()) {
                                                        // Extend rules always target anchor index 4, the one
                                                        // the digit 1 selects.
                                                        int offset = toCorner("1");
                                                        String[] parts2 = matcher10.group(1).split(",");
                                                        // Two values fill the same slots as a two-value
                                                        // vertex token: the third and the sixth, with the
                                                        // rest 0.
                                                        if (parts2.length == 2) {
                                                            List<Action> list = this.parts.actions;
                                                            CenterRule centerRule2 = new CenterRule(offset, zero, zero, parseValue(parts2[0], vars), zero, zero, parseValue(parts2[1], vars));
                                                            list.add(centerRule2);
                                                        } else if (parts2.length == 4) {
                                                            List<Action> list2 = this.parts.actions;
                                                            CenterRule centerRule3 = new CenterRule(offset, parseValue(parts2[0], vars), zero, parseValue(parts2[1], vars), parseValue(parts2[2], vars), zero, parseValue(parts2[3], vars));
                                                            list2.add(centerRule3);
                                                        } else if (parts2.length == 6) {
                                                            this.parts.actions.add(new CenterRule(offset, parseValue(parts2[0], vars), parseValue(parts2[1], vars), parseValue(parts2[2], vars), parseValue(parts2[3], vars), parseValue(parts2[4], vars), parseValue(parts2[5], vars)));
                                                        }
                                                    } else {
                                                        Matcher matcher11 = SIZE_KEY_PATTERN.matcher(token);
                                                        if (matcher11.matches()) {
                                                            String labelKey = matcher11.group(1);
                                                            // A blank key after "#sizeKey=" adds no rule.
                                                            if (!Geometry.isBlank(labelKey)) {
                                                                this.parts.actions.add(new LabelRule(labelKey));
                                                            }
                                                        } else {
                                                            Matcher matcher12 = PALETTE_PATTERN.matcher(token);
                                                            if (matcher12.matches()) {
                                                                this.parts.actions.add(new MappingRule(Integer.valueOf(matcher12.group(1)).intValue(), Integer.valueOf(matcher12.group(2)).intValue()));
                                                            } else if (!token.startsWith("#")) {
                                                                Matcher matcher13 = KEY_VALUE_PATTERN.matcher(token);
                                                                if (matcher13.matches()) {
                                                                    // parseNumber accepts a comma, but the pattern only
                                                                    // lets digits and a dot through, so "w=1.5" stores
                                                                    // 1.5.
                                                                    vars.put(matcher13.group(1), Double.valueOf(parseNumber(matcher13.group(2))));
                                                                } else {
                                                                    Matcher matcher14 = VERTEX_PATTERN.matcher(token);
                                                                    if (matcher14.matches()) {
                                                                        // Two, four or six entries decide how many setPoint
                                                                        // slots come from the token; any other count adds no
                                                                        // step. Example "V1:40,20" puts setPoint(anchor 4,
                                                                        // 0, 0, 40, 0, 0, 20) into drawSteps.
                                                                        int target = toCorner(matcher14.group(1));
                                                                        String[] parts3 = matcher14.group(2).split(",");
                                                                        if (parts3.length == 2) {
                                                                            List<Step> list3 = this.parts.drawSteps;
                                                                            PointRule pointRule = new PointRule(target, zero, zero, parseValue(parts3[0], vars), zero, zero, parseValue(parts3[1], vars));
                                                                            list3.add(pointRule);
                                                                        } else if (parts3.length == 4) {
                                                                            List<Step> list4 = this.parts.drawSteps;
                                                                            PointRule pointRule2 = new PointRule(target, parseValue(parts3[0], vars), zero, parseValue(parts3[1], vars), parseValue(parts3[2], vars), zero, parseValue(parts3[3], vars));
                                                                            list4.add(pointRule2);
                                                                        } else if (parts3.length == 6) {
                                                                            List<Step> list5 = this.parts.drawSteps;
                                                                            PointRule pointRule3 = new PointRule(target, parseValue(parts3[0], vars), parseValue(parts3[1], vars), parseValue(parts3[2], vars), parseValue(parts3[3], vars), parseValue(parts3[4], vars), parseValue(parts3[5], vars));
                                                                            list5.add(pointRule3);
                                                                        }
                                                                    } else {
                                                                        Matcher matcher15 = GRADIENT_PATTERN.matcher(token);
                                                                        if (matcher15.matches()) {
                                                                            // The strength stays a Value, so a $H strength
                                                                            // follows the shape's current height when drawn.
                                                                            this.parts.drawSteps.add(new GradientRule("s".equals(matcher15.group(1)), parseValue(matcher15.group(2), vars)));
                                                                        } else {
                                                                            Matcher matcher16 = MOVE_PATTERN.matcher(token);
                                                                            if (matcher16.matches()) {
                                                                                // Group 2 may be empty; ElementBase reads empty or
                                                                                // null settings as unfilled with no slot.
                                                                                this.parts.drawSteps.add(new StartShapeRule(toCorner(matcher16.group(1)), matcher16.group(2)));
                                                                            } else {
                                                                                Matcher matcher17 = LINE_PATTERN.matcher(token);
                                                                                if (matcher17.matches()) {
                                                                                    // An "L" token becomes a MoveRule, which calls
                                                                                    // moveTo on the anchor.
                                                                                    this.parts.drawSteps.add(new MoveRule(toCorner(matcher17.group(1))));
                                                                                } else {
                                                                                    Matcher matcher18 = SET_LINE_PATTERN.matcher(token);
                                                                                    if (matcher18.matches()) {
                                                                                        // Without the optional thickness group the stroke
                                                                                        // width is 7; PolygonRule uses it only to scale the
                                                                                        // dash lengths.
                                                                                        double thickness = Geometry.isBlank(matcher18.group(4)) ? 7.0d : parseValue(matcher18.group(4), vars).evaluate(this);
                                                                                        List<Step> list6 = this.parts.drawSteps;
                                                                                        PolygonRule polygonRule = new PolygonRule(toCorner(matcher18.group(1)), toCorner(matcher18.group(2)), thickness, matcher18.group(5), parseValue(matcher18.group(6), vars).evaluate(this), matcher18.group(9));
                                                                                        list6.add(polygonRule);
                                                                                    } else {
                                                                                        Matcher matcher19 = SET_MARK_PATTERN.matcher(token);
                                                                                        // SM<anchor> is tried before the SMC prefixes; "SMC"
                                                                                        // cannot match it because C is not an anchor code.
                                                                                        if (matcher19.matches()) {
                                                                                            this.parts.drawSteps.add(new FinishPointRule(toCorner(matcher19.group(1))));
                                                                                        } else if (token.startsWith("SMC2")) {
                                                                                            this.parts.drawSteps.add(new CloseLineRule());
                                                                                        } else if (token.startsWith("SMC")) {
                                                                                            this.parts.drawSteps.add(new ClosePendingRule());
                                                                                        } else {
                                                                                            Matcher matcher20 = LINE_TO_PATTERN.matcher(token);
                                                                                            if (matcher20.matches()) {
                                                                                                this.parts.drawSteps.add(new LineRule(toCorner(matcher20.group(1)), toCorner(matcher20.group(2))));
                                                                                            } else {
                                                                                                Matcher matcher21 = TRIANGLE_PATTERN.matcher(token);
                                                                                                if (matcher21.matches()) {
                                                                                                    this.parts.drawSteps.add(new TriangleRule(toCorner(matcher21.group(1)), toCorner(matcher21.group(2)), toCorner(matcher21.group(3))));
                                                                                                } else if (token.equals("CLOSE")) {
                                                                                                    this.parts.drawSteps.add(new CloseStep());
                                                                                                } else {
                                                                                                    Matcher matcher22 = SHAPE_ELEMENT_PATTERN.matcher(token);
                                                                                                    if (matcher22.matches()) {
                                                                                                        // The offset stays a Value, so a $H offset follows
                                                                                                        // the shape's height at draw time.
                                                                                                        this.parts.drawSteps.add(new ShapeElementRule(toCorner(matcher22.group(1)), parseValue(matcher22.group(2), vars), matcher22.group(3)));
                                                                                                    } else {
                                                                                                        Matcher matcher23 = SHAPE_AUTO_PATTERN.matcher(token);
                                                                                                        if (matcher23.matches()) {
                                                                                                            this.parts.drawSteps.add(new ShapeAutoRule(toCorner(matcher23.group(1)), toCorner(matcher23.group(2)), matcher23.group(3)));
                                                                                                        } else {
                                                                                                            Matcher matcher24 = TEXT_AT_PATTERN.matcher(token);
                                                                                                            if (matcher24.matches()) {
                                                                                                                this.parts.drawSteps.add(new TextAtRule(matcher24.group(2), parseValue(matcher24.group(3), vars), parseValue(matcher24.group(5), vars), parseValue(matcher24.group(7), vars), Integer.valueOf(matcher24.group(1)).intValue(), matcher24.group(10)));
                                                                                                            } else {
                                                                                                                Matcher matcher25 = COLOR_LIST_PATTERN.matcher(token);
                                                                                                                if (matcher25.matches()) {
                                                                                                                    // Entries are split on commas first, so a label
                                                                                                                    // cannot contain a comma, and an entry that fails
                                                                                                                    // COLOR_PATTERN keeps 0. The label and flag arrays
                                                                                                                    // appear at the first labeled entry, sized for all
                                                                                                                    // entries, leaving unlabeled ones null and false.
                                                                                                                    // Example "COL:a0a0a0:seat:e,b0b0b0" gives two
                                                                                                                    // values, labels {seat, null} and flags {true,
                                                                                                                    // false}.
                                                                                                                    String[] codes = matcher25.group(1).split(",");
                                                                                                                    int[] rgb = new int[codes.length];
                                                                                                                    boolean[] flags = null;
                                                                                                                    String[] labels3 = null;
                                                                                                                    int i = 0;
                                                                                                                    while (i < codes.length) {
                                                                                                                        Matcher matcher26 = COLOR_PATTERN.matcher(codes[i]);
                                                                                                                        if (matcher26.matches()) {
                                                                                                                            rgb[i] = Integer.valueOf(matcher26.group(1), 16).intValue();
                                                                                                                            String labelValue = matcher26.group(3);
                                                                                                                            if (labelValue != null) {
                                                                                                                                if (labels3 == null) {
                                                                                                                                    labels3 = new String[codes.length];
                                                                                                                                    flags = new boolean[codes.length];
                                                                                                                                }
                                                                                                                                labels3[i] = labelValue;
                                                                                                                                // "e" marks the entry enabled; "n" leaves it false,
                                                                                                                                // which isEnabled reports as disabled.
                                                                                                                                flags[i] = "e".equalsIgnoreCase(matcher26.group(4));
                                                                                                                            }
                                                                                                                        }
                                                                                                                        i++;
                                                                                                                    }
                                                                                                                    this.parts.actions.add(new ColorsRule(rgb, labels3, flags));
                                                                                                                } else {
                                                                                                                    Matcher matcher27 = QUAD_PATTERN.matcher(token);
                                                                                                                    if (matcher27.matches()) {
                                                                                                                        // The four offsets and the settings stay text here;
                                                                                                                        // QuadRule turns the offsets into Values with the
                                                                                                                        // same variable map.
                                                                                                                        QuadRule quadRule = new QuadRule(toCorner(matcher27.group(1)), matcher27.group(2), toCorner(matcher27.group(3)), matcher27.group(4), toCorner(matcher27.group(5)), matcher27.group(6), toCorner(matcher27.group(7)), matcher27.group(8), matcher27.group(9), vars);
                                                                                                                        this.parts.drawSteps.add(quadRule);
                                                                                                                    } else {
                                                                                                                        Matcher matcher28 = CONDITION_PATTERN.matcher(token);
                                                                                                                        if (matcher28.matches()) {
                                                                                                                            // Condition, ELSE and ENDIF steps go into both
                                                                                                                            // lists, so a branch covers the 2D steps and the 3D
                                                                                                                            // steps written between the same tokens.
                                                                                                                            ConditionStep conditionStep = new ConditionStep(matcher28.group(1), matcher28.group(2), parseValue(matcher28.group(3), vars), matcher28.group(5), matcher28.group(6), matcher28.group(7), parseValue(matcher28.group(8), vars));
                                                                                                                            this.parts.drawSteps.add(conditionStep);
                                                                                                                            this.parts.styleSteps.add(conditionStep);
                                                                                                                        } else if ("ELSE".equals(token)) {
                                                                                                                            ElseStep elseStep = new ElseStep();
                                                                                                                            this.parts.drawSteps.add(elseStep);
                                                                                                                            this.parts.styleSteps.add(elseStep);
                                                                                                                        } else if ("ENDIF".equals(token)) {
                                                                                                                            EndIfStep endIfStep = new EndIfStep();
                                                                                                                            this.parts.drawSteps.add(endIfStep);
                                                                                                                            this.parts.styleSteps.add(endIfStep);
                                                                                                                        } else {
                                                                                                                            Matcher matcher29 = STACK_PATTERN.matcher(token);
                                                                                                                            if (matcher29.matches()) {
                                                                                                                                // Only style steps are built from here on; drawShape
                                                                                                                                // never sees them.
                                                                                                                                StackRule stackRule = new StackRule(matcher29.group(1));
                                                                                                                                this.parts.styleSteps.add(stackRule);
                                                                                                                            } else {
                                                                                                                                Matcher matcher30 = SET_PATTERN.matcher(token);
                                                                                                                                if (matcher30.matches()) {
                                                                                                                                    DirectionRule directionRule = new DirectionRule(matcher30.group(1), parseValue(matcher30.group(2), vars));
                                                                                                                                    this.parts.styleSteps.add(directionRule);
                                                                                                                                } else {
                                                                                                                                    Matcher matcher31 = ROTATE_PATTERN.matcher(token);
                                                                                                                                    if (matcher31.matches()) {
                                                                                                                                        String[] xs = matcher31.group(3).split(",");
                                                                                                                                        String[] ys = matcher31.group(4).split(",");
                                                                                                                                        // Index 1 of each split is the scale and index 0 the
                                                                                                                                        // offset. Example "ST.rZ:90:0,0.5:0,1" passes 90 as
                                                                                                                                        // the angle and the point (0.5 × getWidth2, 1 ×
                                                                                                                                        // height argument).
                                                                                                                                        AxisPointRule axisPointRule = new AxisPointRule(matcher31.group(1), parseValue(matcher31.group(2), vars), parseValue(xs[1], vars), parseValue(xs[0], vars), parseValue(ys[1], vars), parseValue(ys[0], vars));
                                                                                                                                        this.parts.styleSteps.add(axisPointRule);
                                                                                                                                    } else {
                                                                                                                                        Matcher matcher32 = TRANSLATE_PATTERN.matcher(token);
                                                                                                                                        if (matcher32.matches()) {
                                                                                                                                            String[] xs2 = matcher32.group(1).split(",");
                                                                                                                                            String[] ys2 = matcher32.group(2).split(",");
                                                                                                                                            String[] zs = matcher32.group(3).split(",");
                                                                                                                                            // Example "ST.t:10,0.5:0,0:0,1" translates the layer
                                                                                                                                            // by (0.5 × getWidth2 + 10, 0, getHeight3).
                                                                                                                                            TranslateRule translateRule = new TranslateRule(parseValue(xs2[1], vars), parseValue(xs2[0], vars), parseValue(ys2[1], vars), parseValue(ys2[0], vars), parseValue(zs[1], vars), parseValue(zs[0], vars));
                                                                                                                                            this.parts.styleSteps.add(translateRule);
                                                                                                                                        } else {
                                                                                                                                            Matcher matcher33 = BASE_SHIFT_PATTERN.matcher(token);
                                                                                                                                            if (matcher33.matches()) {
                                                                                                                                                String[] xs3 = matcher33.group(1).split(",");
                                                                                                                                                String[] ys3 = matcher33.group(2).split(",");
                                                                                                                                                String[] zs2 = matcher33.group(3).split(",");
                                                                                                                                                // "BS:" builds an OffsetRule for the front stack;
                                                                                                                                                // the "BCS:" branch below builds one for the cap
                                                                                                                                                // stack.
                                                                                                                                                this.parts.styleSteps.add(new OffsetRule(false, parseValue(xs3[1], vars), parseValue(xs3[0], vars), parseValue(ys3[1], vars), parseValue(ys3[0], vars), parseValue(zs2[1], vars), parseValue(zs2[0], vars)));
                                                                                                                                            } else {
                                                                                                                                                Matcher matcher34 = BASE_CORNER_SHIFT_PATTERN.matcher(token);
                                                                                                                                                if (matcher34.matches()) {
                                                                                                                                                    String[] xs4 = matcher34.group(1).split(",");
                                                                                                                                                    String[] ys4 = matcher34.group(2).split(",");
                                                                                                                                                    String[] zs3 = matcher34.group(3).split(",");
                                                                                                                                                    OffsetRule offsetRule = new OffsetRule(true, parseValue(xs4[1], vars), parseValue(xs4[0], vars), parseValue(ys4[1], vars), parseValue(ys4[0], vars), parseValue(zs3[1], vars), parseValue(zs3[0], vars));
                                                                                                                                                    this.parts.styleSteps.add(offsetRule);
                                                                                                                                                } else {
                                                                                                                                                    Matcher matcher35 = BASE_PATTERN.matcher(token);
                                                                                                                                                    if (matcher35.matches()) {
                                                                                                                                                        // "B." tokens act on the front stack; "BC." tokens
                                                                                                                                                        // below act on the cap stack.
                                                                                                                                                        FaceRule faceRule = new FaceRule(false, matcher35.group(1));
                                                                                                                                                        this.parts.styleSteps.add(faceRule);
                                                                                                                                                    } else {
                                                                                                                                                        Matcher matcher36 = BASE_CORNER_PATTERN.matcher(token);
                                                                                                                                                        if (matcher36.matches()) {
                                                                                                                                                            FaceRule faceRule2 = new FaceRule(true, matcher36.group(1));
                                                                                                                                                            this.parts.styleSteps.add(faceRule2);
                                                                                                                                                        } else {
                                                                                                                                                            Matcher matcher37 = CROSS_SECTION_PATTERN.matcher(token);
                                                                                                                                                            if (matcher37.matches()) {
                                                                                                                                                                String[] xs5 = matcher37.group(2).split(",");
                                                                                                                                                                String[] ys5 = matcher37.group(3).split(",");
                                                                                                                                                                String[] zs4 = matcher37.group(4).split(",");
                                                                                                                                                                // Groups 6–8 are null when the key suffix is absent;
                                                                                                                                                                // ProfileRule then uses w, d and h.
                                                                                                                                                                ProfileRule profileRule = new ProfileRule(Integer.parseInt(matcher37.group(1)), parseValue(xs5[1], vars), parseValue(xs5[0], vars), parseValue(ys5[1], vars), parseValue(ys5[0], vars), parseValue(zs4[1], vars), parseValue(zs4[0], vars), matcher37.group(6), matcher37.group(7), matcher37.group(8));
                                                                                                                                                                this.parts.styleSteps.add(profileRule);
                                                                                                                                                            } else {
                                                                                                                                                                Matcher matcher38 = CLOSE_PATTERN.matcher(token);
                                                                                                                                                                if (matcher38.matches()) {
                                                                                                                                                                    PathCloseRule pathCloseRule = new PathCloseRule(matcher38.group(1));
                                                                                                                                                                    this.parts.styleSteps.add(pathCloseRule);
                                                                                                                                                                } else {
                                                                                                                                                                    Matcher matcher39 = PALETTE_INDEX_PATTERN.matcher(token);
                                                                                                                                                                    if (matcher39.matches()) {
                                                                                                                                                                        // The hex text is kept as a string; PaletteIndexRule
                                                                                                                                                                        // decides at draw time whether it is a slot or a
                                                                                                                                                                        // packed value.
                                                                                                                                                                        PaletteIndexRule paletteIndexRule = new PaletteIndexRule(matcher39.group(1));
                                                                                                                                                                        this.parts.styleSteps.add(paletteIndexRule);
                                                                                                                                                                    } else {
                                                                                                                                                                        Matcher matcher40 = FACE_VISIBILITY_PATTERN.matcher(token);
                                                                                                                                                                        if (matcher40.matches()) {
                                                                                                                                                                            FaceVisibilityRule faceVisibilityRule = new FaceVisibilityRule(matcher40.group(1), "1".equals(matcher40.group(2)));
                                                                                                                                                                            this.parts.styleSteps.add(faceVisibilityRule);
                                                                                                                                                                        } else {
                                                                                                                                                                            Matcher matcher41 = BOX_CORNER_PATTERN.matcher(token);
                                                                                                                                                                            if (matcher41.matches()) {
                                                                                                                                                                                String[] xs6 = matcher41.group(2).split(",");
                                                                                                                                                                                String[] ys6 = matcher41.group(3).split(",");
                                                                                                                                                                                String[] zs5 = matcher41.group(4).split(",");
                                                                                                                                                                                CornerRule cornerRule = new CornerRule(matcher41.group(1), parseValue(xs6[1], vars), parseValue(xs6[0], vars), parseValue(ys6[1], vars), parseValue(ys6[0], vars), parseValue(zs5[1], vars), parseValue(zs5[0], vars));
                                                                                                                                                                                this.parts.styleSteps.add(cornerRule);
                                                                                                                                                                            }
                                                                                                                                                                            // The last four patterns are tried one after another
                                                                                                                                                                            // instead of as an else chain; their prefixes BO:,
                                                                                                                                                                            // MOD3D:, EXT3D: and I3: differ, so a token matches
                                                                                                                                                                            // at most one of them.
                                                                                                                                                                            Matcher matcher42 = MODEL_3D_PATTERN.matcher(token);
                                                                                                                                                                            if (matcher42.matches()) {
                                                                                                                                                                                FixtureRule fixtureRule = new FixtureRule(matcher42.group(1));
                                                                                                                                                                                this.parts.styleSteps.add(fixtureRule);
                                                                                                                                                                            }
                                                                                                                                                                            Matcher matcher43 = EXTRUDE_PATTERN.matcher(token);
                                                                                                                                                                            if (matcher43.matches()) {
                                                                                                                                                                                // Group 1 names the data to load, group 2 is the
                                                                                                                                                                                // index list and group 4 the optional scale.
                                                                                                                                                                                TextRule textRule = new TextRule(matcher43.group(1), matcher43.group(2), matcher43.group(4));
                                                                                                                                                                                this.parts.styleSteps.add(textRule);
                                                                                                                                                                            }
                                                                                                                                                                            Matcher matcher44 = FLIP_PATTERN.matcher(token);
                                                                                                                                                                            if (matcher44.matches()) {
                                                                                                                                                                                FlipRule flipRule = new FlipRule(matcher44.group(1), "1".equals(matcher44.group(2)));
                                                                                                                                                                                this.parts.styleSteps.add(flipRule);
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Caching happens only here, after the whole text was parsed; the new Parts is then
        // applied to this shape by rebuild exactly like a cached one.
        cache.put(key, this.parts);
        rebuild();
    }

    @Override
    protected void drawShape(RenderStyle renderStyle) {
        boolean active = true;
        Iterator it2 = this.parts.drawSteps.iterator();
        while (it2.hasNext()) {
            Step step = (Step) it2.next();
            active = step.shouldRun(this, active);
            if (active) {
                step.apply(this);
            }
        }
    }

    @Override
    public void drawDecor(BoundingBox bounds) {
        // Only the last extend rule counts; without one the bounds stay unchanged.
        CenterRule centerRule2 = this.centerRule;
        if (centerRule2 == null) {
            return;
        }
        centerRule2.draw(this, bounds);
    }

    @Override
    protected void setHeight(double height) {
        Sizes sizes = this.endRule;
        if (sizes != null) {
            height = sizes.pick(height);
        }
        super.setHeight(height);
        if (this.scaleFactor != -1.0) {
            super.setWidth(height * this.scaleFactor);
        }
    }

    @Override
    public String getName(int index) {
        // Returns the translated label of a COL entry, or null when there are no labels, the index
        // is past the end or that entry has none.
        return (this.labels2 == null || index >= this.labels2.length || this.labels2[index] == null) ? null : Labels.forKey(this.labels2[index]);
    }

    @Override
    protected void setWidth(double width) {
        Sizes sizes = this.startRule;
        if (sizes != null) {
            width = sizes.pick(width);
        }
        super.setWidth(width);
        if (this.scaleFactor != -1.0) {
            super.setHeight(width / this.scaleFactor);
        }
    }

    @Override
    public int[] getPointIndices() {
        // Returns the COL values array itself, or null when the definition has no COL.
        return this.widthSteps;
    }

    @Override
    public int getCount() {
        if (hasCounterpart()) {
            return this.scaleFactor == 1.0 ? 1 : 2;
        }
        return 0;
    }

    @Override
    public HatchPattern[] getHatches() {
        if (this.hatch2) {
            return HatchPattern.values();
        }
        return null;
    }

    @Override
    public double getMaxHeight() {
        return Geometry.isZero(this.maxHeight - -1.0d) ? super.getMaxHeight() : this.maxHeight;
    }

    @Override
    public double getMaxWidth() {
        return Geometry.isZero(this.maxWidth - -1.0d) ? super.getMaxWidth() : this.maxWidth;
    }

    @Override
    public double getMinHeight() {
        return Geometry.isZero(this.minHeight - -1.0d) ? super.getMinHeight() : this.minHeight;
    }

    @Override
    public double getMinWidth() {
        return Geometry.isZero(this.minWidth - -1.0d) ? super.getMinWidth() : this.minWidth;
    }

    @Override
    public int getCount2() {
        // The slot count computed by rebuild.
        return this.partCount;
    }

    @Override
    public boolean isEnabled(int index) {
        return this.enabled == null || (index < this.enabled.length && this.enabled[index]);
    }

    @Override
    public String getShapeName() {
        return this.name;
    }

    @Override
    public String getSymbolKey() {
        return this.label;
    }

    @Override
    public Vector3 getTextureFor() {
        if (this.cornerBox == null) {
            return null;
        }
        return this.cornerBox.getPoint();
    }

    @Override
    public ColorPalette getItem(int index) {
        ColorPalette cp2;
        if (this.valueMap != null && this.valueMap.containsKey(Integer.valueOf(index)) && (cp2 = ColorPalette.fromCode(this.valueMap.get(Integer.valueOf(index)).intValue())) != null) {
            return cp2;
        }
        return super.getItem(index);
    }

    /**
     * Holds a "#widths" (mode 0) or "#heights" (mode 1) list. It implements Action only to travel
     * in the actions list; rebuild picks it out, and its apply does nothing.
     */
    private static final class Sizes implements Action {
        private final int mode;
        private final double[] values;

        Sizes(int mode2, double[] values2) {
            this.mode = mode2;
            this.values = values2;
        }

        /**
         * Returns the listed value at the index Geometry.nearestIndex chooses for the request; the
         * list has at least one entry because the pattern demands a number.
         */
        private double pick(double value) {
            return this.values[Geometry.nearestIndex(this.values, value)];
        }

        @Override
        public void apply(SymbolShape shape) {
        }
    }

    /**
     * "I3:b" sets the reversed flag of the front stack and "I3:c" that of the tube stack; the
     * pattern admits no other mode.
     */
    private static final class FlipRule extends DrawStep {
        private final String mode;
        private final boolean flag;

        FlipRule(String mode2, boolean flag2) {
            this.mode = mode2;
            this.flag = flag2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            switch (this.mode) {
                case "b":
                    shader.frontStack.setReversed(this.flag);
                    break;
                case "c":
                    shader.tubeStack.setReversed(this.flag);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built from "EXT3D:<name>:<indices>[:<scale>]": loads the named data into the hull stack,
     * sizes it from the shape and fills its color slots from the shape's slots.
     */
    private static final class TextRule extends DrawStep {
        private final int[] indices;
        private final double scale;
        private final String fontName;

        /**
         * A blank index list leaves indices null, so no slot colors are set when drawing. Each
         * index goes through Integer.valueOf, so "-1" is allowed; a blank scale gives 1. Example
         * "0,-1,2" fills hull slots 0 and 2 from shape colors 0 and 2 and skips slot 1.
         */
        private TextRule(String font, String indexSpec, String scaleSpec) {
            int i = 0;
            if (Geometry.isBlank(indexSpec)) {
                this.indices = null;
            } else {
                String[] parts = indexSpec.split(",");
                this.indices = new int[parts.length];
                while (true) {
                    int i2 = i;
                    if (i2 >= parts.length) {
                        break;
                    }
                    this.indices[i2] = Integer.valueOf(parts[i2]).intValue();
                    i = i2 + 1;
                }
            }
            this.scale = Geometry.isBlank(scaleSpec) ? 1.0d : Double.valueOf(scaleSpec).doubleValue();
            this.fontName = font;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // Makes the hull stack current on the layer, sets width from getWidth2, height from
            // the height argument times the scale and depth from getHeight3, then draws on a
            // duplicate of the layer aligned with alignTop(0). Example: height 100 with scale 0.5
            // sets a hull height of 50.
            layer.setShape(shader.hullStack);
            shader.hullStack.setData(AppServices.dialogs.load(this.fontName));
            shader.hullStack.setWidth(shape.getWidth2());
            shader.hullStack.setHeight(height * this.scale);
            shader.hullStack.setDepth(shape.getHeight3());
            if (this.indices != null) {
                int i = 0;
                while (i < this.indices.length) {
                    int packed = this.indices[i];
                    // -1 leaves the slot without a color
                    if (packed != -1) {
                        shader.hullStack.setIndex(shape.getColor(this.indices[i]), i);
                    }
                    i++;
                }
            }
            shader.hullStack.draw(layer.duplicate().alignTop(0.0d));
        }
    }

    /**
     * Picks the first FixtureType whose fixtureName equals the token text exactly, and lets it
     * build its geometry from getWidth2, the height argument and getHeight3.
     */
    private static final class FixtureRule extends DrawStep {
        private final FixtureType type;

        FixtureRule(String key) {
            FixtureType matched = null;
            for (FixtureType item : FixtureType.values()) {
                if (item.fixtureName.equals(key)) {
                    matched = item;
                    break;
                }
            }
            this.type = matched;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            this.type.build(shader, layer, shape.getWidth2(), height, shape.getHeight3(), shape);
        }
    }

    /**
     * Moves one corner of the front stack. Each axis is scale × dimension + offset, with X scaled
     * by getWidth2, Y by the height argument and Z by getHeight3, all read afresh on every draw.
     */
    private static final class CornerRule extends DrawStep {
        private final String corner;
        private final Value scaleX;
        private final Value offsetX;
        private final Value scaleY;
        private final Value offsetY;
        private final Value scaleZ;
        private final Value offsetZ;

        private CornerRule(String corner2, Value scaleX2, Value offsetX2, Value scaleY2, Value offsetY2, Value scaleZ2, Value offsetZ2) {
            this.corner = corner2;
            this.scaleX = scaleX2;
            this.offsetX = offsetX2;
            this.scaleY = scaleY2;
            this.offsetY = offsetY2;
            this.scaleZ = scaleZ2;
            this.offsetZ = offsetZ2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            double offsetValueX = (this.scaleX.evaluate(shape) * shape.getWidth2()) + this.offsetX.evaluate(shape);
            double offsetValueY = (this.scaleY.evaluate(shape) * height) + this.offsetY.evaluate(shape);
            double offsetValueZ = (this.scaleZ.evaluate(shape) * shape.getHeight3()) + this.offsetZ.evaluate(shape);
            // Corner index = 1 for an r, +2 for a trailing t and +4 for a leading b: "brt" gives 1
            // + 2 + 4 = 7 and "flb" gives 0.
            switch (this.corner) {
                case "blb":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 4);
                    break;
                case "blt":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 6);
                    break;
                case "brb":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 5);
                    break;
                case "brt":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 7);
                    break;
                case "flb":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 0);
                    break;
                case "flt":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 2);
                    break;
                case "frb":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 1);
                    break;
                case "frt":
                    shader.frontStack.setOffset(offsetValueX, offsetValueY, offsetValueZ, 3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows or hides faces: codes starting with 'b' address the front stack and codes starting
     * with 'c' the tube stack.
     */
    private static final class FaceVisibilityRule extends DrawStep {
        private final String face;
        private final boolean visible;

        private FaceVisibilityRule(String face2, boolean visible2) {
            this.face = face2;
            this.visible = visible2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // "ba" sets all three pair flags at once and "ca" sets tube faces 0, 1 and 2; the rest
            // map to single faces, front bf 0, bb 1, bl 2, br 3, bu 4, bd 5 and tube ct 0, cb 1,
            // cs 2.
            switch (this.face) {
                case "ba":
                    shader.frontStack.setPairFlags(this.visible, this.visible, this.visible);
                    break;
                case "bb":
                    shader.frontStack.setFaceVisible(this.visible, 1);
                    break;
                case "bd":
                    shader.frontStack.setFaceVisible(this.visible, 5);
                    break;
                case "bf":
                    shader.frontStack.setFaceVisible(this.visible, 0);
                    break;
                case "bl":
                    shader.frontStack.setFaceVisible(this.visible, 2);
                    break;
                case "br":
                    shader.frontStack.setFaceVisible(this.visible, 3);
                    break;
                case "bu":
                    shader.frontStack.setFaceVisible(this.visible, 4);
                    break;
                case "ca":
                    shader.tubeStack.setFaceVisible(this.visible, 0);
                    shader.tubeStack.setFaceVisible(this.visible, 1);
                    shader.tubeStack.setFaceVisible(this.visible, 2);
                    break;
                case "cb":
                    shader.tubeStack.setFaceVisible(this.visible, 1);
                    break;
                case "cs":
                    shader.tubeStack.setFaceVisible(this.visible, 2);
                    break;
                case "ct":
                    shader.tubeStack.setFaceVisible(this.visible, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets one packed color on the front and the tube stack, taken either from a shape color slot
     * or straight from the hex text.
     */
    private static final class PaletteIndexRule extends DrawStep {
        private final String token;

        private PaletteIndexRule(String token2) {
            this.token = token2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // a single digit refers to a color slot, anything longer is a hex color
            int baseIndex = this.token.length() == 1 ? shape.getColor(Integer.valueOf(this.token).intValue()) : Integer.valueOf(this.token, 16).intValue();
            // Both stacks receive the same value.
            shader.frontStack.setPackedColor(baseIndex);
            shader.tubeStack.setPackedColor(baseIndex);
        }
    }

    /**
     * "C.b" renders the tube stack into the current layer; the pattern allows no other mode.
     */
    private static final class PathCloseRule extends DrawStep {
        private final String mode;

        private PathCloseRule(String mode2) {
            this.mode = mode2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            if (this.mode.equals("b")) {
                shader.tubeStack.render(layer);
            }
        }
    }

    /**
     * Sets the tube stack's segment count and its three sizes. Each size is scale × unit + offset,
     * with the unit chosen by the matching key.
     */
    private static final class ProfileRule extends DrawStep {
        private final int index;
        private final Value scaleA;
        private final Value offsetA;
        private final Value scaleB;
        private final Value offsetB;
        private final Value scaleC;
        private final Value offsetC;
        private final String widthKey;
        private final String depthKey;
        private final String heightKey;

        private ProfileRule(int index2, Value scaleA2, Value offsetA2, Value scaleB2, Value offsetB2, Value scaleC2, Value offsetC2, String widthKey2, String depthKey2, String heightKey2) {
            this.index = index2;
            this.scaleA = scaleA2;
            this.offsetA = offsetA2;
            this.scaleB = scaleB2;
            this.offsetB = offsetB2;
            this.scaleC = scaleC2;
            this.offsetC = offsetC2;
            this.widthKey = Geometry.isBlank(widthKey2) ? "w" : widthKey2;
            this.depthKey = Geometry.isBlank(depthKey2) ? "d" : depthKey2;
            this.heightKey = Geometry.isBlank(heightKey2) ? "h" : heightKey2;
        }

        /**
         * "w" gives getWidth2, "d" gives getHeight3, and "h" or any other key gives the height
         * argument.
         */
        private static double unitFor(SymbolShape shape, String key, double fallback) {
            if ("w".equals(key)) {
                return shape.getWidth2();
            }
            if ("d".equals(key)) {
                return shape.getHeight3();
            }
            return fallback;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // The second pair drives depth and the third drives height. With default keys,
            // "CS:8:0,1:0,0.5:10,0" gives width = getWidth2, depth = half of getHeight3 and height
            // = 10.
            shader.tubeStack.setSegments(this.index);
            shader.tubeStack.setWidth((this.scaleA.evaluate(shape) * unitFor(shape, this.widthKey, height)) + this.offsetA.evaluate(shape));
            shader.tubeStack.setHeight((this.scaleC.evaluate(shape) * unitFor(shape, this.heightKey, height)) + this.offsetC.evaluate(shape));
            shader.tubeStack.setDepth((this.scaleB.evaluate(shape) * unitFor(shape, this.depthKey, height)) + this.offsetB.evaluate(shape));
        }
    }

    /**
     * "B." tokens act on the front stack and "BC." tokens on the cap stack: "b" renders it into
     * the layer, while "pu" and "po" call its push and pop.
     */
    private static final class FaceRule extends DrawStep {
        private final boolean useCap;
        private final String key;

        private FaceRule(boolean useCap2, String key2) {
            this.useCap = useCap2;
            this.key = key2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            PatchSurface target = this.useCap ? shader.capStack : shader.frontStack;
            switch (this.key) {
                case "b":
                    target.render(layer);
                    break;
                case "po":
                    target.pop();
                    break;
                case "pu":
                    target.push();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * "BS:" sizes the front stack and "BCS:" the cap stack. Each dimension is scale × shape
     * dimension + offset: width from getWidth2, height from the height argument, depth from
     * getHeight3.
     */
    private static final class OffsetRule extends DrawStep {
        private final boolean useCap;
        private final Value scaleX;
        private final Value offsetX;
        private final Value scaleY;
        private final Value offsetY;
        private final Value scaleZ;
        private final Value offsetZ;

        private OffsetRule(boolean useCap2, Value scaleX2, Value offsetX2, Value scaleY2, Value offsetY2, Value scaleZ2, Value offsetZ2) {
            this.useCap = useCap2;
            this.scaleX = scaleX2;
            this.offsetX = offsetX2;
            this.scaleY = scaleY2;
            this.offsetY = offsetY2;
            this.scaleZ = scaleZ2;
            this.offsetZ = offsetZ2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            PatchSurface target = this.useCap ? shader.capStack : shader.frontStack;
            target.setWidth((this.scaleX.evaluate(shape) * shape.getWidth2()) + this.offsetX.evaluate(shape));
            target.setHeight((this.scaleY.evaluate(shape) * height) + this.offsetY.evaluate(shape));
            target.setDepth((this.scaleZ.evaluate(shape) * shape.getHeight3()) + this.offsetZ.evaluate(shape));
        }
    }

    /**
     * Moves the layer by scale × dimension + offset on each axis, using getWidth2, the height
     * argument and getHeight3.
     */
    private static final class TranslateRule extends DrawStep {
        private final Value scaleX;
        private final Value offsetX;
        private final Value scaleY;
        private final Value offsetY;
        private final Value scaleZ;
        private final Value offsetZ;

        private TranslateRule(Value scaleX2, Value offsetX2, Value scaleY2, Value offsetY2, Value scaleZ2, Value offsetZ2) {
            this.scaleX = scaleX2;
            this.offsetX = offsetX2;
            this.scaleY = scaleY2;
            this.offsetY = offsetY2;
            this.scaleZ = scaleZ2;
            this.offsetZ = offsetZ2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // All six Values are read on each draw, so $H entries follow the shape's current
            // getHeight3.
            double scaleValueX = this.scaleX.evaluate(shape);
            double offsetX2 = this.offsetX.evaluate(shape);
            double scaleValueY = this.scaleY.evaluate(shape);
            double offsetY2 = this.offsetY.evaluate(shape);
            double scaleValueZ = this.scaleZ.evaluate(shape);
            layer.translate((scaleValueX * shape.getWidth2()) + offsetX2, (scaleValueY * height) + offsetY2, (scaleValueZ * shape.getHeight3()) + this.offsetZ.evaluate(shape));
        }
    }

    /**
     * Rotates the layer about one axis through a point built from two scale-offset pairs. The
     * dimensions differ by axis: X uses the height argument then getHeight3, Y uses getWidth2 then
     * getHeight3, Z uses getWidth2 then the height argument.
     */
    private static final class AxisPointRule extends DrawStep {
        private final String axis;
        private final Value angle;
        private final Value scaleY;
        private final Value offsetY;
        private final Value scaleZ;
        private final Value offsetZ;

        private AxisPointRule(String axis2, Value angle2, Value scaleY2, Value offsetY2, Value scaleZ2, Value offsetZ2) {
            this.axis = axis2;
            this.angle = angle2;
            this.scaleY = scaleY2;
            this.offsetY = offsetY2;
            this.scaleZ = scaleZ2;
            this.offsetZ = offsetZ2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            switch (this.axis) {
                case "X":
                    layer.rotateAroundX(this.angle.evaluate(shape), (this.scaleY.evaluate(shape) * height) + this.offsetY.evaluate(shape), (this.scaleZ.evaluate(shape) * shape.getHeight3()) + this.offsetZ.evaluate(shape));
                    break;
                case "Y":
                    layer.rotateAroundY(this.angle.evaluate(shape), (this.scaleY.evaluate(shape) * shape.getWidth2()) + this.offsetY.evaluate(shape), (this.scaleZ.evaluate(shape) * shape.getHeight3()) + this.offsetZ.evaluate(shape));
                    break;
                case "Z":
                    layer.rotateAroundZ(this.angle.evaluate(shape), (this.scaleY.evaluate(shape) * shape.getWidth2()) + this.offsetY.evaluate(shape), (this.scaleZ.evaluate(shape) * height) + this.offsetZ.evaluate(shape));
                    break;
                default:
                    break;
            }
        }
    }

    private static final class DirectionRule extends DrawStep {
        private final String side;
        private final Value amount;

        private DirectionRule(String side2, Value amount2) {
            this.side = side2;
            this.amount = amount2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            // "u" calls alignBottom and "d" alignTop, while "l", "r", "f" and "b" call alignLeft,
            // alignRight, alignFront and alignBack.
            switch (this.side) {
                case "b":
                    layer.alignBack(this.amount.evaluate(shape));
                    break;
                case "d":
                    layer.alignTop(this.amount.evaluate(shape));
                    break;
                case "f":
                    layer.alignFront(this.amount.evaluate(shape));
                    break;
                case "l":
                    layer.alignLeft(this.amount.evaluate(shape));
                    break;
                case "r":
                    layer.alignRight(this.amount.evaluate(shape));
                    break;
                case "u":
                    layer.alignBottom(this.amount.evaluate(shape));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * "pu" and "po" push and pop the layer; "puB" and "puC" push with the front or tube stack;
     * "scB", "scC" and "scBC" make the front, tube or cap stack current; "r" calls duplicate.
     */
    private static final class StackRule extends DrawStep {
        private final String op;

        private StackRule(String op2) {
            this.op = op2;
        }

        @Override
        void draw(SymbolShape shape, ShadingRenderer shader, MatrixStack layer, double height) {
            switch (this.op) {
                case "r":
                    layer.duplicate();
                    break;
                case "po":
                    layer.pop();
                    break;
                case "pu":
                    layer.push();
                    break;
                case "puB":
                    layer.pushShape(shader.frontStack);
                    break;
                case "puC":
                    layer.pushShape(shader.tubeStack);
                    break;
                case "scB":
                    layer.setShape(shader.frontStack);
                    break;
                case "scC":
                    layer.setShape(shader.tubeStack);
                    break;
                case "scBC":
                    layer.setShape(shader.capStack);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Base for steps that act only in writeStyle. apply is final and empty and shouldRun passes
     * the flag through unchanged, so a DrawStep can never start or end a branch.
     */
    private static abstract class DrawStep extends Step {
        abstract void draw(SymbolShape symbolShape, ShadingRenderer shadingRenderer, MatrixStack matrixStack, double d);

        private DrawStep() {
            super();
        }

        @Override
        final void apply(SymbolShape shape) {
        }

        @Override
        final boolean shouldRun(SymbolShape shape, boolean active) {
            return active;
        }
    }

    /**
     * Evaluates its two Values against the shape each time rebuild runs, so a $H value uses the
     * height at that moment.
     */
    private static final class SnapPointRule implements Action {
        private final Value first;
        private final Value second;

        private SnapPointRule(Value first2, Value second2) {
            this.first = first2;
            this.second = second2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.setCorners(this.first, this.second);
        }
    }

    /**
     * Replaces the inherited connection with a new Connection built with false as its second
     * argument.
     */
    private static final class AxisYRule implements Action {
        @Override
        public void apply(SymbolShape shape) {
            shape.connection = new Furniture.Connection(shape, false);
        }
    }

    /**
     * A later CP token for the same slot overwrites the earlier mapping.
     */
    private static final class MappingRule implements Action {
        private final int key;
        private final int value;

        MappingRule(int key2, int value2) {
            this.key = key2;
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            if (shape.valueMap == null) {
                shape.valueMap = new HashMap<>();
            }
            shape.valueMap.put(Integer.valueOf(this.key), Integer.valueOf(this.value));
        }
    }

    /**
     * Assigns the COL arrays to the shape by reference, so every shape loaded from the same cached
     * definition holds the same arrays.
     */
    private static final class ColorsRule implements Action {
        private final int[] indices;
        private final String[] names;
        private final boolean[] enabledFlags;

        ColorsRule(int[] indices2, String[] names2, boolean[] enabledFlags2) {
            this.indices = indices2;
            this.names = names2;
            this.enabledFlags = enabledFlags2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.widthSteps = this.indices;
            shape.labels2 = this.names;
            shape.enabled = this.enabledFlags;
        }
    }

    /**
     * Sets the key returned by getSymbolKey.
     */
    private static final class LabelRule implements Action {
        private final String text;

        LabelRule(String text2) {
            this.text = text2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.label = this.text;
        }
    }

    /**
     * An extend rule: stored in the actions list, held by rebuild instead of being applied, and
     * used later by drawDecor.
     */
    private static final class CenterRule extends PointRule implements Action {
        CenterRule(int offset, Value minX, Value minY, Value maxX, Value minZ, Value maxZ, Value sizeZ) {
            super(offset, minX, minY, maxX, minZ, maxZ, sizeZ);
        }

        /**
         * Places anchor 4 first so the bounds use current values, then extends the bounds with a
         * point half the shape's size beyond the anchor's origin. Example: origin (100, 50),
         * getWidth2 80 and getHeight3 40 pass (140, 70) to bounds.extend.
         */
        private void draw(SymbolShape shape, BoundingBox bounds) {
            apply(shape);
            Vector3 corner = shape.anchors[this.anchorIndex].getPoint();
            bounds.extend(corner.originX + (shape.getWidth2() / 2.0d), corner.originY + (shape.getHeight3() / 2.0d));
        }
    }

    private static final class SymmetricRule implements Action {
        @Override
        public void apply(SymbolShape shape) {
            // Set by "#symVert" and reported by isSymmetric.
            shape.symVert = true;
        }
    }

    private static final class NotRotatableRule implements Action {
        @Override
        public void apply(SymbolShape shape) {
            // Set by "#notRotatable"; isSnappable then returns false.
            shape.notRotatable = true;
        }
    }

    private static final class HatchRule implements Action {
        private final boolean value;

        HatchRule(boolean value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            // Set by "#hatch"; getHatches then offers every pattern.
            shape.hatch2 = this.value;
        }
    }

    private static final class MirrorYRule implements Action {
        private final boolean value;

        MirrorYRule(boolean value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.mirrorY2 = this.value;
        }
    }

    private static final class MirrorXRule implements Action {
        private final boolean value;

        MirrorXRule(boolean value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.mirrorX2 = this.value;
        }
    }

    /**
     * With a positive ratio the height limit is width / ratio and the token's second number is
     * ignored: "#ratio=2" then "#max=300,90" gives 300 and 150, while without a ratio it gives 300
     * and 90.
     */
    private static final class MaxSizeRule implements Action {
        private final double width;
        private final double fallbackHeight;

        MaxSizeRule(double width2, double fallbackHeight2) {
            this.width = width2;
            this.fallbackHeight = fallbackHeight2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.maxWidth = this.width;
            shape.maxHeight = shape.scaleFactor > 0.0d ? shape.maxWidth / shape.scaleFactor : this.fallbackHeight;
        }
    }

    /**
     * Same derivation as MaxSizeRule for the lower limits; without a ratio a missing second number
     * gives a height limit of 0.
     */
    private static final class MinSizeRule implements Action {
        private final double width;
        private final double fallbackHeight;

        MinSizeRule(double width2, double fallbackHeight2) {
            this.width = width2;
            this.fallbackHeight = fallbackHeight2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.minWidth = this.width;
            shape.minHeight = shape.scaleFactor > 0.0d ? shape.minWidth / shape.scaleFactor : this.fallbackHeight;
        }
    }

    /**
     * Sets a starting size through the overridden setWidth and setHeight, so the width and height
     * lists and the ratio apply. Example without ratio or lists: "#size=300,120" gives 300 by 120.
     * It also sets the flag isTop reports.
     */
    private static final class SizeRule implements Action {
        private final double width;
        private final double fallbackHeight;

        SizeRule(double width2, double fallbackHeight2) {
            this.width = width2;
            this.fallbackHeight = fallbackHeight2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.setWidth(this.width);
            shape.setHeight(shape.scaleFactor > 0.0d ? shape.getWidth2() / shape.scaleFactor : this.fallbackHeight);
            shape.snapped = true;
        }
    }

    private static final class ExtentRule implements Action {
        private final double extent;

        ExtentRule(double extent2) {
            this.extent = extent2;
        }

        @Override
        public void apply(SymbolShape shape) {
            // Set by "#minYSize" and returned by computeExtent.
            shape.extra = this.extent;
        }
    }

    private static final class BottomRule implements Action {
        private final double value;

        BottomRule(double value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            // Set by "#bottom"; rebuild passes it to setBottom.
            shape.baseHeight = this.value;
        }
    }

    private static final class TopRule implements Action {
        private final double value;

        TopRule(double value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            // Set by "#top"; rebuild passes it to setTop.
            shape.baseWidth = this.value;
        }
    }

    /**
     * Has to come before "#min", "#max" and "#size" in the definition for those rules to derive
     * heights from it, because rebuild applies actions in order.
     */
    private static final class ScaleRule implements Action {
        private final double value;

        ScaleRule(double value2) {
            this.value = value2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.scaleFactor = this.value;
        }
    }

    /**
     * Three lists in definition order: actions applied by each rebuild, drawSteps run by drawShape
     * and styleSteps run by writeStyle. Only load adds to them, and a cached Parts is only read
     * afterwards.
     */
    private static final class Parts {
        private final List<Action> actions;
        private final List<Step> drawSteps;
        private final List<Step> styleSteps;

        private Parts() {
            this.actions = new ArrayList<>();
            this.drawSteps = new ArrayList<>();
            this.styleSteps = new ArrayList<>();
        }
    }

    private interface Action {
        void apply(SymbolShape symbolShape);
    }

    /**
     * Reactivates the following steps whatever the branch state was.
     */
    private static final class EndIfStep extends Step {
        private EndIfStep() {
        }

        @Override
        void apply(SymbolShape shape) {
        }

        @Override
        boolean shouldRun(SymbolShape shape, boolean active) {
            return true;
        }
    }

    /**
     * Inverts the flag, so after an IF with no inner IF the steps after ELSE run exactly when the
     * steps after the IF did not.
     */
    private static final class ElseStep extends Step {
        private ElseStep() {
        }

        @Override
        void apply(SymbolShape shape) {
        }

        @Override
        boolean shouldRun(SymbolShape shape, boolean active) {
            return !active;
        }
    }

    /**
     * Tests the shape's current size each time the lists are walked, so one cached definition can
     * draw differently for different sizes.
     */
    private static final class ConditionStep extends Step {
        private final String leftKey;
        private final String rightKey;
        private final Value leftValue;
        private final Value rightValue;
        private final String leftOp;
        private final String rightOp;
        private final String join;

        public ConditionStep(String leftKey2, String leftOp2, Value leftValue2, String join2, String rightKey2, String rightOp2, Value rightValue2) {
            this.leftKey = leftKey2;
            this.rightKey = rightKey2;
            this.leftValue = leftValue2;
            this.rightValue = rightValue2;
            this.leftOp = leftOp2;
            this.rightOp = rightOp2;
            this.join = join2;
        }

        /**
         * "width" and "height" read getWidth2 and getHeight3, "top" and "bottom" read getTop and
         * getBottom; other keys give 0, though the pattern admits none.
         */
        private static double measure(String key, SymbolShape shape) {
            switch (key) {
                case "bottom":
                    return shape.getBottom();
                case "height":
                    return shape.getHeight3();
                case "top":
                    return shape.getTop();
                case "width":
                    return shape.getWidth2();
                default:
                    return 0.0d;
            }
        }

        /**
         * "=" compares through Geometry.isZero on the difference rather than exact equality; an
         * unknown operator gives false.
         */
        private static boolean compare(double a, String op, double b) {
            switch (op) {
                case "<":
                    return a < b;
                case "=":
                    return Geometry.isZero(a - b);
                case ">":
                    return a > b;
                case "<=":
                    return a <= b;
                case ">=":
                    return a >= b;
                default:
                    return false;
            }
        }

        @Override
        void apply(SymbolShape shape) {
        }

        @Override
        boolean shouldRun(SymbolShape shape, boolean active) {
            boolean left = compare(measure(this.leftKey, shape), this.leftOp, this.leftValue.evaluate(shape));
            if (this.join == null) {
                return left;
            }
            boolean right = compare(measure(this.rightKey, shape), this.rightOp, this.rightValue.evaluate(shape));
            if ("and".equals(this.join)) {
                if (!left || !right) {
                    return false;
                }
            } else if (!left && !right) {
                return false;
            }
            return true;
        }
    }

    /**
     * Built from the exact token "CLOSE"; calls finishAll on the shape.
     */
    private static final class CloseStep extends Step {
        private CloseStep() {
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.finishAll();
        }
    }

    /**
     * Adds a four-corner element from four anchors, each with its own offset evaluated at draw
     * time, plus the fill settings and the shape's hatch; the last argument is always 1.0.
     */
    private static final class QuadRule extends ElementBase {
        private final int firstIndex;
        private final int secondIndex;
        private final int thirdIndex;
        private final int fourthIndex;
        private final Value firstOffset;
        private final Value secondOffset;
        private final Value thirdOffset;
        private final Value fourthOffset;

        public QuadRule(int firstIndex2, String firstOffset2, int secondIndex2, String secondOffset2, int thirdIndex2, String thirdOffset2, int fourthIndex2, String fourthOffset2, String settings, Map<String, Double> vars) {
            super(settings);
            this.firstIndex = firstIndex2;
            this.secondIndex = secondIndex2;
            this.thirdIndex = thirdIndex2;
            this.fourthIndex = fourthIndex2;
            this.firstOffset = SymbolShape.parseValue(firstOffset2, vars);
            this.secondOffset = SymbolShape.parseValue(secondOffset2, vars);
            this.thirdOffset = SymbolShape.parseValue(thirdOffset2, vars);
            this.fourthOffset = SymbolShape.parseValue(fourthOffset2, vars);
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.addQuadFlagged(shape.anchors[this.firstIndex], this.firstOffset.evaluate(shape), shape.anchors[this.secondIndex], this.secondOffset.evaluate(shape), shape.anchors[this.thirdIndex], this.thirdOffset.evaluate(shape), shape.anchors[this.fourthIndex], this.fourthOffset.evaluate(shape), this.filled, this.hasIndex, this.index, this.fillName, shape.hatch, 1.0d);
        }
    }

    /**
     * Its size factor, x and y are evaluated once in the constructor without a shape; the pattern
     * allows only unsigned decimals there, so they are fixed numbers. The drawn text height is
     * getHeight3 times the factor, and the text takes the shape's angle.
     */
    private static final class TextAtRule extends Step {
        private final String text;
        private final double heightScale;
        private final double x;
        private final double y;
        private final int align;
        private final int weight;

        public TextAtRule(String text2, Value heightScale2, Value x2, Value y2, int align2, String weight2) {
            this.text = text2;
            this.heightScale = heightScale2.evaluate(null);
            this.x = x2.evaluate(null);
            this.y = y2.evaluate(null);
            this.align = align2;
            // The optional hex color goes through Geometry.parseColor with -1 as its second
            // argument.
            this.weight = Geometry.parseColor(weight2, -1);
        }

        @Override
        void apply(SymbolShape shape) {
            shape.addTextAt(this.text, shape.getAngle(), shape.getHeight3() * this.heightScale, this.x, this.y, this.weight, this.align);
        }
    }

    /**
     * Passes the shape's hatch only for filled elements and null for the others.
     */
    private static final class ShapeAutoRule extends ElementBase {
        private final int fromIndex;
        private final int toIndex;

        public ShapeAutoRule(int fromIndex2, int toIndex2, String settings) {
            super(settings);
            this.fromIndex = fromIndex2;
            this.toIndex = toIndex2;
        }

        @Override
        public void apply(SymbolShape shape) {
            ShapePlot.Anchor first = shape.anchors[this.fromIndex];
            ShapePlot.Anchor second = shape.anchors[this.toIndex];
            shape.addShapeAutoFlag(first, second, this.filled, this.hasIndex, this.index, this.filled ? shape.hatch : null);
        }
    }

    /**
     * Passes the slot index but not hasIndex, so an element without a slot arrives with -1.
     */
    private static final class ShapeElementRule extends ElementBase {
        private final int anchorIndex;
        private final Value offset;

        public ShapeElementRule(int anchorIndex2, Value offset2, String settings) {
            super(settings);
            this.anchorIndex = anchorIndex2;
            this.offset = offset2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.addShapeElement(shape.anchors[this.anchorIndex], this.offset.evaluate(shape), this.filled, this.index, shape.hatch);
        }
    }

    /**
     * Built from "C<a>:<b>:<c>"; adds a triangle over three anchors.
     */
    private static final class TriangleRule extends Step {
        private final int first;
        private final int second;
        private final int third;

        public TriangleRule(int first2, int second2, int third2) {
            this.first = first2;
            this.second = second2;
            this.third = third2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.addTriangle(shape.anchors[this.first], shape.anchors[this.second], shape.anchors[this.third]);
        }
    }

    /**
     * Built from an "A<from>:<to>" token; adds a line between two anchors.
     */
    private static final class LineRule extends Step {
        private final int from;
        private final int to;

        public LineRule(int from2, int to2) {
            this.from = from2;
            this.to = to2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.addLineTo(shape.anchors[this.from], shape.anchors[this.to]);
        }
    }

    /**
     * Built from a token starting with "SMC" but not "SMC2"; calls closePending.
     */
    private static final class ClosePendingRule extends Step {
        private ClosePendingRule() {
        }

        @Override
        void apply(SymbolShape shape) {
            shape.closePending();
        }
    }

    /**
     * Built from a token starting with "SMC2"; calls closeLine with 0.5.
     */
    private static final class CloseLineRule extends Step {
        private CloseLineRule() {
        }

        @Override
        void apply(SymbolShape shape) {
            shape.closeLine(0.5d);
        }
    }

    /**
     * Built from "SM<anchor>"; calls finishPoint on that anchor.
     */
    private static final class FinishPointRule extends Step {
        private final int anchorIndex;

        public FinishPointRule(int anchorIndex2) {
            this.anchorIndex = anchorIndex2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.finishPoint(shape.anchors[this.anchorIndex]);
        }
    }

    /**
     * Built from an "SL" token: adds a line element between two anchors with a fixed offset, a
     * dash array, the style's DXF line type and a color.
     */
    private static final class PolygonRule extends Step {
        private final int from;
        private final int to;
        private final DashStyle style;
        private final float[] dashes;
        private final double offset;
        private final int colorValue;

        /**
         * The offset was already evaluated in load; the color goes through Geometry.parseColor
         * with 0 as its second argument.
         */
        public PolygonRule(int from2, int to2, double strokeWidth, String styleKey, double offset2, String colorValue2) {
            this.from = from2;
            this.to = to2;
            this.style = DashStyle.fromName(styleKey);
            this.dashes = this.style.scaleDashes((float) strokeWidth);
            this.offset = offset2;
            this.colorValue = Geometry.parseColor(colorValue2, 0);
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.addPolygon(shape.anchors[this.from], shape.anchors[this.to], this.offset, this.dashes, this.style.lineType, this.colorValue);
        }

        /**
         * Unknown style names fall back to SOLID, which has no dash array; "dash" scales {1, 1} by
         * the stroke width, so a thickness of 3 gives {3, 3}.
         */
        private enum DashStyle {
            SOLID("solid", null, DxfWriter.LineType.SOLID),
            DASH("dash", new float[]{1.0f, 1.0f}, DxfWriter.LineType.DASHED);

            private String label;
            private float[] dashes;
            private DxfWriter.LineType lineType;

            DashStyle(String label2, float[] dashes2, DxfWriter.LineType lineType2) {
                this.label = label2;
                this.dashes = dashes2;
                this.lineType = lineType2;
            }

            static DashStyle fromName(String name) {
                for (DashStyle style : values()) {
                    if (style.label.equals(name)) {
                        return style;
                    }
                }
                return SOLID;
            }

            /**
             * Builds a new array on each call, so the enum's own pattern is never changed; null
             * stays null.
             */
            float[] scaleDashes(float width) {
                if (this.dashes == null) {
                    return null;
                }
                float[] scaled = new float[this.dashes.length];
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] = this.dashes[i] * width;
                }
                return scaled;
            }
        }
    }

    /**
     * Built from "L<anchor>"; calls moveTo on that anchor.
     */
    private static final class MoveRule extends Step {
        private final int anchorIndex;

        public MoveRule(int anchorIndex2) {
            this.anchorIndex = anchorIndex2;
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.moveTo(shape.anchors[this.anchorIndex]);
        }
    }

    /**
     * Evaluates the strength on each draw and narrows it to float; the third argument is always
     * null.
     */
    private static final class GradientRule extends Step {
        private final boolean reversed;
        private final Value strength;

        public GradientRule(boolean reversed2, Value strength2) {
            this.reversed = reversed2;
            this.strength = strength2;
        }

        @Override
        void apply(SymbolShape shape) {
            shape.addGradientFill(this.reversed, (float) this.strength.evaluate(shape), null);
        }
    }

    /**
     * Decodes the settings suffix shared by the M, R, CI and CI2 tokens into a fill flag, a slot
     * index and an optional fill name.
     */
    private static abstract class ElementBase extends Step {
        protected final boolean filled;
        protected final int index;
        protected final String fillName;
        protected final boolean hasIndex;

        // settings: optional "f" for filled, then either a single color slot digit or a fill name
        ElementBase(String settings) {
            this.filled = settings != null && settings.startsWith("f");
            // Worked decodings: null or "" give unfilled with no slot; "3" gives unfilled, slot 3;
            // "f" gives filled, no slot; "f3" gives filled, slot 3; "fOak" gives filled, slot 0
            // and fill name "Oak".
            if (this.filled) {
                if (settings.length() == 1) {
                    this.index = -1;
                    this.fillName = null;
                    this.hasIndex = false;
                } else if (settings.length() == 2) {
                    this.index = settings.charAt(1) - '0';
                    this.fillName = null;
                    this.hasIndex = true;
                } else {
                    this.index = 0;
                    this.fillName = settings.substring(1);
                    this.hasIndex = true;
                }
            } else if (settings == null || settings.length() != 1 || !Character.isDigit(settings.charAt(0))) {
                this.index = -1;
                this.fillName = null;
                this.hasIndex = false;
            } else {
                this.index = settings.charAt(0) - '0';
                this.fillName = null;
                this.hasIndex = true;
            }
        }

        @Override
        final int getIndexCount() {
            return this.hasIndex ? this.index + 1 : 0;
        }
    }

    /**
     * An "M" token with a fill name adds that name as text at the anchor instead of starting a
     * shape; otherwise it starts a new shape there with the fill and slot settings.
     */
    private static final class StartShapeRule extends ElementBase {
        private final int anchorIndex;

        public StartShapeRule(int anchorIndex2, String settings) {
            super(settings);
            this.anchorIndex = anchorIndex2;
        }

        @Override
        public void apply(SymbolShape shape) {
            if (this.fillName != null) {
                shape.addText(shape.anchors[this.anchorIndex], this.fillName);
            } else {
                shape.startShapeFlagged(shape.anchors[this.anchorIndex], this.filled, this.hasIndex, this.index);
            }
        }
    }

    /**
     * Base of every 2D and 3D step. shouldRun receives the flag left by the previous step and
     * returns the flag for this one; the default keeps it.
     */
    private static abstract class Step {
        abstract void apply(SymbolShape symbolShape);

        private Step() {
        }

        /**
         * Default for steps that use no color slot; rebuild reads it to size the slot array.
         */
        int getIndexCount() {
            return 0;
        }

        boolean shouldRun(SymbolShape shape, boolean active) {
            return active;
        }
    }

    /**
     * Places an anchor through setPoint with six numbers. The third and sixth are fixed when the
     * rule is built; the other four are evaluated against the shape each time the rule runs.
     */
    private static class PointRule extends Step {
        protected final int anchorIndex;
        private final Value valueX;
        private final Value valueY;
        private final double fixedX;
        private final Value valueZ;
        private final Value valueW;
        private final double fixedZ;

        PointRule(int anchorIndex2, Value maxX, Value minY, Value fixedX2, Value maxZ, Value maxW, Value fixedZ2) {
            this.anchorIndex = anchorIndex2;
            this.valueX = maxX;
            this.valueY = minY;
            // Resolved here with no shape, so these two slots take plain numbers or variables, not
            // $H values.
            this.fixedX = fixedX2.evaluate(null);
            this.valueZ = maxZ;
            this.valueW = maxW;
            this.fixedZ = fixedZ2.evaluate(null);
        }

        @Override
        public void apply(SymbolShape shape) {
            shape.setPoint(shape.anchors[this.anchorIndex], this.valueX.evaluate(shape), this.valueY.evaluate(shape), this.fixedX, this.valueZ.evaluate(shape), this.valueW.evaluate(shape), this.fixedZ);
        }
    }

    /**
     * A parsed number: a fixed value, possibly read from a variable, or a factor of getHeight3.
     * Sign, variable lookup and comma handling all happen once, when it is built.
     */
    private static final class Value {
        private final double factor;
        private final double value;
        private final ValueKind kind;

        Value(String text, Map<String, Double> vars) {
            ValueKind kind2 = ValueKind.VAL;
            boolean negative = false;
            double scale = 1.0d;
            double parsed = 0.0d;
            try {
                if (!Geometry.isBlank(text)) {
                    // The minus is stripped before any matching, so "-$2H" gives factor -2 and
                    // "-depth" looks up "depth" and negates it.
                    negative = text.startsWith("-");
                    if (negative) {
                        text = text.substring(1);
                    }
                    Matcher hMatcher = SymbolShape.SCALE_PATTERN.matcher(text);
                    if (hMatcher.matches()) {
                        // "$<n>H" is a multiple of the shape's height
                        kind2 = ValueKind.H;
                        String digits = hMatcher.group(1);
                        if (!Geometry.isBlank(digits)) {
                            scale = Double.valueOf(digits).doubleValue();
                        } else {
                            scale = 1.0d;
                        }
                    } else {
                        // A variable wins over a literal; the name is looked up exactly as written
                        // after any minus.
                        Double stored = vars.get(text);
                        if (stored != null) {
                            parsed = stored.doubleValue();
                        } else {
                            // A comma is taken as a decimal mark: "1,5" gives 1.5.
                            parsed = Double.valueOf(text.replaceAll(",", ".")).doubleValue();
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // an unparsable number counts as zero
                scale = 1.0d;
                parsed = 0.0d;
            }
            // The sign goes into both fields; evaluate later reads only the one that matches the
            // kind.
            double sign = negative ? -1.0d : 1.0d;
            this.factor = scale * sign;
            this.value = parsed * sign;
            this.kind = kind2;
        }

        /**
         * H values need a shape; VAL values ignore it, which is why the constructors above can
         * evaluate them with null.
         */
        double evaluate(SymbolShape shape) {
            switch (this.kind) {
                case H:
                    return shape.getHeight3() * this.factor;
                case VAL:
                    return this.value;
                default:
                    throw new IllegalStateException();
            }
        }

        private enum ValueKind {
            VAL,
            H
        }
    }
}
