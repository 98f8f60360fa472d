package app.drawing;

import androidx.collection.LruCache;
import app.core.Geometry;
import app.render.Canvas2;

/**
 * Text label with an optional glyph drawn to the left of the text.
 *
 * Features:
 * - Multi-line text (lines split on line breaks)
 * - Font scaling support for HiDPI displays
 * - Optional glyph with a black outline
 * - Glyph images shared through a static cache
 */
public class TextLabel {

    // ================================================================ STATIC STATE

    /** Glyphs shared between all labels, keyed by glyph size. */
    private static final LruCache<Integer, Glyph> glyphCache =
        new LruCache<>(4194304);

    // ================================================================ PUBLIC STATE

    /** Whether this label is rendered at HiDPI resolution. */
    public final boolean hiDpi;

    // ================================================================ INSTANCE STATE

    private int lastScale = 100;  // Scale percentage from last update
    /**
     * The text colour; -1 is RenderDefaults.defaultColor. The style adjusts it when drawing.
     */
    private int color = -1;
    private String text;
    private int fontSize;

    /** Glyph taken from the shared cache, or null. */
    private Glyph glyph;

    /** Cached text layout (invalidated when text or fontSize changes). */
    private Canvas2.TextLayout layout;

    // ================================================================ CONSTRUCTOR

    public TextLabel(boolean hiDpi) {
        this.hiDpi = hiDpi;
    }

    // ================================================================ INTERNAL

    /**
     * Recreates the layout when it is missing or the scale has changed.
     */
    private void updateLayout(Canvas2 canvas) {
        // A non-HiDPI label always lays out at 100%, so a change to the global scale percentage
        // only rebuilds HiDPI layouts.
        int scale = hiDpi ? RenderDefaults.scalePercent : 100;

        // Rebuilds on a null layout (setText or setFontSize dropped it) or on a scale change, e.g.
        // 100% to 150% turns fontSize 12 into an effective 18.
        if (layout == null || scale != lastScale) {
            lastScale = scale;
            layout = canvas.createTextLayout(
                Geometry.isBlank(text) ? null : text,
                fontSize * lastScale / 100);
        }
    }

    // ================================================================ PUBLIC API

    public int getColor() {
        return color;
    }

    /**
     * Estimates text dimensions from character counts (no font metrics needed).
     * Dimensions: [width, height]
     */
    public void estimateSize(double[] result) {
        // A non-HiDPI label uses lastScale, which updateLayout always sets to 100 for such labels.
        int scale = hiDpi ? RenderDefaults.scalePercent : lastScale;
        // Throws on null text, so setText must have been called first; "\r?\n" splits both LF and
        // CRLF breaks.
        String[] lines = text.trim().split("\\r?\\n");
        int fs = fontSize * scale / 100;
        result[0] = 0;
        // Each line is fs tall with a gap of 0.3 fs between lines; three lines at fs 10 give 30 +
        // 6 = 36.
        result[1] = lines.length * fs + (lines.length - 1) * fs * 0.3;
        for (String line : lines) {
            // Each character is taken as 0.7 fs wide; a 10-character line at fs 20 gives 140.
            double w = line.length() * fs * 0.7;
            if (w > result[0]) result[0] = w;
        }
    }

    /**
     * Measures only the label height.
     */
    public float measureHeight(Canvas2 canvas) {
        updateLayout(canvas);
        return layout.getHeight();
    }

    public int getFontSize() {
        return fontSize;
    }

    /**
     * Reads layout dimensions without triggering layout creation.
     * Returns false if layout hasn't been computed yet.
     * Dimensions: [width, height]
     */
    public boolean peekSize(double[] result) {
        // Returns false instead of building a layout, so a call that has no canvas can still ask
        // for the size.
        if (layout == null) return false;
        result[0] = layout.getWidth();
        result[1] = layout.getHeight();
        return true;
    }

    /**
     * Measures label dimensions.
     * Dimensions: [width, height]
     */
    public void measure(Canvas2 canvas, double[] result) {
        updateLayout(canvas);
        result[0] = layout.getWidth();
        result[1] = layout.getHeight();
    }

    /**
     * Measures only the label width.
     */
    public float measureWidth(Canvas2 canvas) {
        updateLayout(canvas);
        return layout.getWidth();
    }

    /**
     * Drops the cached text layout so that it is rebuilt on next use.
     */
    public void invalidate() {
        layout = null;
    }

    /**
     * Renders the text in its colour.
     */
    public void draw(Canvas2 canvas, RenderStyle style, boolean showErrors) {
        // Blank text draws nothing; the layout would have been built from null text anyway.
        if (Geometry.isBlank(text)) return;

        updateLayout(canvas);
        canvas.drawTextAsOutlineShapes(layout,
                style.adjustValue(color), showErrors);
    }

