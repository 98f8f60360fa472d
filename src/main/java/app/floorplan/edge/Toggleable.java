/*
 * Reports an on/off state and flips it.
 */
package app.floorplan.edge;

public interface Toggleable {

    boolean isEnabled();

    void toggle();
}
