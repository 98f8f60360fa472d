package app.chart.shape;

import app.drawing.CachedLayer;
import app.export.dxf.LineBatch;
import lib.geometry.Path2;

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
    Path2 getPaintStyle();
    CachedLayer getOutline();
    LineBatch getColorScheme();
}
