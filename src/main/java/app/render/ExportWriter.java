/*
 * Contract for an export backend that writes text, tables, headers, index ranges, numbers and
 * points alongside begin and end calls, each returning an implementation-defined Object, with
 * small visitor callbacks for table and range content.
 */
package app.render;

public interface ExportWriter {
    Object begin();

    Object end();

    Object writeText(String text, String style, double scale, double angle);

    Object writeTable(int[] columns, String[][] cells, IntVisitor callback);

    Object writeHeader(int[] widths, String[] headers);

    Object writeRange(int start, int count, PairVisitor callback);

    Object writeNumber(double value);

    Object writePoint(double x, double y);

    interface IntVisitor {
        void visit(int index);
    }

    interface PairVisitor {
        void visit(String key, String value);
    }
}
