/*
 * Fills measurement tags such as <area> or <count:key> inside a label template with formatted
 * values. setTemplate splits the template into literal TextSegments and Placeholders, keeping one
 * Placeholder per distinct tag text in a cache. render then asks each cached Placeholder's
 * MeasureKind to apply fresh values from a RoomMetrics, a Level and the length unit, and joins the
 * parts. Each Placeholder remembers its last raw value and unit, so its text is reformatted only
 * when one of them changes. MeasureKind.resolve and UnitKind.appendSuffix supply the text a tag
 * maps to and an imperial multiplier fragment.
 */
package app.measure.label;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.UnitFormula;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LabelFormatter {
    /**
     * Maps the exact tag text, for example "<count:rooms>", to its Placeholder. Duplicate tags in
     * a template share one entry, and setTemplate clears the map.
     */
    private final Map<String, Placeholder> cache = new HashMap<>();
    /**
     * Kinds this formatter recognizes. When null, setTemplate builds no parts and render returns
     * the raw template.
     */
    private final MeasureKind[] measures;
    /**
     * Ordered literal and placeholder segments whose toString values render concatenates.
     */
    private final List<TextSegment> parts = new ArrayList<>();
    private String template;

    /**
     * Text that resolve maps a tag to. For the colon kinds, length stops just past the ':' rather
     * than at the end of the text.
     */
    public static final class Replacement {
        public final int length;
        public final String text;

        private Replacement(String replacement, int len) {
            this.text = replacement;
            this.length = len;
        }
    }

    /**
     * Literal template text, emitted unchanged.
     */
    private static class TextSegment {
        protected final String text;

        private TextSegment(String text2) {
            this.text = text2;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * A template tag whose rendered text lives in formatted; toString returns null until an apply
     * call has set it.
     */
    public static final class Placeholder extends TextSegment {
        private String formatted;
        /**
         * Raw value behind formatted, compared on each apply to skip reformatting. It starts at
         * Double.MAX_VALUE, so the first apply formats unless the value is exactly that.
         */
        private double lastValue;
        private final MeasureKind measure;
        private final String key;
        /**
         * Unit used for the last formatting. It is compared by reference, so a different instance
         * triggers reformatting.
         */
        private Plan.LengthUnit settings;

        private Placeholder(MeasureKind measure, String text) {
            super(text);
            this.lastValue = Double.MAX_VALUE;
            this.measure = measure;
            String key = null;
            // The colon's position in the kind's label also locates it in the matched text,
            // because matching requires both to share the prefix up to the '*'. For "<count:*>" it
            // is 6, so "<count:rooms>" gives key "rooms" (index 7 up to the closing '>'). Labels
            // without ':' leave key null.
            int i = measure.label.indexOf(':');
            if (i != -1) {
                key = text.substring(i+1, text.length() - 1);
            }
            this.key = key;
        }

        @Override
        public String toString() {
            return this.formatted;
        }
    }

    /**
     * Supplies a measure's raw value, its suffix and the unit kind that decides how apply formats
     * it.
     */
    public interface MeasureSource {
        double getValue(Level level, RoomGeometry.RoomMetrics feature, String str);

        String getSuffix();

        UnitKind getUnitKind();
    }

    /**
     * appendSuffix appends '*' and a fixed multiplier only when the unit is imperial, turning the
     * caller's text into a product expression. Metric units and UNITLESS leave the builder
     * untouched.
     */
    public enum UnitKind {
        LENGTH {
            @Override
            public void appendSuffix(StringBuilder value, Plan.LengthUnit unit) {
                if (unit.imperial) {
                    value.append("*");
                    value.append(0.03280839895013123d);
                }
            }
        },
        AREA {
            @Override
            public void appendSuffix(StringBuilder value, Plan.LengthUnit unit) {
                if (unit.imperial) {
                    value.append("*");
                    value.append(10.76391041670972d);
                }
            }
        },
        UNITLESS;

        public void appendSuffix(StringBuilder value, Plan.LengthUnit unit) {
        }
    }

    /**
     * Each constant pairs a tag label with either getValue and getUnitKind, used by the shared
     * apply, or its own apply override. The constants whose getUnitKind and getValue throw (COUNT,
     * FORMULA, TITLE, DATE, LEVEL) all override apply, so render never reaches the throwing
     * methods.
     */
    public enum MeasureKind implements MeasureSource {
        /**
         * Area kinds divide the raw metric by 10000 before formatting, while length kinds pass the
         * raw value through.
         */
        AREA("<area>", "area") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getArea()/10000.0d;
            }
        },
        PERIMETER("<perimeter>", "perimeter") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getPerimeter();
            }
        },
        WIDTH("<width>", "width") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getWidth();
            }
        },
        HEIGHT("<height>", "height") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getHeight2();
            }
        },
        AREA_LEVEL("<levelarea>", "levelarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getFloorArea()/10000.d;
            }
        },
        PERIMETER_LEVEL("<levelperimeter>", "levelperimeter") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getWallLength();
            }
        },
        GROSS_AREA_LEVEL("<grosslevelarea>", "grosslevelarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getGrossArea()/10000.d;
            }
        },
        GROSS_PERIMETER_LEVEL("<grosslevelperimeter>", "grosslevelperimeter") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getPerimeter();
            }
        },
        /**
         * Label "<count:*>" matches tags such as "<count:rooms>". Outside formula tags, resolve
         * yields "<count:>" with length 7, the offset just past ':'.
         */
        COUNT("<count:*>", "<count:>", "count:", 7) {
            @Override
            public UnitKind getUnitKind() {
                throw new IllegalStateException();
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                throw new IllegalStateException();
            }

            @Override
            void apply(Placeholder placeholder, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
                // The key goes to the room manager with true, unlike LENGTH, which passes false.
                // The result is unitless and shown with up to three decimals: 4.0 becomes "4" and
                // 2.5 becomes "2.5".
                double value = level.roomManager.evaluate(placeholder.key, true);
                // Units are not compared here because the count text does not depend on them.
                if (value != placeholder.lastValue) {
                    DecimalFormat format = new DecimalFormat("#.###");
                    placeholder.formatted = format.format(value);
                    placeholder.lastValue = value;
                }
            }
        },
        /**
         * Uses the shared apply with LENGTH formatting. Its key is the text after "length:", and
         * resolve gives "<length:>" with length 8.
         */
        LENGTH("<length:*>", "<length:>", "length:", 8) {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.roomManager.evaluate(key, false);
            }
        },
        /**
         * With no suffix, resolve returns null when both positions fall inside a formula tag.
         */
        FORMULA("<formula:*>", "<formula:>", null, 9) {
            @Override
            public UnitKind getUnitKind() {
                throw new IllegalStateException();
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                throw new IllegalStateException();
            }

            @Override
            void apply(Placeholder placeholder, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
                // A different unit evicts the cached evaluation for this key before evaluate is
                // called again with the new settings.
                if (settings != placeholder.settings) {
                    UnitFormula.evictCached(placeholder.key);
                }

                UnitFormula.Evaluation eval = UnitFormula.evaluate(placeholder.key, settings);

                // pos drives change detection. A negative pos leaves the previous text untouched.
                // Otherwise the expression is recomputed and shown with up to two decimals, but
                // only when pos or the unit differs from the last render. lastValue stores pos,
                // not the displayed value.
                double pos = eval.evaluateWithOffset(level, feature);
                if (!(pos < 0.0d) && (pos != placeholder.lastValue || settings != placeholder.settings)) {
                    double val = eval.evaluateExpression(level, feature);
                    DecimalFormat fmt = new DecimalFormat("#.##");
                    placeholder.formatted = fmt.format(val);
                    placeholder.lastValue = pos;
                    placeholder.settings = settings;
                }
            }
        },
        WALL_AREA("<wallarea>", "wallarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getWallArea()/10000.d;
            }
        },
        WALL_TOTAL_AREA("<walltotalarea>", "walltotalarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getWallTotalArea()/10000.d;
            }
        },
        WALL_AREA_LEVEL("<levelwallarea>", "levelwallarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getWallArea()/10000.d;
            }
        },
        DOOR_AREA("<doorarea>", "doorarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getDoorArea()/10000.d;
            }
        },
        WINDOW_AREA("<windowarea>", "windowarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getWindowArea()/10000.d;
            }
        },
        DOOR_AREA_LEVEL("<leveldoorarea>", "leveldoorarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getLowerWallArea()/10000.d;
            }
        },
        WINDOW_AREA_LEVEL("<levelwindowarea>", "levelwindowarea") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.AREA;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return level.getUpperWallArea()/10000.d;
            }
        },
        TOP("<top>", "top") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getTop();
            }
        },
        BOTTOM("<bottom>", "bottom") {
            @Override
            public UnitKind getUnitKind() {
                return UnitKind.LENGTH;
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                return feature.getBottom();
            }
        },
        TITLE("<title>", null) {
            @Override
            public UnitKind getUnitKind() {
                throw new IllegalStateException();
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                throw new IllegalStateException();
            }

            @Override
            void apply(Placeholder placeholder, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
                // Title and level text are reassigned on every render, with no change check.
                placeholder.formatted =level.plan.getTitle();

            }
        },
        DATE("<date>", null) {
            @Override
            public UnitKind getUnitKind() {
                throw new IllegalStateException();
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                throw new IllegalStateException();
            }

            @Override
            void apply(Placeholder placeholder, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
                // The year plus day-of-year sum is the change key, so the locale's medium date
                // text is rebuilt only when that sum differs from the last render.
                Calendar calendar = Calendar.getInstance();
                int i = calendar.get(Calendar.YEAR);
                double value = i + calendar.get(Calendar.DAY_OF_YEAR);
                if (value != placeholder.lastValue) {
                    placeholder.formatted =DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(calendar.getTime());
                    placeholder.lastValue = value;
                }
            }
        },
        LEVEL("<level>", null) {
            @Override
            public UnitKind getUnitKind() {
                throw new IllegalStateException();
            }

            @Override
            public double getValue(Level level, RoomGeometry.RoomMetrics feature, String key) {
                throw new IllegalStateException();
            }

            @Override
            void apply(Placeholder placeholder, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
                placeholder.formatted =level.getText();
            }
        };
        
        /**
         * suffix is the resolve text used inside formula tags, and name is the text used
         * elsewhere. label is the pattern matched against template tags. digits is the length
         * reported for name, or -1 for the name's full length.
         */
        private final String suffix;
        private final String name;
        public final String label;
        public final int digits;

        /**
         * Linear search by exact label, so "<area>" finds AREA but "area" throws
         * IllegalArgumentException.
         */
        public static MeasureKind fromLabel(String str) {
            for (MeasureKind kind : values()) {
                if (kind.label.equals(str)) {
                    return kind;
                }
            }
            throw new IllegalArgumentException();
        }

        // True if idx lies inside a tag that starts with "<formula:".
        private static boolean isFormulaAt(String text, int idx) {
            int len = text.length();
            int left = idx;
            // The scan starts at idx-1, so a '<' at idx itself is not seen. Hitting '>' first
            // means idx lies after a closed tag.
            while (--left >= 0) {
                char curChar = text.charAt(left);
                if (curChar == '>') {
                    return false;
                }
                if (curChar == '<') {
                    break;
                }
            }
            if (left < 0) {
                return false;
            }
            // Each bound check keeps charAt inside text, so a tag cut short before "formula:" is
            // complete returns false. For "<formula:a+b>" with idx 5, the scan stops at index 0
            // and the next eight characters spell "formula:".
            if (left + 1 < len) {
                if (text.charAt(left+1) == 'f') {
                    if (left + 2 < len) {
                        if (text.charAt(left+2) == 'o') {
                            if (left + 3 < len) {
                                if (text.charAt(left+3) == 'r') {
                                    if (left + 4 < len) {
                                        if (text.charAt(left+4) == 'm') {
                                            if (left + 5 < len) {
                                                if (text.charAt(left+5) == 'u') {
                                                    if (left + 6 < len) {
                                                        if (text.charAt(left+6) == 'l') {
                                                            if (left + 7 < len) {
                                                                if (text.charAt(left+7) == 'a') {
                                                                    if (left + 8 < len) {
                                                                        if (text.charAt(left+8) == ':') {
                                                                            return true;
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
            return false;
        }

        /**
         * Short form for simple tags: name equals the label and digits is -1, so resolve reports
         * the label's full length.
         */
        MeasureKind(String prefix, String suffixType) {
            this(prefix, prefix, suffixType, -1);
        }

        MeasureKind(String prefix, String name, String suffixType, int format) {
            this.label = prefix;
            this.name = name;
            this.suffix = suffixType;
            this.digits = format;
        }

        /**
         * If both start and end lie inside a formula tag, returns the suffix (for AREA, "area"
         * with length 4), or null for kinds without one. Otherwise returns name; for AREA that is
         * "<area>" with length 6.
         */
        public Replacement resolve(String text, int start, int end) {
            boolean atStartStart = isFormulaAt(text, start);
            boolean atStartEnd = isFormulaAt(text, end);
            if (atStartStart && atStartEnd) {
                if (this.suffix != null) {
                    return new Replacement(this.suffix, this.suffix.length());
                }
                return null;
            }
            String str = this.name;
            int i = this.digits;
            if (i < 0) {
                i = str.length();
            }
            return new Replacement(str, i);
        }

        @Override
        public String getSuffix() {
            return this.suffix;
        }

        void apply(Placeholder measurement, RoomGeometry.RoomMetrics feature, Level level, Plan.LengthUnit settings) {
            // A NaN value never equals lastValue, so it is reformatted on every call.
            double value = getValue(level, feature, measurement.key);
            // Either a new raw value or a different unit instance triggers formatting; otherwise
            // formatted keeps its earlier text.
            if (value != measurement.lastValue || settings != measurement.settings) {
                measurement.lastValue = value;
                measurement.settings = settings;
                switch (getUnitKind()) {
                    case LENGTH: {
                        measurement.formatted = settings.formatLengthWithUnit(value, true);
                        return;
                    }
                    case UNITLESS: {
                        throw new IllegalStateException();
                    }
                    case AREA: {
                        measurement.formatted = settings.formatAreaDefault(value);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    // '*' in the pattern matches one or more characters up to the pattern's next character.
    private boolean matchesPattern(String pattern, String text) {
        boolean result = false;
        int ptr = 0;
        int cur = 0;
        while (ptr < pattern.length()) {
            if (cur >= text.length()) {
                return false;
            }
            char curChar = pattern.charAt(ptr);
            char curVal = text.charAt(cur);
            // At '*' the text index advances until it reaches the pattern's next character, and
            // the match succeeds there without checking the rest of the pattern. For "<count:*>"
            // against "<count:rooms>" this happens at text index 12 with ptr 7, giving true.
            // Against "<count:>" it happens at index 7, where ptr equals cur, giving false.
            if (curChar == '*') {
                if (curVal == pattern.charAt(ptr + 1)) {
                    return ptr != cur ? true : result;
                }
            } else if (curChar != curVal) {
                return false;
            } else {
                ptr++;
            }
            cur++;
        }
        // Pattern exhausted with every literal matched. setTemplate only passes text running from
        // a '<' to the first following '>', so a literal pattern ending in '>' that matches as a
        // prefix is an exact match.
        return true;
    }

    /**
     * Returns null when text does not fit the kind's label. Otherwise returns the cached
     * Placeholder for that exact text, creating and caching one the first time.
     */
    private Placeholder lookupPlaceholder(MeasureKind measure, String text) {
        if (!matchesPattern(measure.label, text)) {
            return null;
        }

        Placeholder replacement = cache.get(text);
        if (replacement == null) {
            Map<String, Placeholder> map = cache;
            Placeholder created = new Placeholder(measure, text);
            map.put(text, created);
            replacement = created;
        }

        return replacement;
    }

    public LabelFormatter(MeasureKind... measures) {
        this.measures = measures;
    }

    public String getTemplate() {
        return this.template;
    }

    /**
     * Rebuilds parts and cache from scratch. A null template or null kinds leaves both empty;
     * render then returns null for the first case and the raw template for the second.
     */
    public void setTemplate(String newTemplate) {
        int partStart;
        int idx;
        this.template = newTemplate;
        this.parts.clear();
        this.cache.clear();
        if (newTemplate != null && this.measures != null) {
            partStart = 0;
            int lastEnd = -1;
            for (idx = 0; idx < newTemplate.length(); idx++) {
                char curChar = newTemplate.charAt(idx);
                // A later '<' replaces an earlier one, so in "a<b<area>" only "<area>" is examined
                // and "a<b" stays literal.
                if (curChar == '<') {
                    lastEnd = idx;
                }
                // A '>' with no open '<' is ordinary text. A tag that no kind matches also stays
                // in the literal text, because partStart does not move.
                if (lastEnd >= 0 && curChar == '>') {
                    String matchText = newTemplate.substring(lastEnd, idx + 1);
                    for (MeasureKind kind : this.measures) {
                        if (lookupPlaceholder(kind, matchText) != null) {
                            if (lastEnd - partStart > 0) {
                                this.parts.add(new TextSegment(newTemplate.substring(partStart, lastEnd)));
                            }
                            // This second lookup returns the instance cached by the first, so
                            // parts and cache hold the same object. A repeated tag appears in
                            // parts once per use but in cache only once.
                            this.parts.add(lookupPlaceholder(kind, matchText));
                            partStart = idx + 1;
                        }
                    }

                    lastEnd = -1;
                }
            }

            // Adds the text after the last tag. For example, "Area: <area> m" gives the parts
            // "Area: ", the <area> placeholder and " m".
            if (partStart < newTemplate.length()) {
                this.parts.add(new TextSegment(newTemplate.substring(partStart)));
            }

        }
    }

    /**
     * Each cached placeholder is applied once per call, with metricsSource.getMetrics() fetched
     * for each, and then the parts are joined. A single part is returned as is.
     */
    public String render(RoomGeometry metricsSource, Level level, Plan.LengthUnit units) {
        if (this.measures == null) {
            return this.template;
        }
        if (parts.isEmpty()) {
            return null;
        }

        for (Placeholder v : cache.values()) {
            v.measure.apply(v, metricsSource.getMetrics(), level, units);
        }

        if (parts.size() == 1) {
            return parts.get(0).toString();
        }

        StringBuilder sb = new StringBuilder();
        for (TextSegment ts : parts) {
            sb.append(ts.toString());
        }
        return sb.toString();
    }
}
