package app.floorplan.edge;

/**
 * Indexed access to named entries with an enabled flag for each index.
 */
public interface Surface {
    void setSize(int width, int height);

    String getName(int index);

    int getColor(int index);

    int getCount2();

    boolean isEnabled(int index);
}
