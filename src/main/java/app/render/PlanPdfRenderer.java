/*
 * Acts as an off-screen Host for a MapRenderer and writes what it paints as PDF. render has the
 * renderer paint into a PdfCanvas, whose operators collect in a buffer under a y-flip. write then
 * wraps that buffer in five fixed objects (catalog, page tree, page, font and content stream) with
 * a cross-reference table of byte offsets. Layout uses the size inside the margins, while the page
 * box uses the full size.
 */
package app.render;

import android.content.Context;

import app.command.PlanController;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Plan;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes the plan as a one-page PDF: the page has the size and margins given, and the style
 * places and scales the drawing in the area inside the margins.
 */
public class PlanPdfRenderer implements Canvas2.Host {

    public interface ErrorListener {
        void onError(IOException ex);
    }

    private final OutputStream stream;
    /**
     * Font size name handed to each PdfCanvas; VectorCanvas turns it into a pixel size.
     */
    private final String fontSize;
    private final Margins margins;
    private final MapRenderer canvas;
    private ErrorListener errorListener;

    public PlanPdfRenderer(OutputStream stream, Context context, RenderStyle style, Plan plan, String fontSize,
            Margins margins) {
        this.stream = stream;
        this.fontSize = fontSize;
        this.margins = margins;
        canvas = new MapRenderer(this, plan, style);
        canvas.setSession(plan.findDefaultLevel(), false);
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Draws the plan and writes the document; fit first fits the drawing to the page again.
     */
    public void render(boolean fit) {
        if (fit)
            canvas.markDirty();
        PdfCanvas page = new PdfCanvas(fontSize);
        // PDF's y axis points up: flip it so the plan is drawn as on screen
        page.content.append("1 0 0 -1 0 ").append(margins.height).append(" cm\n");
        canvas.paint(page);
        try {
            write(page.content.toString());
        } catch (IOException e) {
            // With no listener set, a failed write is dropped and render returns normally.
            if (errorListener != null)
                errorListener.onError(e);
        }
    }

    private void write(String content) throws IOException {
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + margins.width + " " + margins.height
                        + "] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        // one byte a character: the content holds no character above 255
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The 0 6 range covers free entry 0 plus the five objects and matches /Size 6 in the
        // trailer; both must change if an object is added.
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Records where object i + 1 starts before appending it. Example: the first object
            // follows the 9-character header "%PDF-1.4\n", so its entry reads 0000000009 00000 n.
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the byte offset of the xref keyword, which is the length of
        // everything written so far.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        stream.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        stream.flush();
    }

    @Override
    public MapRenderer getCanvas() {
        return canvas;
    }

    @Override
    public int getWidth() {
        return margins.innerWidth();
    }

    @Override
    public int getHeight() {
        return margins.innerHeight();
    }

    @Override
    public boolean isRendering() {
        return true;
    }

    @Override
    public void setKeepScreenOn(boolean on) {
    }

    @Override
    public void setCacheMode(boolean enabled) {
    }

    @Override
    public void showToast(int message, boolean longToast, String... args) {
    }

    @Override
    public void startScribble() {
    }

    @Override
    public void onSelectionChanged(Editable2 items, boolean dragMode) {
    }

    @Override
    public void showColorPicker(boolean show, int[] palette, int anchorId, PlanController controller) {
    }

    /** Page content operators, with Helvetica as font F1. */
    private static final class PdfCanvas extends VectorCanvas {
        final StringBuilder content = new StringBuilder();

        PdfCanvas(String fontSize) {
            super(TransformBuilder.OutputFormat.PDF, fontSize);
        }

        @Override
        protected void appendOp(StringBuilder path, char op, double... xy) {
            for (double v : xy)
                path.append(num(v)).append(' ');
            // PDF puts operands before the operator: moveTo(1, 2) appends the two numbers and then
            // m. Any op other than M, L or C, meaning Z, becomes h.
            path.append(op == 'M' ? 'm' : op == 'L' ? 'l' : op == 'C' ? 'c' : 'h').append(' ');
        }

        private StringBuilder color(int rgb, boolean fill) {
            // Splits 0xRRGGBB into three components from 0 to 1, red first, so 0xFF0000 gives 1,
            // 0, 0. rg sets the fill colour and RG the stroke colour.
            for (int shift = 16; shift >= 0; shift -= 8)
                content.append(num(((rgb >> shift) & 0xFF) / 255.0)).append(' ');
            return content.append(fill ? "rg " : "RG ");
        }

        @Override
        protected void writePath(String path, boolean fill) {
            // q and Q bracket each path so its transform, colour, width and dashes do not carry
            // over to the next one.
            content.append("q ").append(transform());
            color(rgb(), fill).append(num(strokeWidth)).append(" w [");
            if (dashes != null)
                for (float d : dashes)
                    content.append(num(d)).append(' ');
            // With no dashes the array stays empty, and [] 0 d sets a solid line.
            content.append("] 0 d ").append(path).append(fill ? "f" : "S").append(" Q\n");
        }

        @Override
        protected void writeText(String text, double x, double y, int size, int rgb) {
            content.append("q ").append(transform()).append("BT /F1 ").append(size).append(" Tf ");
            // the text matrix flips the glyphs back upright
            color(rgb, true).append("1 0 0 -1 ").append(num(x)).append(' ').append(num(y)).append(" Tm (");
            for (char c : text.toCharArray()) {
                // A parenthesis or backslash would end or escape the PDF literal string, so each
                // gets a backslash first. Characters above 255 become ? to keep one byte a
                // character.
                if (c == '(' || c == ')' || c == '\\')
                    content.append('\\');
                content.append(c < 256 ? c : '?');
            }
            content.append(") Tj ET Q\n");
        }
    }
}
