/*
 * Streams a DXF drawing built from the empty.dxf template asset. The constructor copies the
 * template head up to the block-record marker, filling in placeholder lines as it goes. writeAll
 * then runs three passes over the dimension lines and places template sections between them: block
 * records, then blocks, then DIMENSION entities. The *D names and owner handles must line up
 * across those passes. The public write methods then append entities, each taking a fresh handle
 * from a shared counter and projecting world points through the viewport. Every length is divided
 * by the unit factor and every y is flipped against the box height. writeEntitiesHeader copies the
 * template tail and closes the stream, so it must come last.
 */
package app.export.dxf;

import android.content.res.AssetManager;

import app.core.Geometry;
import app.core.Visitable;
import app.drawing.BoundingBox;
import app.drawing.Viewport;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Vector3;
import app.overlay.path.BrushStroke;
import app.overlay.path.DimensionLine;
import app.render.Canvas2;
import lib.collections.CoordinateList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;

public final class DxfWriter {
    /**
     * Linetype choices for styled lines and polylines.
     */
    public enum LineType {
        SOLID("CONTINUOUS"), DOTTED("DOT2"), DASHED("DASHED2"), DASHDOT("DASHDOT2");
        /**
         * Holds the DXF linetype name that writeStyledLine and writePolyline put in the entity's
         * linetype field; despite its name, it is not a layer.
         */
        private final String layerName;

        private LineType(String lineType) {
            this.layerName = lineType;
        }
    }

    /**
     * Owns the output stream; only copyTemplate with a null end tag closes it.
     */
    private final BufferedWriter writer;
    private final AssetManager assets;
    private final Viewport projection;
    /**
     * height flips every y as height - y; scale divides every coordinate and length: 1.0 when
     * metric, otherwise 2.54, so 254 is written as 100.
     */
    private final double height, scale;
    /**
     * handleCounter is the next free handle, consumed only by nextHandle; handle is set by
     * writeAll to one below the first BLOCK_RECORD handle, so handle + index finds record number
     * index.
     */
    private int handle, handleCounter = 0x4A;
    /**
     * Writes the BLOCK_RECORD entries; matches cannot throw IOException, so the first failure is
     * stored, later lines are skipped, and run rethrows it.
     */
    private WritePass entityPass = new WritePass() {
        @Override
        public boolean matches(DimensionLine line) {
            if (!hasError()) {
                try {
                    index = writeBlockRecords(line, index);
                } catch (IOException e) {
                    setError(e);
                }
            }
            return false;
        }
    };
    /**
     * Writes the *D blocks, passing the run's length unit on to the dimension text.
     */
    private WritePass blockPass = new WritePass() {
        @Override
        public boolean matches(DimensionLine line) {
            if (!hasError()) {
                try {
                    index = writeBlocks(line, index, context);
                } catch (IOException e) {
                    setError(e);
                }
            }
            return false;
        }
    };
    /**
     * Writes the DIMENSION entities that refer to the *D blocks by the same numbering.
     */
    private WritePass dimensionPass = new WritePass() {
        @Override
        public boolean matches(DimensionLine line) {
            if (!hasError()) {
                try {
                    index = writeDimensions(line, index);
                } catch (IOException e) {
                    setError(e);
                }
            }
            return false;
        }
    };

