// Stand-in for de.lighti.clipper.DefaultClipper (Clipper library, not served). The edges of all
// paths are noded on the integer grid and polygonized by JTS; each face is kept when the winding
// numbers of the subject and clip paths around it pass the fill rules and the clip operation.
// Result points keep the Z of the input point they sit on; new crossing points get theirs from
// zFillFunction, called with the two input edges nearest to them.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.operation.overlayng.CoverageUnion;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;
import org.locationtech.jts.operation.polygonize.Polygonizer;

public class DefaultClipper extends ClipperBase {
    static final PrecisionModel GRID = new PrecisionModel(1.0);
    static final GeometryFactory FACTORY = new GeometryFactory(GRID);

    public ZFillCallback zFillFunction;
    private final Paths subjects = new Paths();
    private final Paths clips = new Paths();

    public DefaultClipper() {
    }

    /** The options (reverse solution, strictly simple, preserve collinear) change nothing here. */
    public DefaultClipper(int initOptions) {
    }

    /** Refuses a path with no area: fewer than three points, or all of them on one line. */
    @Override
    public boolean addPath(Path path, PolyType polyType, boolean closed) {
        // The closed flag is ignored and every path is taken as a ring, where the library clips
        // open subject paths as lines and refuses open clip paths.
        int second = 1;
        while (second < path.size() && path.get(second).getX() == path.get(0).getX()
                && path.get(second).getY() == path.get(0).getY()) {
            second++;
        }
        // No coordinate range check is made here, unlike the library, which throws on out-of-range
        // points; the area test works in double, exact only up to 2^53.
        for (int i = second + 1; i < path.size(); i++) {
            if (cross(path.get(0), path.get(second), path.get(i).getX(), path.get(i).getY()) != 0) {
                (polyType == PolyType.SUBJECT ? subjects : clips).add(path);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean addPaths(Paths paths, PolyType polyType, boolean closed) {
        boolean added = false;
        for (Path path : paths) {
            added |= addPath(path, polyType, closed);
        }
        return added;
    }

    @Override
    public void clear() {
        subjects.clear();
        clips.clear();
    }

    @Override
    public boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType) {
        solution.clear();
        Map<Coordinate, Point.LongPoint> inputs = inputPoints();
        for (Polygon polygon : clip(clipType, subjFillType, clipFillType)) {
            solution.add(toPath(polygon.getExteriorRing(), true, inputs));
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                solution.add(toPath(polygon.getInteriorRingN(i), false, inputs));
            }
        }
        return true;
    }

    @Override
    public boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType, PolyFillType clipFillType) {
        polytree.getChilds().clear();
        polytree.getAllPolys().clear();
        Map<Coordinate, Point.LongPoint> inputs = inputPoints();
        List<Polygon> polygons = clip(clipType, subjFillType, clipFillType);
        polygons.sort((a, b) -> Double.compare(b.getArea(), a.getArea()));
        List<Polygon> holes = new ArrayList<>();
        List<PolyNode> holeNodes = new ArrayList<>();
        for (Polygon polygon : polygons) {
            PolyNode parent = polytree;
            double parentArea = Double.MAX_VALUE;
            Geometry inside = polygon.getInteriorPoint();
            for (int i = 0; i < holes.size(); i++) {
                if (holes.get(i).getArea() < parentArea && holes.get(i).contains(inside)) {
                    parent = holeNodes.get(i);
                    parentArea = holes.get(i).getArea();
                }
            }
            PolyNode outer = addNode(polytree, parent, toPath(polygon.getExteriorRing(), true, inputs));
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                holes.add(FACTORY.createPolygon(polygon.getInteriorRingN(i).getCoordinates()));
                holeNodes.add(addNode(polytree, outer, toPath(polygon.getInteriorRingN(i), false, inputs)));
            }
        }
        return true;
    }

    private static PolyNode addNode(PolyTree tree, PolyNode parent, Path contour) {
        PolyNode node = new PolyNode();
        node.getContour().addAll(contour);
        parent.addChild(node);
        tree.getAllPolys().add(node);
        return node;
    }

    List<Polygon> clip(ClipType clipType, PolyFillType subjFillType, PolyFillType clipFillType) {
        List<Geometry> edges = new ArrayList<>();
        for (Paths paths : new Paths[] {subjects, clips}) {
            for (Path path : paths) {
                Coordinate[] ring = toCoordinates(path);
                edges.add(FACTORY.createLineString(ring));
            }
        }
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(UnaryUnionNG.union(FACTORY.buildGeometry(edges), GRID));
        List<Geometry> kept = new ArrayList<>();
        for (Object face : polygonizer.getPolygons()) {
            Coordinate inside = ((Polygon) face).getInteriorPoint().getCoordinate();
            boolean inSubject = fills(subjFillType, winding(subjects, inside));
            boolean inClip = fills(clipFillType, winding(clips, inside));
            boolean keep;
            switch (clipType) {
                case INTERSECTION: keep = inSubject && inClip; break;
                case UNION: keep = inSubject || inClip; break;
                case DIFFERENCE: keep = inSubject && !inClip; break;
                default: keep = inSubject != inClip; break;
            }
            if (keep) {
                kept.add((Polygon) face);
            }
        }
        List<Polygon> result = new ArrayList<>();
        Geometry union = CoverageUnion.union(FACTORY.buildGeometry(kept));
        for (int i = 0; union != null && i < union.getNumGeometries(); i++) {
            if (union.getGeometryN(i) instanceof Polygon && !union.getGeometryN(i).isEmpty()) {
                result.add((Polygon) union.getGeometryN(i));
            }
        }
        return result;
    }

    private static boolean fills(PolyFillType fillType, int winding) {
        switch (fillType) {
            case EVEN_ODD: return winding % 2 != 0;
            case NON_ZERO: return winding != 0;
            case POSITIVE: return winding > 0;
            default: return winding < 0;
        }
    }

    /** Sum of the winding numbers of the paths around p; counter-clockwise paths count +1. */
    static int winding(Paths paths, Coordinate p) {
        int winding = 0;
        for (Path path : paths) {
            for (int i = 0, j = path.size() - 1; i < path.size(); j = i++) {
                Point.LongPoint a = path.get(j);
                Point.LongPoint b = path.get(i);
                if (a.getY() <= p.y) {
                    if (b.getY() > p.y && cross(a, b, p.x, p.y) > 0) {
                        winding++;
                    }
                } else if (b.getY() <= p.y && cross(a, b, p.x, p.y) < 0) {
                    winding--;
                }
            }
        }
        return winding;
    }

    private static double cross(Point.LongPoint a, Point.LongPoint b, double x, double y) {
        return ((double) b.getX() - a.getX()) * (y - a.getY()) - (x - a.getX()) * ((double) b.getY() - a.getY());
    }

    private static Coordinate[] toCoordinates(Path path) {
        Coordinate[] ring = new Coordinate[path.size() + 1];
        for (int i = 0; i < path.size(); i++) {
            ring[i] = new Coordinate(path.get(i).getX(), path.get(i).getY());
        }
        ring[path.size()] = ring[0];
        return ring;
    }

    private Map<Coordinate, Point.LongPoint> inputPoints() {
        Map<Coordinate, Point.LongPoint> inputs = new HashMap<>();
        for (Paths paths : new Paths[] {clips, subjects}) {
            for (Path path : paths) {
                for (Point.LongPoint p : path) {
                    inputs.put(new Coordinate(p.getX(), p.getY()), p);
                }
            }
        }
        return inputs;
    }

    /** The ring as a path without its closing point, turned to the wanted orientation. */
    Path toPath(LineString ring, boolean positive, Map<Coordinate, Point.LongPoint> inputs) {
        Path path = new Path();
        Coordinate[] coordinates = ring.getCoordinates();
        for (int i = 0; i < coordinates.length - 1; i++) {
            long x = Math.round(coordinates[i].x);
            long y = Math.round(coordinates[i].y);
            Point.LongPoint input = inputs.get(new Coordinate(x, y));
            Point.LongPoint point;
            if (input != null) {
                point = new Point.LongPoint(x, y, input.getZ());
            } else {
                point = new Point.LongPoint(x, y);
                if (zFillFunction != null) {
                    fillZ(point);
                }
            }
            path.add(point);
        }
        if (path.orientation() != positive) {
            path.reverse();
        }
        return path;
    }

    private void fillZ(Point.LongPoint point) {
        Point.LongPoint[] nearest = new Point.LongPoint[4];
        double first = Double.MAX_VALUE;
        double second = Double.MAX_VALUE;
        for (Paths paths : new Paths[] {subjects, clips}) {
            for (Path path : paths) {
                for (int i = 0, j = path.size() - 1; i < path.size(); j = i++) {
                    double d = org.locationtech.jts.algorithm.Distance.pointToSegment(
                            new Coordinate(point.getX(), point.getY()),
                            new Coordinate(path.get(j).getX(), path.get(j).getY()),
                            new Coordinate(path.get(i).getX(), path.get(i).getY()));
                    if (d < first) {
                        second = first;
                        nearest[2] = nearest[0];
                        nearest[3] = nearest[1];
                        first = d;
                        nearest[0] = path.get(j);
                        nearest[1] = path.get(i);
                    } else if (d < second) {
                        second = d;
                        nearest[2] = path.get(j);
                        nearest[3] = path.get(i);
                    }
                }
            }
        }
        // The library gives zFill the two edges that actually cross at the new point; here they
        // are the two nearest edges by distance.
        if (nearest[2] != null) {
            zFillFunction.zFill(nearest[0], nearest[1], nearest[2], nearest[3], point);
        }
    }
}
