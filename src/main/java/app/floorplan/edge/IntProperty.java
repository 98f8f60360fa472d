/*
 * Reads and writes a single integer value.
 */
package app.floorplan.edge;

public interface IntProperty {

    int getValue();

    void setValue(final int p0);
}
