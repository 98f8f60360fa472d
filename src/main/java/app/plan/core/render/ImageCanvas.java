/*
 * Renders drawing calls as SVG text into a stream target. The constructor writes the XML prolog
 * and an opening svg element of the given size. Paths and text become path and text elements
 * carrying the current transform and colour, and bitmaps are embedded as base64 image data. redraw
 * writes the closing tag and then calls openStream on the target.
 */
package app.plan.core.render;

import app.core.Geometry;
import app.render.PlanCanvas;
import app.render.TransformBuilder;
import app.render.VectorCanvas;

/**
 * Writes the drawing as an SVG image of the given size; redraw ends the document.
 */
public class ImageCanvas extends VectorCanvas implements PlanCanvas {
    private final StreamTarget target;

    public ImageCanvas(StreamTarget target, int width, int height, String fontSize) {
        super(TransformBuilder.OutputFormat.SVG, fontSize);
        this.target = target;
        // The viewBox matches width and height, so one user unit is one pixel of the image.
        target.writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" width=\"" + width + "\" height=\"" + height
                + "\" viewBox=\"0 0 " + width + " " + height + "\">\n");
    }

    @Override
    public void redraw() {
        target.writeText("</svg>\n");
        target.openStream();
    }

    @Override
    protected void appendOp(StringBuilder path, char op, double... xy) {
        path.append(op);
        for (double v : xy)
            path.append(' ').append(num(v));
        // Every op and value is followed by a single space, so ops appended one after another stay
        // separated: M with (1,2) then L with (3,4) gives M, 1, 2, L, 3, 4 with spaces between.
        path.append(' ');
    }

    private static String color(int rgb) {
        return "#" + Geometry.formatColor(rgb);
    }

    @Override
    protected void writePath(String path, boolean fill) {
        StringBuilder e = new StringBuilder("<path transform=\"").append(transform()).append("\" d=\"").append(path);
        if (fill) {
            // A filled path gets only a fill colour. A stroked path sets fill to none, because SVG
            // would otherwise fill the shape black by default.
            e.append("\" fill=\"").append(color(rgb()));
        } else {
            e.append("\" fill=\"none\" stroke=\"").append(color(rgb())).append("\" stroke-width=\"").append(num(strokeWidth));
            // A dash pattern is written only when one is set; its values are separated by spaces,
            // with a trailing space.
            if (dashes != null) {
                e.append("\" stroke-dasharray=\"");
                for (float d : dashes)
                    e.append(num(d)).append(' ');
            }
        }
        target.writeText(e.append("\"/>\n").toString());
    }

    @Override
    protected void writeText(String text, double x, double y, int size, int rgb) {
        // The ampersand is escaped first so that the &lt; and &gt; added after it are not escaped
        // twice.
        target.writeText("<text transform=\"" + transform() + "\" x=\"" + num(x) + "\" y=\"" + num(y)
                + "\" font-family=\"Helvetica, Arial, sans-serif\" font-size=\"" + size + "\" fill=\"" + color(rgb)
                + "\">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</text>\n");
    }

    /** An image loaded from a file goes inline, as a data URI. */
    @Override
    public void drawScaledBitmap(Bitmap2 bitmap, double x, double y, double width, double height, boolean forceFilter,
            boolean mirror) {
        target.writeText("<image transform=\"" + transform() + "\" x=\"" + num(x) + "\" y=\"" + num(y) + "\" width=\""
                + num(width) + "\" height=\"" + num(height) + "\" preserveAspectRatio=\"none\" xlink:href=\"");
        // The image bytes go straight into the href attribute opened above and closed by the next
        // write, so the attribute is one unbroken string.
        bitmap.writeBase64(target);
        target.writeText("\"/>\n");
    }
}
