// Stand-in for de.lighti.clipper.ClipperOffset (Clipper library, not served): grows (or, with a
// negative delta, shrinks) the region of closed polygons by a JTS buffer. Only closed polygons
// are offset; the app offsets no lines.
package de.lighti.clipper;

import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class ClipperOffset {
    private final double miterLimit;
    private final double arcTolerance;
    private final DefaultClipper polygons = new DefaultClipper(0);
    private Clipper.JoinType joinType = Clipper.JoinType.MITER;

    public ClipperOffset(double miterLimit, double arcTolerance) {
        this.miterLimit = miterLimit;
        this.arcTolerance = arcTolerance;
    }

    public void addPath(Path path, Clipper.JoinType joinType, Clipper.EndType endType) {
        // Open paths throw here; the library also offsets open lines, shaped by the end type
        // given.
        if (endType != Clipper.EndType.CLOSED_POLYGON) {
            throw new UnsupportedOperationException("only closed polygons are offset");
        }
        polygons.addPath(path, Clipper.PolyType.SUBJECT, true);
        // One join type serves every path, the last one added, where the library keeps each path's
        // own join type.
        this.joinType = joinType;
    }

    public void addPaths(Paths paths, Clipper.JoinType joinType, Clipper.EndType endType) {
        for (Path path : paths) {
            addPath(path, joinType, endType);
        }
    }

    public void execute(Paths solution, double delta) {
        List<Polygon> region = polygons.clip(Clipper.ClipType.UNION, Clipper.PolyFillType.NON_ZERO, Clipper.PolyFillType.NON_ZERO);
        BufferParameters parameters = new BufferParameters();
        if (joinType == Clipper.JoinType.MITER) {
            parameters.setJoinStyle(BufferParameters.JOIN_MITRE);
            parameters.setMitreLimit(miterLimit);
        } else if (joinType == Clipper.JoinType.SQUARE) {
            parameters.setJoinStyle(BufferParameters.JOIN_BEVEL);
        } else if (delta != 0) {
            // arcTolerance is the largest gap allowed between a round join and the true arc.
            double step = Math.acos(1 - Math.min(1, arcTolerance / Math.abs(delta)));
            parameters.setQuadrantSegments((int) Math.ceil(Math.PI / 2 / step));
        }
        Geometry result = BufferOp.bufferOp(DefaultClipper.FACTORY.createMultiPolygon(region.toArray(new Polygon[0])), delta, parameters);
        solution.clear();
        for (int i = 0; i < result.getNumGeometries(); i++) {
            Polygon polygon = (Polygon) result.getGeometryN(i);
            if (!polygon.isEmpty()) {
                solution.add(polygons.toPath(polygon.getExteriorRing(), true, Collections.emptyMap()));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    solution.add(polygons.toPath(polygon.getInteriorRingN(h), false, Collections.emptyMap()));
                }
            }
        }
    }
}
