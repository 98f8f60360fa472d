/*
 * Holds the shadow geometry and draw state for one level. The constructor takes outline paths of
 * Mountable furniture as subjectGeometry, indexes that furniture by id, holds their paint paths as
 * pending geometry, and stores non-balcony room outlines. buildSubject unions the subject outlines
 * once through WallIntersector and caches the result. attachTo moves the pending paint paths and
 * their features into the parent layer's subject. isActive depends on the parent's ready and
 * underlayMode flags, and drawCount uses it to choose between the two counters.
 */
package app.render.mesh;

import app.floorplan.edge.Level;
import app.floorplan.edge.Room;
import app.floorplan.edge.WallIntersector;
import app.chart.shape.Furniture;
import app.chart.shape.Mountable;
import app.render.AppServices.PaintOps;
import de.lighti.clipper.Clipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShadowLayer {
    int drawCountActive;
    int drawCountInactive;
    int phase;
    int index;
    /**
     * Null until the first buildSubject call that finds a non-empty subject; the same instance is
     * returned afterwards.
     */
    private Paths cachedGeometry;
    private final Paths subjectGeometry;
    final Map<Integer, Furniture> featuresById = new HashMap<>();
    ShadowLayer parent;
    double parentDistance;
    float minX;
    float maxX;
    float minY;
    float maxY;
    float minZ;
    float maxZ;
    boolean hidden;
    boolean selected;
    boolean locked;
    String label;
    private final Paths pendingGeometry = new Paths();
    private final List<Furniture> pendingFeatures = new ArrayList<>();
    final Paths outlineGeometry = new Paths();
    final List<FloorplanMesh.Mesh> firstPassBuffers = new ArrayList<>();
    final List<FloorplanMesh.Mesh> secondPassBuffers = new ArrayList<>();
    /**
     * Min and max pairs for x, y and z, starting as an inverted range.
     */
    final float[] bounds = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
    boolean needsRebuild;
    volatile boolean ready;
    boolean underlayMode;
    PaintOps buffer;

    /**
     * Non-Mountable furniture is ignored; one Mountable can add both an outline and a paint path.
     */
    ShadowLayer(boolean movable, Level level) {
        underlayMode = movable;
        subjectGeometry = new Paths();
        for (Furniture f : level.furniture.items()) {
            if (!(f instanceof Mountable)) { continue; }
            Mountable m = (Mountable) f;
            if (m.getOutline() != null) {
                subjectGeometry.add(m.getOutline().getPath());
                // Features are keyed by getId(); a later feature with the same key replaces
                // the earlier one.
                featuresById.put(f.getId(), f);
            }
            Path paint = m.getPaintStyle();
            if (paint != null) {
                pendingGeometry.add(paint);
                pendingFeatures.add(f);
            }
        }
        for (Room room : level.rooms) {
            if (!room.isBalcony()) { outlineGeometry.add(room.buildOutline(false)); }
        }
    }

    /**
     * Returns null when there are no subject outlines.
     */
    Paths buildSubject() {
        if (subjectGeometry.isEmpty()) { return null; }
        if (cachedGeometry == null) {
            WallIntersector intersector = new WallIntersector();
            intersector.buildFace(subjectGeometry, Clipper.PolyType.SUBJECT);
            cachedGeometry = new Paths();
            intersector.unionRegions(cachedGeometry);
        }
        return cachedGeometry;
    }

    int drawCount() {
        return isActive() ? drawCountActive : drawCountInactive;
    }

    /**
     * Returns null rather than an empty list.
     */
    Paths pendingGeometry() {
        return pendingGeometry.isEmpty() ? null : pendingGeometry;
    }

    /**
     * Inactive only when the layer has a parent that is both ready and in underlay mode.
     */
    public boolean isActive() {
        return parent == null || !parent.ready || !parent.underlayMode;
    }

    // Bounds test with a margin of 5% of the largest extent.
    boolean isNearBounds(float x, float y, float z) {
        // For example, with bounds x 0..10, y 0..4 and z 0..2 the margin is 0.5, so x is accepted
        // strictly between -0.5 and 10.5.
        float span = Math.max(Math.max(bounds[1] - bounds[0], bounds[3] - bounds[2]), bounds[5] - bounds[4]) * 0.05f;
        return x > bounds[0] - span && x < bounds[1] + span && y > bounds[2] - span && y < bounds[3] + span && z > bounds[4] - span && z < bounds[5] + span;
    }

    /**
     * Strict comparisons against the min and max fields, not the bounds array.
     */
    boolean isInsideBounds(float x, float y, float z) {
        return x > minX && x < maxX && y > minY && y < maxY && z > minZ && z < maxZ;
    }

    /**
     * Leaves drawCountInactive, selected, locked and label unchanged.
     */
    void reset(int nextPhase) {
        phase = nextPhase;
        hidden = false;
        ready = false;
        needsRebuild = false;
        drawCountActive = 0;
    }

    /**
     * Parent and distance are always set, even to null. The pending geometry is moved only once,
     * since it is cleared after the transfer, and features with the same id replace the parent's
     * existing ones.
     */
    void attachTo(ShadowLayer newParent, double distance) {
        parent = newParent;
        parentDistance = distance;
        if (newParent == null || pendingGeometry.isEmpty()) { return; }
        newParent.subjectGeometry.addAll(pendingGeometry);
        for (Furniture f : pendingFeatures) { newParent.featuresById.put(f.getId(), f); }
        pendingGeometry.clear();
        pendingFeatures.clear();
    }
}
