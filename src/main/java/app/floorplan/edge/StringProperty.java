/*
 * Reads and replaces one text value.
 */
package app.floorplan.edge;

public interface StringProperty {

    String getText();

    void setText(final String p0);
}