    public DxfWriter(BoundingBox temp, OutputStream pStream, AssetManager pAssets, boolean metric, Viewport view) throws IOException {
        // Non-ASCII characters in text are escaped by escapeUnicode before being written through
        // this encoding.
        writer = new BufferedWriter(new OutputStreamWriter(pStream, "ISO8859_2"));
        scale = metric ? 1.0 : 2.54;
        height = temp.getHeight();
        projection = view;
        assets = pAssets;
        // Copying stops at the #{blockrecord} marker; copyTemplate later reopens the same asset
        // and skips forward to that marker to resume.
        BufferedReader reader = new BufferedReader(new InputStreamReader(pAssets.open("empty.dxf")));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A placeholder must fill a whole template line, because each line is compared
                // exactly.
                if ("#{creator}".equals(line)) {
                    line = "Created with House Plan Creator on Android";
                }
                if ("#{maxx}".equals(line)) {
                    line = formatNumber(temp.getWidth(), scale);
                }
                if ("#{maxy}".equals(line)) {
                    line = formatNumber(temp.getHeight(), scale);
                }
                if ("#{units}".equals(line)) {
                    line = (metric ? "2" : "3");
                }
                if ("#{unit}".equals(line)) {
                    line = (metric ? "5" : "1");
                }
                // The marker line itself is not written.
                if ("#{blockrecord}".equals(line)) {
                    break;
                }
                writer.append(line);
                writer.append("\n");
            }
        } finally {
            // A failure closing the reader is ignored, so only a read or write error leaves the
            // constructor.
            try {
                reader.close();
            } catch (IOException e3) {
            }
        }
    }

    /**
     * Writes one BLOCK per adjacent pair of segments, in key iteration order, so n segments give n
     * - 1 blocks named *D<index>. It returns the next free index; for example, 3 segments starting
     * at 1 give *D1 and *D2 and return 3.
     */
    private int writeBlocks(DimensionLine line, int index, Plan.LengthUnit units) throws IOException {
        Iterator<BrushStroke> segmentIter = line.segments.keySet().iterator();
        BrushStroke pdim = null, dim;
        while (segmentIter.hasNext()) {
            dim = segmentIter.next();
            if (pdim != null) {
                writer.append("0\nBLOCK\n");
                writer.append("5\n").append(nextHandle()).append("\n");
                // The owner handle points at the BLOCK_RECORD of the same number, because
                // writeBlockRecords gave the records consecutive handles starting at handle + 1.
                writer.append("330\n").append(toHex(handle + index)).append("\n");
                writer.append("100\nAcDbEntity\n8\n0\n100\nAcDbBlockBegin\n");
                writer.append("2\n*D").append(String.valueOf(index)).append("\n");
                writer.append("70\n1\n10\n0\n20\n0\n");
                writer.append("3\n*D").append(String.valueOf(index)).append("\n");
                writer.append("1\n\n");
                // drawText receives this writer and emits the block's content for the current and
                // previous segment between the header and ENDBLK.
                line.drawText(this, dim, pdim, units);
                writer.append("0\nENDBLK\n");
                writer.append("5\n").append(nextHandle()).append("\n");
                writer.append("330\n46\n100\nAcDbEntity\n8\n0\n100\nAcDbBlockEnd\n");
                index++;
            }
            pdim = dim;
        }
        return index;
    }

    /**
     * Writes size - 1 records, the same count that writeBlocks and writeDimensions produce for the
     * same line; each record takes exactly one handle, which keeps the handles consecutive.
     */
    private int writeBlockRecords(DimensionLine line, int index) throws IOException {
        for (int i = 0; i < line.segments.size() - 1; i++) {
            writer.append("0\nBLOCK_RECORD\n");
            writer.append("5\n").append(nextHandle()).append("\n");
            writer.append("330\n1\n100\nAcDbSymbolTableRecord\n100\nAcDbBlockTableRecord\n");
            writer.append("2\n*D").append(String.valueOf(index)).append("\n");
            writer.append("70\n0\n280\n1\n281\n0\n");
            index++;
        }
        return index;
    }

    // Copies the template lines after tagStart up to tagEnd; a null tagEnd copies to the end and closes the output
    private void copyTemplate(String tagStart, String tagEnd) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(assets.open("empty.dxf")));
        // A null tagStart copies from the first line; the start and end marker lines are never
        // written.
        boolean copy = tagStart == null;
        try {
            String s;
            while ((s = br.readLine()) != null) {
                if (!copy) {
                    copy = s.equals(tagStart);
                } else if (s.equals(tagEnd)) {
                    break;
                } else {
                    writer.append(s);
                    writer.append("\n");
                }
            }
            writer.flush();
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
            // The writer is closed in finally, so the stream ends even if copying failed.
            if (tagEnd == null) {
                try {
                    writer.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * Writes one DIMENSION per adjacent pair of segments, numbered from index just as writeBlocks
     * numbers *D blocks, so each entity names its own block.
     */
    private int writeDimensions(DimensionLine line, int index) throws IOException {
        Iterator<BrushStroke> segmentsIterator = line.segments.keySet().iterator();
        BrushStroke pdim = null, current;
        while (segmentsIterator.hasNext()) {
            current = segmentsIterator.next();
            if (pdim != null) {
                writer.append("0\nDIMENSION\n");
                writer.append("5\n").append(nextHandle()).append("\n");
                writer.append("100\nAcDbEntity\n");
                writer.append("8\n").append(Canvas2.DrawMode.DIMS.layerName).append("\n");
                writer.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbDimension\n");
                writer.append("2\n*D").append(String.valueOf(index)).append("\n");

                // The current segment's label position becomes the first point.
                Vector3 tmp = projection.toScreenCopy(current.labelX, current.labelY);
                writer.append("10\n").append(formatNumber(tmp.originX, scale)).append("\n");
                writer.append("20\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
                writer.append("30\n0\n");
                // The text point is the midpoint of the two labels; labels at (0,0) and (10,4)
                // give (5,2) before projection.
                tmp = projection.toScreenCopy((pdim.labelX + current.labelX) / 2, (pdim.labelY + current.labelY) / 2);
                writer.append("11\n").append(formatNumber(tmp.originX, scale)).append("\n");
                writer.append("21\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
                writer.append("31\n0\n");
                writer.append("70\n33\n71\n5\n3\nStandard\n53\n0\n");
                writer.append("210\n0\n220\n0\n230\n1\n");
                writer.append("100\nAcDbAlignedDimension\n");

                // The feet of the previous and the current segment are the two measured points.
                tmp = projection.toScreenCopy(pdim.footX, pdim.footY);
                writer.append("13\n").append(formatNumber(tmp.originX, scale)).append("\n");
                writer.append("23\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
                writer.append("33\n0\n");
                tmp = projection.toScreenCopy(current.footX, current.footY);
                writer.append("14\n").append(formatNumber(tmp.originX, scale)).append("\n");
                writer.append("24\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
                writer.append("34\n0\n");
                index++;

            }
            pdim = current;
        }
        return index;
    }


    /**
     * Characters below 128 pass through unchanged; any other character becomes \U+ plus at least
     * four lowercase hex digits, so é (0xE9) becomes \U+00e9. Each char is escaped separately, so
     * a surrogate pair yields two escapes.
     */
    private static String escapeUnicode(String src) {
        StringBuilder builder = new StringBuilder(src.length());
        String subCharBase;
        int k;
        for (char c : src.toCharArray()) {
            if (c < 128) {
                builder.append(c);
            } else {
                builder.append("\\U+");
                subCharBase = Integer.toHexString(c);
                for (k = 0; k < 4 - subCharBase.length(); k++) {
                    builder.append('0');
                }
                builder.append(subCharBase);
            }
        }
        return builder.toString();
    }

    /**
     * Converts a coordinate to output units before formatting.
     */
    private static String formatNumber(double val, double unit) {
        return Geometry.formatBounded(val / unit, false, 1E8);
    }

    /**
     * Uppercase hex, so 74 gives "4A".
     */
    private static String toHex(int val) {
        return Integer.toHexString(val).toUpperCase();
    }

    /**
     * Returns the current value and then advances it; the first call gives "4A".
     */
    private String nextHandle() {
        return toHex(handleCounter++);
    }

    public void writeCircle(Canvas2.DrawMode mode, double dx, double dy, double radius) throws IOException {
        Vector3 tmp = projection.toScreenCopy(dx, dy);
        // dx is reused to hold the radius converted by the viewport's length scale.
        dx = projection.scaleLength(radius);
        writer.append("0\nCIRCLE\n");
        writer.append("5\n").append(nextHandle()).append("\n");
        writer.append("100\nAcDbEntity\n");
        writer.append("8\n").append(mode.layerName).append("\n");
        writer.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbCircle\n");
        writer.append("10\n").append(formatNumber(tmp.originX, scale)).append("\n");
        writer.append("20\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
        writer.append("40\n").append(formatNumber(dx, scale)).append("\n");
    }

    /**
     * Writes a solid HATCH whose boundary is a circle at the projected centre with the scaled
     * radius.
     */
    public void writeHatch(Canvas2.DrawMode mode, double dx, double dy, double radius) throws IOException {
        Vector3 tmp = projection.toScreenCopy(dx, dy);
        dx = projection.scaleLength(radius);
        writer.append("0\nHATCH\n");
        writer.append("5\n").append(nextHandle()).append("\n");
        writer.append("100\nAcDbEntity\n");
        writer.append("8\n").append(mode.layerName).append("\n");
        writer.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbHatch\n");
        writer.append("10\n0\n20\n0\n30\n0\n210\n0\n220\n0\n230\n1\n2\nSOLID\n");
        writer.append("70\n1\n71\n0\n91\n1\n92\n0\n93\n1\n");
        writer.append("72\n").append(String.valueOf(2)).append("\n");
        writer.append("10\n").append(formatNumber(tmp.originX, scale)).append("\n");
        writer.append("20\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
        writer.append("40\n").append(formatNumber(dx, scale)).append("\n");
        writer.append("50\n0\n51\n360\n73\n1\n97\n0\n75\n0\n76\n1\n98\n0\n");
    }

    /**
     * Copies the template from the #{entities} marker to its end and closes the writer, so no
     * write may follow it.
     */
    public void writeEntitiesHeader() throws IOException {
        copyTemplate("#{entities}", null);
    }

    public void writeAll(Visitable.Visitor<DimensionLine> visitor, Plan.LengthUnit units) throws IOException {
        // For example, a counter of 0x4A gives handle 0x49, and record *D1 then takes 0x4A, which
        // is handle + 1.
        handle = handleCounter - 1;
        // Each pass restarts index at 1, so the visitor must present the same lines in the same
        // order every time or the records, blocks and dimensions will not match.
        entityPass.run(visitor, units);
        copyTemplate("#{blockrecord}", "#{blocks}");
        blockPass.run(visitor, units);
        copyTemplate("#{blocks}", "#{entities}");
        dimensionPass.run(visitor, units);
    }

    public void writeLine(Canvas2.DrawMode mode, double minX, double minY, double maxX, double maxY) throws IOException {
        // The first endpoint is saved into locals before tmp is reused for the second one.
        Vector3 tmp = projection.toScreenCopy(minX, minY);
        minX = tmp.originX;
        minY = tmp.originY;
        tmp = projection.toScreenCopy(maxX, maxY);
        writer.append("0\nLINE\n");
        writer.append("5\n").append(nextHandle()).append("\n");
        writer.append("100\nAcDbEntity\n");
        writer.append("8\n").append(mode.layerName).append("\n");
        writer.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbLine\n");
        writer.append("10\n").append(formatNumber(minX, scale)).append("\n");
        writer.append("20\n").append(formatNumber(height - minY, scale)).append("\n");
        writer.append("11\n").append(formatNumber(tmp.originX, scale)).append("\n");
        writer.append("21\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
    }

    public void writeStyledLine(Canvas2.DrawMode mode, double minX, double minY, double maxX, double maxY, double lineWt, LineType lineType) throws IOException {
        // The weight is capped at 1.2, and anything below 0.1 becomes -1; otherwise it is
        // truncated after multiplying by 100, so 0.5 gives 50 and 0.05 gives -1.
        lineWt = lineWt > 1.2 ? 1.2 : lineWt;
        int lineWtDxf = lineWt < 0.1 ? -1 : (int) (lineWt * 100.0);
        Vector3 tmp = projection.toScreenCopy(minX, minY);
        minX = tmp.originX;
        minY = tmp.originY;
        tmp = projection.toScreenCopy(maxX, maxY);
        writer.append("0\nLINE\n");
        writer.append("5\n").append(nextHandle()).append("\n");
        writer.append("100\nAcDbEntity\n");
        writer.append("8\n").append(mode.layerName).append("\n");
        writer.append("6\n").append(lineType.layerName).append("\n62\n256\n");
        writer.append("370\n").append(String.valueOf(lineWtDxf)).append("\n100\nAcDbLine\n");
        writer.append("10\n").append(formatNumber(minX, scale)).append("\n");
        writer.append("20\n").append(formatNumber(height - minY, scale)).append("\n");
        writer.append("11\n").append(formatNumber(tmp.originX, scale)).append("\n");
        writer.append("21\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
    }

    /**
     * points is a flat list of x, y pairs, so the vertex count is size / 2.
     */
    public void writePolyline(Canvas2.DrawMode mode, CoordinateList points, boolean closed, double lineWt, LineType lineType) throws IOException {
        lineWt = lineWt > 1.2 ? 1.2 : lineWt;
        int lineWtDxf = lineWt < 0.1 ? -1 : (int) (lineWt * 100.0);

        writer.append("0\nLWPOLYLINE\n");
        writer.append("5\n").append(nextHandle()).append("\n");
        writer.append("100\nAcDbEntity\n");
        writer.append("8\n").append(mode.layerName).append("\n");
        // A null lineType falls back to ByLayer.
        writer.append("6\n").append(lineType == null ? "ByLayer" : lineType.layerName);
        writer.append("\n62\n256\n370\n").append(String.valueOf(lineWtDxf)).append("\n");
        writer.append("100\nAcDbPolyline\n90\n").append(String.valueOf(points.size() / 2)).append("\n");
        writer.append("70\n").append(closed ? "1" : "0").append("\n");

        Vector3 tmp;
        for (int i = 0; i < points.size(); ) {
            // Java evaluates arguments left to right, so the two i++ calls read x and then y.
            tmp = projection.toScreenCopy(points.get(i++), points.get(i++));
            writer.append("10\n").append(formatNumber(tmp.originX, scale)).append("\n");
            writer.append("20\n").append(formatNumber(height - tmp.originY, scale)).append("\n");
        }
    }

    // Writes one TEXT entity per line and returns the text's bounds in world coordinates
    public BoundingBox writeText(String text, double minX, double minY, double angle, double size, boolean centered) throws IOException {
        Vector3 tmp = projection.toScreenCopy(minX, minY);
        // The world-unit size is kept to pad the returned bounds.
        double worldSize = size;
        size = projection.scaleLength(size);
        // The text is trimmed, then split on \n or \r\n.
        String[] lines = text.trim().split("\\r?\\n");
        BoundingBox bb = new BoundingBox();
        // Rough metrics: each character is 0.9 size wide and each row is 1.3 size tall.
        double fontWidth = size * 0.9;
        double rowHeight = size * 1.3;
        for (int i = 0; i < lines.length; i++) {
            // lineHeight holds the estimated line width; lineY starts half a size below the
            // anchor.
            double lineHeight = lines[i].length() * fontWidth, lineX = tmp.originX, lineY = tmp.originY + size * 0.5;
            // Centering shifts a line left by half its width and shifts the whole block up by half
            // its extra rows. With size 10 and 3 lines, the rows land at anchor y + 5 - 13, + 0,
            // and + 13.
            if (centered) {
                lineX -= lineHeight / 2;
                lineY -= ((double) (lines.length - 1)) * 0.5 * rowHeight;
            }
            lineY += ((double) i) * rowHeight;

            writer.append("0\nTEXT\n");
            writer.append("5\n").append(nextHandle()).append("\n");
            writer.append("100\nAcDbEntity\n");
            writer.append("8\n").append(Canvas2.DrawMode.TEXT.layerName).append("\n");
            writer.append("6\nByLayer\n62\n256\n370\n-1\n100\nAcDbText\n");
            writer.append("10\n").append(formatNumber(lineX, scale)).append("\n");
            writer.append("20\n").append(formatNumber(height - lineY, scale)).append("\n");
            writer.append("30\n0\n");
            writer.append("40\n").append(formatNumber(size, scale)).append("\n");
            writer.append("1\n").append(escapeUnicode(lines[i])).append("\n");
            // The angle is converted to degrees and negated, matching the y flip applied to
            // coordinates.
            writer.append("50\n").append(Geometry.formatNumber(Math.toDegrees(-angle), false)).append("\n");
            writer.append("41\n").append(Geometry.formatNumber(0.9, false)).append("\n");

            writer.append("7\nstandard\n");
            // A centered line also gets an alignment point at the anchor's x on that row.
            if (centered) {
                writer.append("72\n1\n");
                writer.append("11\n").append(formatNumber(tmp.originX, scale)).append("\n");
                writer.append("21\n").append(formatNumber(height - lineY, scale)).append("\n");
                writer.append("31\n0\n");
            }
            writer.append("100\nAcDbText\n");

            // Bounds are built in screen units, trimmed by a quarter size on the right and bottom.
            double margin = 0.25 * size;
            bb.extend(lineX, lineY);
            bb.extend(lineX + lineHeight - margin, lineY - rowHeight + margin);
        }
        // The screen-space box is turned back into world space using its min corner and its
        // converted width and height.
        tmp = projection.toWorldScratch(bb.getMinX(), bb.getMinY());
        double worldWidth = projection.toWorldLength(bb.getWidth());
        double worldHeight = projection.toWorldLength(bb.getHeight());
        bb.reset();
        bb.extend(tmp.originX, tmp.originY);
        bb.extend(tmp.originX + worldWidth, tmp.originY + worldHeight);
        // The box is padded by half the world text size on every side.
        bb.expand(worldSize / 2.0);
        return bb;
    }

    @Override
    public String toString() {
        throw new IllegalStateException();
    }

    // One visitor pass over the dimension lines; the first write error is rethrown after the pass
    private static abstract class WritePass extends Visitable<DimensionLine> {
        /**
         * index is the next *D number; context is the length unit passed to drawText.
         */
        protected int index;
        protected Plan.LengthUnit context;
        private IOException error;

        @Override
        public void accept(Visitor<DimensionLine> p1) {
            throw new IllegalStateException();
        }

        protected boolean hasError() {
            return this.error != null;
        }

        void setError(IOException val) {
            this.error = val;
        }

        /**
         * Resets index, units and error, so nothing carries over from an earlier pass.
         */
        public void run(Visitor<DimensionLine> visitor, Plan.LengthUnit units) throws IOException {
            this.index = 1;
            this.context = units;
            this.error = null;
            visitor.visit(this);
            if (hasError()) {
                throw this.error;
            }
        }
    }
}
