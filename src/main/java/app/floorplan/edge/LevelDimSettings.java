/*
 * Adds getters and setters for three separate lock flags to Editable2: move, rotate and size.
 */
package app.floorplan.edge;

public interface LevelDimSettings extends Editable2 {
    void setSizeLocked(boolean b);

    boolean isMoveLocked();

    boolean isRotateLocked();

    void setRotateLocked(boolean b);

    boolean isSizeLocked();

    void setMoveLocked(boolean b);
}
