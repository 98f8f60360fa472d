/*
 * Provides a clipper path geometry, resolves a pattern into a PathCommand for a Canvas2, and tests
 * whether a bounding box is accepted.
 */
package app.floorplan.edge;

import app.drawing.BoundingBox;
import app.export.dxf.PathCommand;
import app.render.Canvas2;

public interface PatternHost {

    de.lighti.clipper.Path getGeometry();

    PathCommand resolvePattern(final Canvas2 p0);

    boolean accepts(final BoundingBox p0);
}
