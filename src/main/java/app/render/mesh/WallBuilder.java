/*
 * Builds the meshes for one wall of a level. build works out the full height, which falls back to
 * the level height minus the raised floor when zero, and the low height from the slope. It then
 * makes two end faces and a top face. Each face collects the opening intervals that affect it into
 * a coordinate list, and ShadowBuilder.buildSilhouette cuts them out. A non-null result is added
 * to a mesh and output. transform is scratch space reused by every step, so one instance must not
 * build two walls at once.
 */
package app.render.mesh;

import app.core.Geometry;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Wall;

import java.util.Iterator;

public class WallBuilder {
    private final float transform[] = new float[16];
    private final double scale;
    private final FloorplanMesh output;
    private final ShadowBuilder builder;
    private final Level map;

    WallBuilder(FloorplanMesh output, Level map, double scale, ShadowBuilder builder) {
        this.output = output;
        this.map = map;
        this.scale = scale;
        this.builder = builder;
    }

    // builds one end face of the wall; openings that reach this end cut gaps into it.
    private void drawBand(Wall wall, double wallScale, boolean topBand, double yLevel) {
        // A band of zero height has no area to draw.
        if (Geometry.isZero(yLevel)) {
            return; // zero height
        }
        FloorplanMesh.RoomSurfaceMesh mesh = new FloorplanMesh.InteriorWallMesh(wall, topBand ? 3 : 1);
        // The top band runs from corner 0 to corner 3 and tests openings at position 0. The other
        // band runs from corner 2 to corner 1 and tests them at wallScale.
        int startIdx = topBand ? 0 : 2;
        int finIdx = topBand ? 3 : 1;
        double bottomHole = topBand ? 0 : wallScale;
        GeometryMath.buildTranslateRotate(wall.corners[startIdx].getX(), wall.corners[startIdx].getY(),
                wall.corners[finIdx].getX(), wall.corners[finIdx].getY(), transform, scale);

        lib.collections.CoordinateList holes = new lib.collections.CoordinateList();
        Iterator<Opening> it = wall.getOwner().all().iterator();
        while (it.hasNext()) {
            Opening o = it.next();
            double y1 = o.getOffset();
            // An opening counts only if its [offset, offsetEnd] span covers bottomHole within
            // 0.001. Example: with wallScale 4, an opening from 3.5 to 4.2 reaches the second
            // band, and y2 is clamped to 4.
            if (y1 > bottomHole + 0.001) {
                continue;
            }
            double y2 = o.getOffsetEnd();
            if (y2 < bottomHole - 0.001) {
                continue;
            }
            if (y1 < 0) {
                y1 = 0;
            }
            if (y2 > wallScale) {
                y2 = wallScale;
            }
            // The clamped span only feeds getClearTop. The gap itself runs from the opening's
            // bottom to that bottom plus the clear height.
            double snapGap = o.getClearTop(y2 - y1);
            double topHole = o.getBottom() + snapGap;
            double y = o.getBottom();
            holes.add(y);
            holes.add(topHole);
        }
        de.lighti.clipper.PolyTree b = builder.buildSilhouette(wall.getThickness(), yLevel, holes, mesh, transform);
        if (b != null) {
            mesh.addShape(b, transform, 0);
            output.addMesh(mesh);
        }
    }

    // top face of the wall; a flat top at the level's full height goes into the given mesh.
    private void drawEdge(Wall wall, double wallScale, double highPoint, double lowPoint, double slope, FloorplanMesh.Mesh m) {
        boolean flatExtend = false;
        // A flat top exactly at the level height minus the raised floor goes into the shared mesh
        // m, which is why such a face is not added to output separately.
        if (highPoint == lowPoint && Geometry.isZero(highPoint - map.getHeight() + wall.getPlan().getRaisedFloorHeight())) {
            flatExtend = true;
        }
        FloorplanMesh.Mesh face = flatExtend ? m : new FloorplanMesh.InteriorWallMesh(wall, 4);
        // Places the face at scale + highPoint along corners 0 to 1, tilted by slope.
        GeometryMath.buildTransform(wall.corners[0].getX(), wall.corners[0].getY(),
                wall.corners[1].getX(), wall.corners[1].getY(), transform, scale + highPoint, slope);

        lib.collections.CoordinateList holes = new lib.collections.CoordinateList();
        Iterator<Opening> it = wall.getOwner().all().iterator();
        while (it.hasNext()) {
            Opening o = it.next();
            // Each opening adds where it crosses the top edge, with a 0.001 tolerance.
            o.collectIntersections(wallScale, highPoint, slope, holes, 0.001);
        }
        de.lighti.clipper.PolyTree b = builder.buildSilhouette(wall.getThickness(), wallScale, holes, face, transform);
        if (b != null) {
            face.addShape(b, transform, 0);
            if (!flatExtend) {
                output.addMesh(face);
            }
        }
    }

    public void build(Wall wall, FloorplanMesh.Mesh m) {
        double wallScale = wall.getScale();
        double h100 = wall.getHeight();
        if (h100 == 0) {
            h100 = map.getHeight() - wall.getPlan().getRaisedFloorHeight();
        }
        // Example: height 2.5, maxSlopeHeight 10 and wallScale 4 give slope 0.1 and lowPoint 2.1,
        // so the second band is 2.1 high.
        double slope = wall.maxSlopeHeight() / 100;
        double lowPoint = h100 - slope * wallScale;
        drawBand(wall, wallScale, true, h100);
        drawBand(wall, wallScale, false, lowPoint);
        drawEdge(wall, wallScale, h100, lowPoint, slope, m);
    }
}
