/*
 * One call is made per image; how and on which thread the work runs is up to the implementation.
 */
package app.core;

import app.chart.shape.Heatmap;
import app.floorplan.edge.Level;
import app.render.Canvas2;

/**
 * Paints a heatmap's image away from the drawing thread; the heatmap is told by setReady(true)
 * when the image is filled.
 */
public interface TaskExecutor {
    void submit(Heatmap heatmap, Level level, Canvas2.Bitmap2 image);
}
