/*
 * Lazily fills a reusable path through the subclass's buildPath and caches a draw command made
 * from it; reset marks the path dirty, drops the command and notifies the listener, if one is set,
 * so both are rebuilt on next use.
 */
package app.drawing;

import app.export.dxf.PathCommand;
import app.render.Canvas2;

/**
 * Builds a path lazily and caches the draw command made from it.
 */
public abstract class CachedLayer {
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Reused across rebuilds: getPath clears and refills this same instance, so a reference a
     * caller kept sees the new contents.
     */
    private final de.lighti.clipper.Path path = new de.lighti.clipper.Path();
    private final Canvas2.DrawMode mode;
    private PathCommand command;
    private ChangeListener listener;
    private boolean dirty = true;

    public CachedLayer(Canvas2.DrawMode mode) {
        this.mode = mode;
    }

    public void reset() {
        command = null;
        dirty = true;

        if (listener != null) {
            listener.onChanged();
        }
    }

    protected abstract void buildPath(de.lighti.clipper.Path path);

    public de.lighti.clipper.Path getPath() {
        if (dirty) {
            path.clear();
            buildPath(path);
            dirty = false;
        }

        return path;
    }

    public PathCommand getCommand(Canvas2 g) {
        if (command == null) {
            command = new PathCommand(g, 0, false, mode);
        }
        // A command that already matches this canvas is returned without redrawing; otherwise the
        // current path is drawn into it.
        if (command.matches(g)) return command;

        app.core.PolygonUtils.drawPolygon(command, getPath());
        return command;
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }
}
