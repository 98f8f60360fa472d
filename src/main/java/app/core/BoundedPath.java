/*
 * Turns path commands into straight steps for the subclass's append, each command starting from
 * the subclass's lastX and lastY. The step count is chosen so that no step strays from the true
 * curve by more than the tolerance. Points for smooth curves are gathered by the two-argument
 * lineTo and drawn only when flatten or closeCurve runs.
 */
package app.core;

import lib.collections.CoordinateList;

/**
 * Builds a polyline from points and curves. Curves are flattened into points, each within the
 * given tolerance of the true curve, and handed to the subclass by append(x, y). A CurveListener,
 * when given, also receives each point and curve, so that a canvas path can draw the curve itself.
 */
public abstract class BoundedPath {
    /** The control point distance, as a fraction of the radius, of a cubic that draws a quarter circle. */
    public static final double SCALE = 0.5522847498307936;

    /**
     * Its return values are never read here.
     */
    public interface CurveListener {
        boolean moveTo(double x, double y);

        boolean curveTo(double x, double y, double x1, double y1);

        boolean renderCurve(double x, double y, double x1, double y1, double x2, double y2);
    }

    private final CoordinateList through = new CoordinateList();

    protected abstract double lastX();

    protected abstract double lastY();

    protected abstract void append(double x, double y);

    public void lineTo(double x, double y, CurveListener listener) {
        append(x, y);
        if (listener != null) {
            // Each straight point, including every step of an arc, reaches the listener through
            // moveTo.
            listener.moveTo(x, y);
        }
    }

