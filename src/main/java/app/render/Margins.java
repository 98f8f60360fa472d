/*
 * Holds a page size and its four margins, with the inner width and height being what is left
 * between them. Every constructor ends in the six-argument one, which sets both margins of an axis
 * to 28 when together they fill or exceed that axis.
 */
package app.render;

public class Margins {
    public final int width, height, left, right, bottom, top;

    /**
     * Uses the same margin on all four sides.
     */
    public Margins(int width, int height, int margins) {
        this(height, width, margins, margins, margins, margins);
    }

    /**
     * Takes height before width, unlike the other two constructors; for example width 50 with left
     * 30 and right 30 gives 28 and 28.
     */
    public Margins(int height, int width, int left, int right, int top, int bottom) {
        this.width = width;
        this.height = height;
        // margins that leave no room fall back to the default
        if (left + right >= width) {
            left = right = 28;
        }
        this.left = left;
        this.right = right;
        if (top + bottom >= height) {
            top = bottom = 28;
        }
        this.top = top;
        this.bottom = bottom;
    }

    public Margins(int width, int height, int top, int bottom, int left, int right, int minMargin) {
        this(height, width, minMargin(left, minMargin), minMargin(right, minMargin), minMargin(top, minMargin),
                minMargin(bottom, minMargin));
    }

    /**
     * Returns 7.2% of value truncated, or minMargin when that is at least as large: value 500 with
     * minimum 28 gives 36, while value 200 gives 14, so 28.
     */
    private static int minMargin(int value, int minMargin) {
        int proportional = (int) (value * 0.072);
        return minMargin < proportional ? proportional : minMargin;
    }

    public int innerWidth() {
        return width - left - right;
    }

    public int innerHeight() {
        return height - top - bottom;
    }
}
