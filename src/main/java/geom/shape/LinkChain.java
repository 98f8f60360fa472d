/*
 * A constraint over a fixed array of edges rather than a region. It records each edge's squared
 * length at construction, and contains reports whether the size-locked edges still have it.
 * intersect and closestPoint return the query unchanged.
 */
package geom.shape;

import app.core.Geometry;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Vector3;

public final class LinkChain extends Shape {

    private final Edge[] links;
    private final double[] restLengths;

    public LinkChain(Edge[] links) {
        this.links = links;

        // Rest lengths are squared, so the 1e-06 tolerance in contains applies to squared lengths.
        this.restLengths = new double[links.length];
        for (int i = 0; i < links.length; i++) {
            restLengths[i] = Geometry.lengthSquared(links[i].end.posX - links[i].start.posX, links[i].end.posY - links[i].start.posY);
        }
    }

    @Override
    public Vector3 intersect(Vector3 out, double p, double p1, double s, double t, double e, double f) {
        return out;
    }

    // Holds while every selected link keeps its initial squared length.
    @Override
    public boolean contains(double x, double y) {
        // x and y are ignored and edges that are not size-locked are skipped. With rest 16 (length
        // 4), a length of 4.0000001 gives d ≈ 8e-07, which is still within tolerance.
        for (int i = 0; i < links.length; i++) {
            if (links[i].isSizeLocked()) {
                double d = Geometry.lengthSquared(links[i].end.posX - links[i].start.posX, links[i].end.posY - links[i].start.posY) - restLengths[i];
                if (d < -1e-06 || d > 1e-06) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void closestPoint(Vector3 out, double x, double y) {
        out.setXY(x, y);
    }
}