    /** Quadratic curve from the last point, pulled towards (cx, cy), to (x, y). */
    public void addCurve(double cx, double cy, double x, double y, double tolerance, CurveListener listener) {
        if (listener != null) {
            listener.curveTo(cx, cy, x, y);
        }
        // Steps go to append directly, so the listener hears of the curve only once, through
        // curveTo.
        double x0 = lastX();
        double y0 = lastY();
        // Start (0,0), control (5,10), end (10,0): the second difference is (0,-20), so bend is 5.
        // With tolerance 0.1 the count is ceil(sqrt(50)) = 8, and the step error, bend over n
        // squared, is about 0.078.
        int n = segments(Math.hypot(x0 - 2 * cx + x, y0 - 2 * cy + y) / 4, tolerance);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double u = 1 - t;
            append(u * u * x0 + 2 * u * t * cx + t * t * x, u * u * y0 + 2 * u * t * cy + t * t * y);
        }
    }

    /** Cubic curve from the last point with the controls (c1x, c1y) and (c2x, c2y) to (x, y). */
    public void curveTo(double c1x, double c1y, double c2x, double c2y, double x, double y, double tolerance,
                         CurveListener listener) {
        if (listener != null) {
            listener.renderCurve(c1x, c1y, c2x, c2y, x, y);
        }
        double x0 = lastX();
        double y0 = lastY();
        double bend = Math.max(Math.hypot(x0 - 2 * c1x + c2x, y0 - 2 * c1y + c2y),
                Math.hypot(c1x - 2 * c2x + x, c1y - 2 * c2y + y));
        // Bend is the larger second difference of the control polygon; three quarters of it over n
        // squared bounds each step's error, as for the quadratic.
        int n = segments(bend * 0.75, tolerance);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            double u = 1 - t;
            append(u * u * u * x0 + 3 * u * u * t * c1x + 3 * u * t * t * c2x + t * t * t * x,
                    u * u * u * y0 + 3 * u * u * t * c1y + 3 * u * t * t * c2y + t * t * t * y);
        }
    }

    /**
     * Line towards the corner (x1, y1), rounded by an arc of the given radius into the line from
     * the corner to (x2, y2); the arc ends where it touches that line.
     */
    public void arcTo(double x1, double y1, double x2, double y2, double radius, double tolerance,
                      CurveListener listener) {
        double ax = lastX() - x1;
        double ay = lastY() - y1;
        double bx = x2 - x1;
        double by = y2 - y1;
        double la = Math.hypot(ax, ay);
        double lb = Math.hypot(bx, by);
        double angle = Math.acos(Math.max(-1, Math.min(1, (ax * bx + ay * by) / (la * lb))));
        // A zero radius, a zero-length leg, or a straight or reversed corner gives no arc, only a
        // line to the corner.
        if (radius <= 0 || la == 0 || lb == 0 || angle == 0 || angle == Math.PI) {
            lineTo(x1, y1, listener);
            return;
        }
        // Corner (0,0), last point (-20,0), (x2,y2) = (0,20), radius 10: the angle is pi/2, the
        // tangent points are (-10,0) and (0,10), and the centre is (-10,10).
        double tangent = radius / Math.tan(angle / 2);
        double mx = ax / la + bx / lb;
        double my = ay / la + by / lb;
        double toCentre = radius / Math.sin(angle / 2) / Math.hypot(mx, my);
        double cx = x1 + mx * toCentre;
        double cy = y1 + my * toCentre;
        double sx = x1 + ax / la * tangent;
        double sy = y1 + ay / la * tangent;
        double start = Math.atan2(sy - cy, sx - cx);
        double sweep = Math.atan2(y1 + by / lb * tangent - cy, x1 + bx / lb * tangent - cx) - start;
        // Wrapping into (-pi, pi] keeps the shorter arc; in the example start is -pi/2 and sweep
        // pi/2.
        if (sweep > Math.PI) {
            sweep -= 2 * Math.PI;
        } else if (sweep < -Math.PI) {
            sweep += 2 * Math.PI;
        }
        lineTo(sx, sy, listener);
        arc(cx, cy, radius, start, sweep, tolerance, listener);
    }

    /**
     * Circular arc of the given radius from the last point to (x, y), the short way round, with
     * its centre left of the chord as the plan shows it, y down (a door leaf's swing about its hinge).
     */
    public void addQuad(double x, double y, double radius, double tolerance, CurveListener listener) {
        double x0 = lastX();
        double y0 = lastY();
        double chord = Math.hypot(x - x0, y - y0);
        if (chord == 0) {
            return;
        }
        // h is the centre's offset from the chord midpoint divided by the chord length, so scaling
        // the rotated chord vector by it gives the offset. A radius under half the chord gives 0,
        // a half circle about the midpoint.
        double h = Math.sqrt(Math.max(0, radius * radius - chord * chord / 4)) / chord;
        double cx = (x0 + x) / 2 + (y - y0) * h;
        double cy = (y0 + y) / 2 - (x - x0) * h;
        double start = Math.atan2(y0 - cy, x0 - cx);
        double sweep = Math.atan2(y - cy, x - cx) - start;
        if (sweep > Math.PI) {
            sweep -= 2 * Math.PI;
        } else if (sweep < -Math.PI) {
            sweep += 2 * Math.PI;
        }
        // The radius is measured again from the centre, because it differs from the given one when
        // that was too short.
        arc(cx, cy, Math.hypot(x0 - cx, y0 - cy), start, sweep, tolerance, listener);
    }

    private void arc(double cx, double cy, double radius, double start, double sweep, double tolerance,
                     CurveListener listener) {
        // A step angle whose sagitta, radius*(1 - cos(step/2)), equals the tolerance. Radius 10
        // and tolerance 0.1 give about 0.283, so a quarter circle takes 6 steps.
        double step = 2 * Math.acos(Math.max(-1, 1 - tolerance / radius));
        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / step));
        for (int i = 1; i <= n; i++) {
            lineTo(cx + radius * Math.cos(start + sweep * i / n), cy + radius * Math.sin(start + sweep * i / n), listener);
        }
    }

    /** Records a point that the smooth curve drawn by flatten passes through. */
    public void lineTo(double x, double y) {
        through.add(x);
        through.add(y);
    }

    /**
     * Draws a smooth (Catmull-Rom) curve from the last point through the points recorded by
     * lineTo(x, y), and forgets them.
     */
    public void flatten(double tolerance, CurveListener listener) {
        if (through.isEmpty()) {
            return;
        }
        // Room for the start point twice, the recorded points and the end repeated once.
        CoordinateList p = new CoordinateList(through.size() + 6);
        p.add(lastX());
        p.add(lastY());
        p.add(lastX());
        p.add(lastY());
        p.addAll(through);
        through.clear();
        p.add(p.get(p.size() - 2));
        p.add(p.get(p.size() - 2));
        // Each cubic runs from point i to point i+2, with Catmull-Rom tangents taken from the
        // neighbours. One recorded point gives p = L, L, Q, Q and a single curve from L to Q.
        for (int i = 2; i + 6 <= p.size(); i += 2) {
            curveTo(p.get(i) + (p.get(i + 2) - p.get(i - 2)) / 6, p.get(i + 1) + (p.get(i + 3) - p.get(i - 1)) / 6,
                    p.get(i + 2) - (p.get(i + 4) - p.get(i)) / 6, p.get(i + 3) - (p.get(i + 5) - p.get(i + 1)) / 6,
                    p.get(i + 2), p.get(i + 3), tolerance, listener);
        }
    }

    /** Draws the smooth curve through the recorded points back to the point where they began. */
    public void closeCurve(double tolerance, CurveListener listener) {
        // The current end is where the next flatten begins, so recording it last brings the smooth
        // curve back to its start.
        lineTo(lastX(), lastY());
        flatten(tolerance, listener);
    }

    /** Layers and groups mean something only to paths that keep them; others ignore the steps. */
    public void incrementLayer() {
    }

    public void incrementGroup() {
    }

    /** Joins the last point to the first, for paths that keep a ring. */
    public void linkEnds() {
    }

    private static int segments(double bend, double tolerance) {
        // At least one step; a zero tolerance with any bend casts infinity to Integer.MAX_VALUE
        // steps.
        return Math.max(1, (int) Math.ceil(Math.sqrt(bend / tolerance)));
    }
}
