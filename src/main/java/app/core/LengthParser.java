/*
 * Turns a typed length into centimetres. Metric text is one number times the unit's factor.
 * Imperial text is split into feet before the apostrophe, whole inches and a fraction of an inch,
 * which are summed as inches and then scaled. Commas count as decimal points either way.
 */
package app.core;

import app.floorplan.edge.Plan;

/**
 * Reads one typed length in the given unit and returns it in centimetres. Imperial lengths are
 * written as feet, inches and a fraction of an inch, e.g. 5'6 1/2; bad text throws
 * NumberFormatException.
 */
public final class LengthParser {
    private LengthParser() {
    }

    public static double parseLength(String text, Plan.LengthUnit unit) {
        String s = text.trim().replace(',', '.');
        if (!unit.imperial) {
            return Double.parseDouble(s) * unit.factor;
        }
        // The sign is taken off before parsing so it applies to the whole sum: -5'6 gives -66
        // inches, not -60 + 6 = -54.
        boolean negative = s.startsWith("-");
        s = s.substring(negative ? 1 : 0).replace("\"", "").replace("¼", " 1/4").replace("½", " 1/2").replace("¾", " 3/4").trim();
        double inches = 0;
        int feet = s.indexOf('\'');
        if (feet >= 0) {
            inches = 12 * Double.parseDouble(s.substring(0, feet).trim());
            s = s.substring(feet + 1).trim();
        }
        if (!s.isEmpty()) {
            // The last space splits the whole inches from the fraction, so in 6 1/2 the 6 is added
            // separately from the 1/2. With no space, the whole rest is read as one number or one
            // fraction.
            int space = s.lastIndexOf(' ');
            String fraction = s.substring(space + 1);
            if (space >= 0) {
                inches += Double.parseDouble(s.substring(0, space).trim());
            }
            int slash = fraction.indexOf('/');
            inches += slash < 0 ? Double.parseDouble(fraction)
                    : Double.parseDouble(fraction.substring(0, slash)) / Double.parseDouble(fraction.substring(slash + 1));
        }
        return (negative ? -inches : inches) * unit.factor;
    }
}
