package app.drawing;

import app.floorplan.edge.Joint;

public final class EdgeSegment {

    public final double x1, y1;
    public final double startAngle, endAngle;

    /**
     * Angles in degrees from (x1, y1) towards (x2, y2) and (x3, y3),
     * negated so that they grow counter-clockwise with y pointing down.
     */
    public EdgeSegment(double x1, double y1,
        double x2, double y2,
        double x3, double y3) {
        this.x1=x1;
        this.y1=y1;
        // atan2 gives -180 to 180 degrees; negating for y-down makes a point straight below (0, 1)
        // come out as -90.
        this.startAngle=-Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        this.endAngle=-Math.toDegrees(Math.atan2(y3 - y1, x3 - x1));
    }

    public EdgeSegment(Joint n) {
        // The angles point from this joint to its previous and next joints.
        this(n.posX, n.posY, n.getPrev().posX, n.getPrev().posY, n.getNext().posX, n.getNext().posY);
    }

    /**
     * Projects a point from (x1, y1) at the given angle and distance.
     *
     * @param visitorAngle angle in degrees, with y pointing down.
     * @param sizeHint distance from (x1, y1).
     * @return the x coordinate of the projected point.
     */
    public double projectX(double visitorAngle, double sizeHint) {
        return x1 + sizeHint * Math.cos(Math.toRadians(visitorAngle));
    }

    public double projectY(double visitorAngle, double sizeHint) {
        // The sine is subtracted to undo the negation, so an angle from the constructor projects
        // back toward that point.
        return y1 - sizeHint * Math.sin(Math.toRadians(visitorAngle));
    }
}
