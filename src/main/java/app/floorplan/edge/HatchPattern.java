package app.floorplan.edge;

/**
 * Lists fill patterns, each with a lookup code, a filled flag, a hatched flag and an image file
 * name; fromCode maps a stored code back to its pattern.
 */
public enum HatchPattern {
    TRANSPARENT("trans", false, false, null),
    /**
     * SOLID has an empty code, so "" maps to it, and so do null and any unknown code through the
     * fallback.
     */
    SOLID("", true, false, null),
    RIGHT("right", true, true, "hatch02.png"),
    HOR_VER("03", true, true, "hatch03.png"),
    CROSS("04", true, true, "hatch04.png"),
    LEFT("05", true, true, "hatch05.png"),
    HORIZONTAL("06", true, true, "hatch06.png"),
    VERTICAL("07", true, true, "hatch07.png"),
    CROSS_RED("cross", true, true, "red-pattern.png");

    public final String code;
    public final boolean filled;
    public final boolean hatched;
    public final String imageFile;

    private HatchPattern(final String code, final boolean filled, final boolean hatched, final String imageFile) {
        this.code = code;
        this.filled = filled;
        this.hatched = hatched;
        this.imageFile = imageFile;
    }

    public static HatchPattern fromCode(final String code) {
        if (code != null) {
            // Searches the constants in declaration order, and the first one whose code matches is
            // returned.
            for (final HatchPattern pattern : values()) {
                if (code.equals(pattern.code)) {
                    return pattern;
                }
            }
        }
        return SOLID;
    }
}
