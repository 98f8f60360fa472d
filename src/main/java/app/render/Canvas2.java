/*
 * Abstracts the drawing surface so the same painting code can feed a view or a file writer such as
 * VectorCanvas. State setters (colour, alpha, stroke, font, zoom) affect later draw calls, and
 * translate, rotate and scale change the coordinate system between save and restore. Paths, text
 * layouts, bitmaps, textures and pens are made by the canvas that draws them. Host is the side a
 * MapRenderer paints for; it supplies the size and the UI hooks.
 */
package app.render;

import app.drawing.EdgeSegment;
import app.drawing.MapRenderer;
import app.command.PlanController;
import app.floorplan.edge.Editable2;

/**
 * Drawing surface the plan, its symbols and its labels are painted on.
 */
public interface Canvas2 {

    void setColor(int c);

    void setAlpha(float alpha);

    void setAntiAlias(boolean enable);

    /**
     * VectorCanvas treats this as setScaledStroke with scaled true, dividing width and dashes by
     * the zoom so they keep their on-screen size.
     */
    void setStroke(float width, boolean miter, float... dashes);

    void setScaledStroke(float width, boolean miter, boolean scaled, float... dashes);

    void setFont(String family, boolean isBold, int size);

    void setPattern(Texture texture, double scale);

    void setZoom(double zoom);

    double getZoom();

    double getPixelSize();

    int getDip100();

    int getFontSize();

    String getPlatform();

    double measureText(String text, int height);

    void translate(double x, double y);

    void rotate(double angleInRadians);

    void scale(double scale);

    /**
     * Calls pair like a stack. In VectorCanvas only the transform and the zoom are saved, and a
     * restore with no matching save throws NoSuchElementException.
     */
    void save();

    void restore();

    void drawLine(double x0, double y0, double x1, double y1);

    void drawRect(double leftX, double topY, double width, double height, boolean fill);

    void drawEllipse(double centerX, double centerY, double radiusX, double radiusY, boolean fill);

    void drawArc(EdgeSegment segment, double radius);

    void drawGrid(double clipRight, double clipBottom, double clipLeft, double clipTop, double gridStep,
            double viewWidth, double viewHeight);

    void drawString(String text, double x, double y);

    void drawPenLine(double x0, double y0, double x1, double y1, StrokePen pen);

    /**
     * A path belongs to the canvas that made it: VectorCanvas casts the argument of fillPath and
     * strokePath to its own path class.
     */
    PathBuilder createPath();

    void fillPath(PathBuilder path);

    void strokePath(PathBuilder path);

    TextLayout createTextLayout(String text, int size);

    void drawTextAsOutlineShapes(TextLayout layout, int rgbColor, boolean anchorLeft);

    void drawBitmap(Bitmap2 bitmap, double x, double y);

    void drawScaledBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean forceFilter,
            boolean mirror);

    Bitmap2 createAlphaBitmap(int width, int height);

    Bitmap2 createBitmap(int resId, int height);

    Bitmap2 loadBitmap(String filePath);

    Texture loadTexture(String assetName, int bgr);

    Texture loadPattern(String assetName);

    StrokePen createStrokePen();

    interface Bitmap2 {
        int getWidth();

        int getHeight();

        Canvas2 getGraphics();

        void setPixels(int[] pixels);

        int[] getPixels();

        /**
         * Writes the image into an EncodedSink, which takes both text and raw bytes.
         */
        void writeBase64(EncodedSink sink);
    }

    interface PathBuilder {
        void moveTo(double x, double y);

        void lineTo(double x, double y);

        void quadTo(double x1, double y1, double x2, double y2);

        void cubicTo(double x1, double y1, double x2, double y2, double x3, double y3);

        void close();

        void reset();
    }

    interface TextLayout {
        float getWidth();

        float getHeight();
    }

    interface Texture {
    }

    interface StrokePen {
        void setColor(int color);

        void setWidth(float width);
    }

    /**
     * Drawing layer; its name is the DXF layer the items go to.
     */
    enum DrawMode {
        WALLS, SYMBOLS, DIMS, TEXT;

        /**
         * The layer name is the constant's own name, so WALLS goes to layer "WALLS", and renaming
         * a constant renames its layer.
         */
        public final String layerName = name();
    }

    interface Dimensions {
        int getWidth();

        int getHeight();
    }

    /**
     * The view or off-screen surface a {@link MapRenderer} paints for.
     */
    interface Host extends Dimensions {
        MapRenderer getCanvas();

        void setKeepScreenOn(boolean on);

        void setCacheMode(boolean enabled);

        void showToast(int message, boolean longToast, String... args);

        void startScribble();

        boolean isRendering();

        void onSelectionChanged(Editable2 items, boolean dragMode);

        void showColorPicker(boolean show, int[] palette, int anchorId, PlanController controller);
    }
}
