/*
 * Declares how a bounding box is resolved from a plan and one of its levels.
 */
package app.floorplan.edge;

import app.drawing.BoundingBox;

public interface Mapper {
    BoundingBox resolve(Plan plan, Level level);
}
