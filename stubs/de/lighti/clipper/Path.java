// Stand-in for de.lighti.clipper.Path (Clipper library, not served): a closed polygon of integer points.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collections;

public class Path extends ArrayList<Point.LongPoint> {
    public Path() {
    }

    public Path(int capacity) {
        super(capacity);
    }

    /** Signed area: positive when the points run counter-clockwise with y pointing up. */
    public double area() {
        double a = 0;
        for (int i = 0, j = size() - 1; i < size(); j = i++) {
            a += ((double) get(j).getX() + get(i).getX()) * ((double) get(j).getY() - get(i).getY());
        }
        return -a * 0.5;
    }

    public boolean orientation() {
        return area() >= 0;
    }

    public void reverse() {
        Collections.reverse(this);
    }
}
