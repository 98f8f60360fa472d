/*
 * Converts colors between packed 0xRRGGBB integers and hue, saturation and lightness floats, and
 * parses a compact code of four digits, a dash and one or two hue letters into the same
 * three-float form. rgbToHsl and parseColorName both write into a caller-supplied array of at
 * least three elements, ordered hue in degrees, saturation, lightness, and hsvToRgb takes those
 * three values back to a packed integer.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorUtils {
    /**
     * Converts an HSL color value (hue in degrees, saturation in fraction, 0 to 1, lightness in fraction, 0 to 1) to RGB.
     * @param hue Degrees in range [0, 360]
     * @param sat Fraction in range [0, 1]
     * @param val Lightness, fraction in range [0, 1]
     * @return RGB values encoded as integer 0x00RRGGBB.
     */
    public static int hsvToRgb(float hue, float sat, float val) {
        // Chroma is computed from lightness, so it is largest at lightness 0.5 and zero at 0 or 1;
        // m is the amount added to every channel. Example hue 120, sat 1, val 0.5: c = 1, m = 0,
        // hPrime = 2, x = 0, and sector 2 gives r 0, g 1, b 0, packed as 0x00FF00.
        final float c = sat * (1 - Math.abs(val * 2 - 1));
        final float m = val - c / 2;
        final float hPrime = hue / 60f;
        final float x = c * (1 - Math.abs(hPrime % 2 - 1));

        final float r, g, b;
        // Picks one of six 60-degree sectors; hue 360 gives 6 and is handled like sector 5, where
        // x is 0, so it yields the same color as hue 0. Negative hues and hues of 420 or more fall
        // to default and give black.
        switch ((int)hue / 60) {
            case 0: r = m + c; g = m + x; b = m; break;
            case 1: r = m + x; g = m + c; b = m; break;
            case 2: r = m; g = m + c; b = m + x; break;
            case 3: r = m; g = m + x; b = m + c; break;
            case 4: r = m + x; g = m; b = m + c; break;
            case 5:
            case 6: r = m + c; g = m; b = m + x; break;
            default: r = g = b = 0;
        }

        // Each channel is scaled to 0..255, rounded and clamped before packing, so the top byte is
        // always zero.
        return Math.max(0, Math.min(0xff, Math.round(r * 255))) << 16 |
                Math.max(0, Math.min(0xff, Math.round(g * 255))) << 8 |
                Math.max(0, Math.min(0xff, Math.round(b * 255)));
    }

    /**
     * Writes hue in degrees [0, 360), saturation and lightness into result[0..2] from channels
     * expected in 0..255; greys, where max equals min, get hue 0 and saturation 0.
     */
    public static void rgbToHsl(int r, int g, int b, float[] result) {
        final float rFloat = (float)r / 255;
        final float gFloat = (float)g / 255;
        final float bFloat = (float)b / 255;

        final float max = Math.max(rFloat, Math.max(gFloat, bFloat));
        final float min = Math.min(rFloat, Math.min(gFloat, bFloat));
        final float chroma = max - min;

        float hPrime = 0, sat = 0;
        final float lum = (max + min) / 2;

        if (max != min) {
            if (max == rFloat) {
                // Java's % keeps the dividend's sign, so this is negative when blue exceeds green.
                // Example 255, 0, 128: hPrime is about -0.502 and h about -30.1, which the loop
                // below turns into 329.9.
                hPrime = ((gFloat - bFloat) / chroma) % 6;
            } else if (max == gFloat) {
                hPrime = ((bFloat - rFloat) / chroma) + 2;
            } else {
                hPrime = ((rFloat - gFloat) / chroma) + 4;
            }
            // For that example lum is 0.5, so the divisor is 1 and sat equals the chroma of 1.
            sat = chroma / (1 - Math.abs(2 * lum - 1));
        }

        float h = 60 * hPrime;
        while (h < 0) h += 360;
        // Maps an exact 360 to 0.
        h %= 360;
        result[0] = h; result[1] = sat; result[2] = lum;
    }

    public static void colorToHsl(int light, float[] result) {
        // The masks unpack 0xRRGGBB and ignore any bits above the low 24.
        rgbToHsl((light >> 16) & 0xff, (light >> 8) & 0xff, light & 0xff, result);
    }

    /**
     * Returns false and leaves result unchanged for null or when no code is found, otherwise fills
     * it and returns true. Case and whitespace are ignored, and because find() is used the code
     * may sit anywhere in the string.
     */
    public static boolean parseColorName(String name, float[] result) {
        if (name == null) return false;

        Pattern p = Pattern.compile("\\d{4}-[rgby](\\d{2}[rgby])?");
        Matcher m = p.matcher(name.toLowerCase().replaceAll("\\s+", ""));
        if (m.find()) {
            String code = m.group();
            // The first two digits invert into lightness and the next two give saturation: for
            // 1050-y90r, lightness is 1 - 0.10 = 0.9 and saturation 0.5.
            result[2] = 1f - Integer.parseInt(code.substring(0, 2)) / 100f;
            result[1] = Integer.parseInt(code.substring(2, 4)) / 100f;
            // Leaves only the hue part: one letter such as r, or letter, two-digit percentage,
            // letter such as y90r.
            code = code.substring(5);

            final float hue1 = hueOfLetter(code.charAt(0));
            if (code.length() == 1) {
                result[0] = hue1;
            } else {
                final float hue2 = hueOfLetter(code.charAt(3));
                final float p_hue = Integer.parseInt(code.substring(1, 3)) * 0.01f;
                // When the two hues are at most 180 degrees apart, blends linearly toward the
                // second letter's hue by the percentage.
                if (Math.abs(hue2 - hue1) <= 180f) {
                    result[0] = hue1 * (1f - p_hue) + hue2 * p_hue;
                } else {
                    // interpolate across 0/360 by shifting the smaller hue up one turn
                    float hue = hue1 < hue2
                            ? hue2 * p_hue + (hue1 + 360f) * (1f - p_hue)
                            : (hue2 + 360f) * p_hue + hue1 * (1f - p_hue);
                    // Example y90r: hues 50 and 345 are 295 apart, so 50 is shifted to 410 and 345
                    // * 0.9 + 410 * 0.1 = 351.5, which needs no wrap; a blend above 360 is brought
                    // back by one turn.
                    if (hue > 360) result[0] = hue - 360;
                    else result[0] = hue;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each hue letter to a fixed hue in degrees; the regex admits only r, g, b and y, so
     * parseColorName never reaches the exception.
     */
    private static float hueOfLetter(char startHue) {
        switch (startHue) {
            case 'r': return 345;
            case 'g': return 160;
            case 'b': return 197;
            case 'y': return 50;
            default: throw new IllegalArgumentException();
        }
    }
}
