package app.chart.shape;

import app.drawing.CachedLayer;
import app.export.dxf.LineBatch;
import de.lighti.clipper.Path;

/**
 * Element that can be mounted on the ceiling, the floor or both.
 */
public interface Mountable {
    /**
     * BOTH means the element is attached at ceiling and floor at once.
     */
    enum MountSide { CEILING, FLOOR, BOTH }

    boolean isMounted();
    MountSide getMountSide();
    Path getPaintStyle();
    CachedLayer getOutline();
    LineBatch getColorScheme();
}
