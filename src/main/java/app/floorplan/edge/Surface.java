/*
 * Per-index names, colours and enabled flags, with colours settable by index.
 */
package app.floorplan.edge;

public interface Surface {
    void setColor(int index, int color);

    String getName(int index);

    int getColor(int index);

    int getCount2();

    boolean isEnabled(int index);
}
