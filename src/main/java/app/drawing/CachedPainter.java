/*
 * Same lazy scheme as CachedLayer but for a set of polygons: the subclass's buildPolygons fills a
 * reused Paths list only when dirty, and getCommand draws that list into a command created on
 * first use. reset marks the list dirty and drops the command so both are rebuilt on next use.
 */
package app.drawing;

import app.export.dxf.PathCommand;
import app.render.Canvas2;

/**
 * Builds a set of polygons lazily and caches the draw command made from it.
 */
public abstract class CachedPainter {
    private final de.lighti.clipper.Paths polygons = new de.lighti.clipper.Paths();
    private final Canvas2.DrawMode mode;
    private PathCommand command;
    private boolean dirty = true;
    private CachedLayer.ChangeListener listener;

    public CachedPainter(Canvas2.DrawMode mode) {
        this.mode = mode;
    }

    public void reset() {
        command = null;
        dirty = true;

        if (listener != null) {
            listener.onChanged();
        }
    }

    protected abstract void buildPolygons(de.lighti.clipper.Paths polygons);

    public de.lighti.clipper.Paths getPolygons() {
        if (dirty) {
            polygons.clear();
            buildPolygons(polygons);
            dirty = false;
        }

        return polygons;
    }

    public PathCommand getCommand(Canvas2 g) {
        if (command == null) {
            command = new PathCommand(g, 0, false, mode);
        }
        // Skips redrawing when the existing command already matches this canvas.
        if (command.matches(g)) return command;

        app.core.PolygonUtils.drawPolygons(command, getPolygons());
        return command;
    }
}
