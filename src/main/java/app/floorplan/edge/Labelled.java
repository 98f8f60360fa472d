/*
 * Supplies a title string for an object.
 */
package app.floorplan.edge;

public interface Labelled {

    String getTitle();
}