    /**
     * Draws the glyph to the left of the text at the current transform.
     */
    public void drawGlyph(Canvas2 canvas) {
        if (glyph == null) return;
        updateLayout(canvas);
        // A layout under one pixel tall, e.g. for blank text, would make the glyph too small to
        // draw, so it is skipped.
        if (layout.getHeight() < 1) return;

        // Renders the shared image on first use, so image is set by the time the glyph is sized.
        glyph.render(canvas);
        // The glyph is 85% of the text height and keeps the image's aspect ratio.
        float dstH = layout.getHeight() * 0.85f;
        float dstW = dstH * glyph.image.getWidth() / glyph.image.getHeight();

        // The x offset puts the glyph left of a text block centred on the origin, with a gap of
        // 0.4 text heights; the y offset draws it above the baseline.
        canvas.drawScaledBitmap(glyph.image,
            -dstW - layout.getHeight() * 0.4 - layout.getWidth() / 2.0f, -dstH * 1.1, dstW, dstH, true, false);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Updates text size. Layout is invalidated only if size changed.
     */
    public void setFontSize(int value) {
        // Compares before assigning, so setting an unchanged size keeps the cached layout.
        if (value != fontSize) layout = null;
        fontSize = value;
    }

    /**
     * Sets the glyph, reusing a shared instance from the cache if one exists.
     * Pass {@code size <= 0} to remove the glyph.
     */
    public void setGlyphSize(int size) {
        if (size <= 0) {
            glyph = null;
            return;
        }
        // All labels asking for the same size share one Glyph, so it is rendered once for all of
        // them.
        if ((glyph = glyphCache.get(size)) == null)
            glyphCache.put(size, glyph = new Glyph(size));
    }

    /**
     * Updates the content, invalidating the cached layout if changed.
     *
     * @return this (fluent)
     */
    public TextLabel setText(String value) {
        if (value == null) value = "";
        // Null has been mapped to "" above, so clearing the text compares against "" and never
        // stores null.
        if (!value.equals(text)) layout = null;
        text = value;
        return this;
    }

    // ================================================================ HELPER TYPES

    /** Outlined glyph image shared through the cache, rendered on first use. */
    private static final class Glyph {
            private final int size;
            Canvas2.Bitmap2 image;

            Glyph(int size) {
                this.size = size;
            }

            /** Sets every pixel with non-zero alpha to the given RGB; alpha preserved. */
            private static void tintPixels(Canvas2.Bitmap2 src, int[] data, int rgb) {
                // Alpha is kept and RGB is replaced only where alpha is non-zero; fully
                // transparent pixels become 0.
                for (int i = 0; i < data.length; i++)
                    data[i] = (data[i] & 0xFF000000)
                            + ((data[i] & 0xFF000000) == 0 ? 0 : rgb);
                src.setPixels(data);
            }

            /**
             * Paints the glyph on-demand if not already done.
             */
            void render(Canvas2 canvas) {
                // Check if already rendered
                if (image != null) return;

                // The image gets a 2-pixel border around the source, so the eight offset copies
                // stay inside it.
                Canvas2.Bitmap2 source = canvas.createBitmap(
                    size, 32);
                int[] data = source.getPixels();

                image = canvas.createAlphaBitmap(
                    source.getWidth() + 2, source.getHeight() + 2);

                Canvas2 buffer = image.getGraphics();
                // With no drawing canvas, image stays set but blank, and render will not retry.
                if (buffer == null) return;

                // Black outline: glyph drawn at the eight surrounding offsets
                tintPixels(source, data, 0x000000);
                // Eight copies of the black glyph, one pixel off in each direction, form the
                // outline under the white glyph.
                buffer.drawBitmap(source, 1.0, 0.0);
                buffer.drawBitmap(source, 1.0, 2.0);
                buffer.drawBitmap(source, 0.0, 1.0);
                buffer.drawBitmap(source, 2.0, 1.0);
                buffer.drawBitmap(source, 0.0, 0.0);
                buffer.drawBitmap(source, 2.0, 0.0);
                buffer.drawBitmap(source, 2.0, 2.0);
                buffer.drawBitmap(source, 0.0, 2.0);

                // Render white glyph on top, centered
                tintPixels(source, data, 0xFFFFFF);
                // The white glyph is drawn last at offset (1, 1) so it sits in the middle of the
                // outline.
                buffer.drawBitmap(source, 1.0, 1.0);
            }
        }

}
