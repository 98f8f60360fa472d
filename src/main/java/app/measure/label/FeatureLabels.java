/*
 * Turns a room's feature labels into drawing calls and a short title string. renderAll and
 * renderFeature hand each non-empty StyledLabel to its own paintText, while renderLabel picks one
 * label's display text to use as a name. EMPTY is a RoomGeometry with no style, metrics or feature
 * list.
 */
package app.measure.label;

import app.core.Geometry;
import app.drawing.BoundingBox;
import app.floorplan.hit.PlanHit;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;

import java.util.Iterator;
import java.util.List;

public final class FeatureLabels {

    /**
     * getCorners writes 0.0 into only the first two slots of the array; every other getter returns
     * null.
     */
    public static final RoomGeometry EMPTY = new RoomGeometry() {
        @Override
        public void clearCache() {
        }

        @Override
        public PlanHit getStyle() {
            return null;
        }

        @Override
        public void getCorners(double[] ret) {
            ret[1] = 0.0D;
            ret[0] = 0.0D;
        }

        @Override
        public List<StyledLabel> getFeatures() {
            return null;
        }

        @Override
        public RoomGeometry.RoomMetrics getMetrics() {
            return null;
        }
    };

    public static void renderAll(BoundingBox bb, RoomGeometry geom,
                                 Plan.LengthUnit units, Level lp) {
        List<StyledLabel> labels = geom.getFeatures();
        Iterator<StyledLabel> it = labels.iterator();

        while (it.hasNext()) {
            StyledLabel lbl = it.next();
            if (!lbl.isEmpty())
                renderFeature(bb, lbl, units, lp);
        }
    }

    public static void renderFeature(BoundingBox dstBox, StyledLabel lbl,
                                     Plan.LengthUnit units, Level lp) {
        lbl.paintText(dstBox, units, lp);
    }

    /**
     * Returns fallback when there are no features. Otherwise it takes the first primary label's
     * text, or the first label's text if none is primary, and passes it through Geometry.truncate
     * with a limit of 15; blank text again gives fallback.
     */
    public static String renderLabel(RoomGeometry geom, String fallback,
                                     Plan.LengthUnit units, Level level) {
        if (geom.getFeatures().isEmpty()) {
            return fallback;
        }
        String labelString = null;
        Iterator<StyledLabel> li = geom.getFeatures().iterator();

        while (li.hasNext()) {
            StyledLabel label = li.next();
            if (label.isPrimary()) {
                labelString = label.getDisplayText(units, level);
                break;
            }
        }
        if (labelString == null) {
            labelString = geom.getFeatures().get(0).getDisplayText(units, level);
        }
        return !Geometry.isBlank(labelString)? Geometry.truncate(labelString, 15, true): fallback;
    }
}
