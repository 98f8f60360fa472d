/*
 * Declares what a room label source supplies: a style hit, rotated corners, its feature labels and
 * a RoomMetrics. LabelFormatter reads the RoomMetrics when filling placeholders.
 */
package app.measure.label;

import app.floorplan.hit.PlanHit;

import java.util.List;

public interface RoomGeometry {

    /**
     * Metrics object whose every getter returns 0.0.
     */
    public static final RoomGeometry.RoomMetrics EMPTY = new RoomGeometry.RoomMetrics() {
        @Override
        public double getFloorArea() {
            return 0.0D;
        }

        @Override
        public double getWindowArea() {
            return 0.0D;
        }

        @Override
        public double getBottom() {
            return 0.0D;
        }

        @Override
        public double getTop() {
            return 0.0D;
        }

        @Override
        public double getHeight2() {
            return 0.0D;
        }

        @Override
        public double getDoorArea() {
            return 0.0D;
        }

        @Override
        public double getPerimeter() {
            return 0.0D;
        }

        @Override
        public double getWidth() {
            return 0.0D;
        }

        @Override
        public double getWallTotalArea() {
            return 0.0D;
        }

        @Override
        public double getArea() {
            return 0.0D;
        }

        @Override
        public double getWallArea() {
            return 0.0D;
        }
    };

    void clearCache();

    PlanHit getStyle();

    /**
     * Writes corner coordinates into the caller's array; FeatureLabels.EMPTY fills only the first
     * two slots.
     */
    void getCorners(double[] ret);

    List<StyledLabel> getFeatures();

    RoomGeometry.RoomMetrics getMetrics();

    /**
     * Raw measurement values. LabelFormatter divides the area values it reads by 10000 and formats
     * width, height, perimeter, top and bottom as lengths.
     */
    public interface RoomMetrics {
        double getFloorArea();

        double getWindowArea();

        double getBottom();

        double getTop();

        double getHeight2();

        double getDoorArea();

        double getPerimeter();

        double getWidth();

        double getWallTotalArea();

        double getArea();

        double getWallArea();
    }
}
