/*
 * Holds a ShadowLayer per level id and manages building and drawing level geometry. The
 * constructor picks the enabled levels. init, on the GL thread, creates the shader program and one
 * buffer name per level, then schedules builds of enabled levels on a thread pool. Each draw
 * uploads a ready level's buffer once, draws every uploaded enabled level, and then draws the
 * overlay. The executor hooks tell the Listener when a build starts and when the last pending
 * build ends. The queries consider enabled levels only, and release stops the pool and deletes the
 * uploaded buffers.
 */
package app.render.mesh;

import android.opengl.GLES20;

import app.core.Geometry;
import app.colors.fills.ColorPicker;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.AppServices.PointTransform;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static android.opengl.GLES20.*;

public final class GlContext {
    static final Marker nullFrame = null;

    /**
     * One layer per level id, filled in the constructor; later lookups by an unknown id return
     * null.
     */
    private final Map<Integer, ShadowLayer> nodes;
    private final ColorPicker resources;
    /**
     * Receives GL errors and build start/finish notifications.
     */
    private final Listener parent;
    private final Plan store;
    private final ThreadPoolExecutor executor;
    /**
     * Shader locations, filled by init and used by draw.
     */
    private int positionAttr;
    private int mvUniform, mvpUniform, lightPosUniform, alphaUniform;
    private int normalAttr;
    private int colorAttr;
    // tasks handed to the executor that have not finished yet
    private final Set<Runnable> pending = Collections.synchronizedSet(new HashSet<>());
    /**
     * Reset after each finished build once a program exists, and by setEnabled for ready layers.
     */
    final PointTransform logger;
    private int program;
    /**
     * Drawn after all levels on each frame, with depth testing off and multiplicative blending.
     */
    public final LineRenderer overlay = new LineRenderer();

    /**
     * enabledKeys is a comma-separated list of level ids; Integer.valueOf throws
     * NumberFormatException on a non-numeric entry. A blank string enables only the selected
     * level.
     */
    public GlContext(Plan store, Listener parent, PointTransform logger, ColorPicker resources, String enabledKeys) {
        this.store = store;
        this.logger = logger;
        this.parent = parent;
        this.resources = resources;

        Set<Integer> enabledSet = new HashSet<Integer>();
        if (Geometry.isBlank(enabledKeys)) {
            enabledSet.add(store.getSelectedLevel().getId());
        } else {
            for (String key : enabledKeys.split(",")) {
                enabledSet.add(Integer.valueOf(key));
            }
        }
        nodes = buildNodes(store, enabledSet);
        int cores = Runtime.getRuntime().availableProcessors();
        // Fixed pool of one thread per core with an unbounded queue, so execute does not reject
        // tasks before shutdown.
        executor = new ThreadPoolExecutor(cores, cores, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            protected void beforeExecute(Thread t, Runnable r) {
                // Runs on the worker before each build and reports that work is in progress.
                parent.onComplete(true, false, null);
            }

            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                // Before init has created a program there is nothing on screen to reset.
                if (program != 0) {
                    logger.reset();
                }
                boolean last;
                // Removed and checked in one step, so only the build that empties the set reports.
                synchronized (pending) {
                    pending.remove(r);
                    last = pending.isEmpty();
                }
                if (last) {
                    String reason = null;
                    boolean skip = false;
                    // Takes the first layer that has a label or is locked; HashMap order decides
                    // which one when several do. locked is passed as the noMemory argument.
                    Iterator<ShadowLayer> it = nodes.values().iterator();
                    while (it.hasNext()) {
                        ShadowLayer n = it.next();
                        reason = n.label;
                        skip = n.locked;
                        if (reason != null || skip) {
                            break;
                        }
                    }
                    parent.onComplete(false, skip, reason);
                }
            }
        };
    }

    /**
     * Creates one layer per level, enabled when its id is in enabledSet; ids without a level are
     * ignored.
     */
    public static Map<Integer, ShadowLayer> buildNodes(Plan store, Set<Integer> enabledSet) {
        Map<Integer, ShadowLayer> nodes = new HashMap<Integer, ShadowLayer>();
        for (Level m : store.getLevels()) {
            nodes.put(m.getId(), new ShadowLayer(enabledSet.contains(m.getId()), m));
        }
        // always show at least the active level.
        boolean any = false;
        for (ShadowLayer n : nodes.values()) {
            // The assignment both records and tests the flag, stopping at the first enabled layer.
            if (any |= n.underlayMode) {
                break;
            }
        }
        if (!any) {
            nodes.get(store.getSelectedLevel().getId()).underlayMode = true;
        }
        // link each level to the one listed before it.
        Level last = null;
        for (Level current : store.getLevels()) {
            // The first level gets no predecessor and a thickness of 0. Each later level gets the
            // previous level's ceiling thickness.
            nodes.get(current.getId()).attachTo(last == null ? null : nodes.get(last.getId()), last == null ? 0 : last.getCeilingThickness());
            last = current;
        }
        return nodes;
    }

    /**
     * Projects the point, taken relative to (vx, vy, vz), onto vp and widens output[0]/output[1]
     * to include it. Example: point (3,0,0), origin (1,0,0), vp (1,0,0) gives 2.
     */
    private static void expandRange(float x, float y, float z, float[] output, float vx, float vy, float vz, float[] vp) {
        float dot = (x - vx) * vp[0] + (y - vy) * vp[1] + (z - vz) * vp[2];
        if (dot < output[0]) {
            output[0] = dot;
        }
        if (dot > output[1]) {
            output[1] = dot;
        }
    }

    private void scheduleTile(int id) {
        Level level = store.findLevel(id);
        SceneBuilder t = new SceneBuilder(store, level, nodes.get(id), resources, true, null);
        // Registered before execute so afterExecute cannot find the set empty while this task is
        // still unlisted.
        pending.add(t);
        executor.execute(t);
    }

    // adds a mesh to the level's second-pass list, drawn after the level's own buffer.
    public void attachLayer(Level level, FloorplanMesh.Mesh mesh) {
        synchronized (nodes.get(level.getId()).secondPassBuffers) {
            nodes.get(level.getId()).secondPassBuffers.add(mesh);
        }
    }

    /**
     * glGetError returns one queued error per call, so the loop drains them all until it sees 0
     * and reports each one.
     */
    void checkGlError(String message) {
        while (true) {
            int error = GLES20.glGetError();
            if (error != 0) {
                parent.onGlError(error, message);
            } else {
                break;
            }
        }
    }

    void checkGlErrorAt(String message, int lineNumber) {
        while (true) {
            int error = GLES20.glGetError();
            if (error != 0) {
                parent.onGlError(error, message + "," + lineNumber);
            } else {
                break;
            }
        }
    }

    /**
     * Must run on the GL thread after init. Returns false when some enabled layer has not been
     * uploaded yet.
     */
    public boolean draw(float[] mvp, float[] mv) {
        glEnable(GLES20.GL_DEPTH_TEST);
        glUseProgram(program);
        glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0);
        glUniformMatrix4fv(mvUniform, 1, false, mv, 0);
        GLES20.glUniform1f(alphaUniform, 1);
        boolean drawn = true;
        Iterator<ShadowLayer> levels = nodes.values().iterator();
        while (levels.hasNext()) {
            ShadowLayer level = levels.next();
            if (level.underlayMode) {
                // When a build is ready and not yet uploaded, upload it once. hidden marks it as
                // uploaded, and setColor(0) empties the client-side buffer.
                if (level.ready && !level.hidden) {
                    // upload the finished level into its GL buffer once.
                    glBindBuffer(GL_ARRAY_BUFFER, level.phase);
                    checkGlError("b.d#10");
                    level.buffer.restore();
                    checkGlError("b.d#11");
                    GLES20.glBindBuffer(GL_ARRAY_BUFFER, 0);
                    level.hidden = true;
                    level.buffer.setColor(0);
                }
                // While the layer is ready, its first-pass meshes write into the layer's buffer on
                // every frame.
                if (level.ready) {
                    synchronized (level.firstPassBuffers) {
                        Iterator<FloorplanMesh.Mesh> iterator = level.firstPassBuffers.iterator();
                        while (iterator.hasNext()) {
                            FloorplanMesh.Mesh mesh = iterator.next();
                            mesh.uploadToBuffer(level.phase);
                        }
                    }
                }
                checkGlError("b.d#13");
                if (level.hidden) {
                    glDisable(GLES20.GL_BLEND);
                    glBindBuffer(GL_ARRAY_BUFFER, level.phase);
                    glEnableVertexAttribArray(positionAttr);
                    // Interleaved 20-byte vertices: three floats of position at offset 0, four
                    // normalized signed bytes of normal at 12, and four normalized unsigned bytes
                    // of colour at 16.
                    glVertexAttribPointer(positionAttr, 3, GLES20.GL_FLOAT, false, 20, 0);
                    glEnableVertexAttribArray(normalAttr);
                    glVertexAttribPointer(normalAttr, 4, GLES20.GL_BYTE, true, 20, 12);
                    glEnableVertexAttribArray(colorAttr);
                    glVertexAttribPointer(colorAttr, 4, GLES20.GL_UNSIGNED_BYTE, true, 20, 16);
                    checkGlError("b.d#14");
                    // The first drawCount() vertices are drawn opaque, with depth writes on.
                    glDrawArrays(GLES20.GL_TRIANGLES, 0, level.drawCount());
                    checkGlError("b.d#16");
                    // the remaining range is drawn blended, without writing depth.
                    if (level.index != level.drawCountActive) {
                        GLES20.glDepthMask(false);
                        GLES20.glEnable(GLES20.GL_BLEND);
                        // ZERO/SRC_COLOR multiplies the framebuffer by the source colour. The
                        // range from drawCountActive to index therefore only darkens what is
                        // already drawn.
                        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
                        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, level.drawCountActive, level.index - level.drawCountActive);
                        GLES20.glDepthMask(true);
                    }
                    glDisable(GLES20.GL_BLEND);
                    synchronized (level.secondPassBuffers) {
                        Iterator<FloorplanMesh.Mesh> it = level.secondPassBuffers.iterator();
                        while (it.hasNext()) {
                            FloorplanMesh.Mesh mesh = it.next();
                            // Every second-pass mesh must be a BufferedGroupMesh, or this cast
                            // throws.
                            FloorplanMesh.BufferedGroupMesh bvm = (FloorplanMesh.BufferedGroupMesh) mesh;
                            bvm.uploadBuffer();
                            // The pointers are set again after uploadBuffer, because
                            // glVertexAttribPointer binds to whatever array buffer is current at
                            // the time of the call.
                            glEnableVertexAttribArray(positionAttr);
                            glVertexAttribPointer(positionAttr, 3, GLES20.GL_FLOAT, false, 20, 0);
                            glEnableVertexAttribArray(normalAttr);
                            glVertexAttribPointer(normalAttr, 4, GLES20.GL_BYTE, true, 20, 12);
                            glEnableVertexAttribArray(colorAttr);
                            glVertexAttribPointer(colorAttr, 4, GLES20.GL_UNSIGNED_BYTE, true, 20, 16);
                            bvm.draw();
                        }
                    }
                    glDisableVertexAttribArray(positionAttr);
                    glDisableVertexAttribArray(normalAttr);
                    glDisableVertexAttribArray(colorAttr);
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    checkGlError("b.d#18");
                } else {
                    // An enabled layer without an uploaded buffer makes the frame incomplete.
                    drawn = false;
                }
            }
        }
        if (GlContext.nullFrame != null) {
            throw null;
        }
        // The overlay is drawn with no depth test, no culling and multiplicative blending; culling
        // and depth writes are restored afterwards, but blending stays enabled.
        glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        overlay.draw(mvp, this);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glDepthMask(true);
        return drawn;
    }

    // returns the closest mesh hit by the ray from near to far, or null.
    public FloorplanMesh.Mesh pick(float[] near, float[] far) {
        // Ray direction and its squared length, computed once and passed to each mesh's near test.
        float vx = far[0] - near[0], vy = far[1] - near[1], vz = far[2] - near[2];
        float vp = vx * vx + vy * vy + vz * vz;
        FloorplanMesh.Mesh ret = null;
        double smallest = Double.MAX_VALUE;
        // Only ready enabled layers are searched. A mesh must pass isNearRay before its distance
        // is compared, and on equal distances the first mesh found is kept.
        for (ShadowLayer node : nodes.values()) {
            if (node.underlayMode && node.ready) {
                synchronized (node.firstPassBuffers) {
                    Iterator<FloorplanMesh.Mesh> iterator = node.firstPassBuffers.iterator();
                    while (iterator.hasNext()) {
                        FloorplanMesh.Mesh mesh = iterator.next();
                        if (mesh.isNearRay(near, vx, vy, vz, vp)) {
                            double dist = mesh.rayDistanceSq(near, far);
                            if (dist < smallest) {
                                smallest = dist;
                                ret = mesh;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Union of the enabled layers' bounds as {x0, x1, y0, y1, z0, z1}.
     */
    public float[] bounds() {
        float[] range = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE, // x0 x1
                Float.MAX_VALUE, -Float.MAX_VALUE, // y0 y1
                Float.MAX_VALUE, -Float.MAX_VALUE}; // z0 z1
        Iterator<ShadowLayer> it = nodes.values().iterator();
        while (it.hasNext()) {
            ShadowLayer node = it.next();
            if (node.underlayMode) {
                if (node.bounds[0] < range[0]) {
                    range[0] = node.bounds[0];
                }
                if (node.bounds[1] > range[1]) {
                    range[1] = node.bounds[1];
                }
                if (node.bounds[2] < range[2]) {
                    range[2] = node.bounds[2];
                }
                if (node.bounds[3] > range[3]) {
                    range[3] = node.bounds[3];
                }
                if (node.bounds[4] < range[4]) {
                    range[4] = node.bounds[4];
                }
                if (node.bounds[5] > range[5]) {
                    range[5] = node.bounds[5];
                }
            }
        }
        // x0 untouched means no enabled layer contributed, so a unit cube from -1 to 1 is
        // returned.
        if (range[0] == Float.MAX_VALUE) {
            range[0] = range[2] = range[4] = -1;
            range[1] = range[3] = range[5] = 1;
        }
        return range;
    }

    /**
     * True when any enabled layer reports the point near its bounds; intersects does the same with
     * isInsideBounds.
     */
    public boolean containsPoint(float x, float y, float z) {
        Iterator<ShadowLayer> it = nodes.values().iterator();
        while (it.hasNext()) {
            ShadowLayer node = it.next();
            if (node.underlayMode && node.isNearBounds(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    public boolean intersects(float x, float y, float z) {
        Iterator<ShadowLayer> it = nodes.values().iterator();
        while (it.hasNext()) {
            ShadowLayer node = it.next();
            if (node.underlayMode && node.isInsideBounds(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * key must be a level id that existed at construction; otherwise nodes.get returns null and
     * this throws.
     */
    public boolean isEnabled(int key) {
        return nodes.get(key).underlayMode;
    }

    /**
     * Enabling schedules a fresh build unless needsRebuild is already set. In every other case a
     * ready layer only resets the logger.
     */
    public void setEnabled(int key, boolean on) {
        ShadowLayer node = nodes.get(key);
        node.underlayMode = on;
        if (on && !node.needsRebuild) {
            scheduleTile(key);
        } else if (node.ready) {
            logger.reset();
        }
    }

    /**
     * Must run on the GL thread. shutdownNow interrupts running builds and drops queued ones. Only
     * buffers that were both ready and uploaded are deleted, and the flags are cleared so a later
     * init uploads again.
     */
    public void release() {
        executor.shutdownNow();
        lib.collections.IntList trash = new lib.collections.IntList(nodes.size());
        for (ShadowLayer node : nodes.values()) {
            node.selected = true;
            if (node.ready && node.hidden) {
                trash.add(node.phase);
            }
            node.hidden = false;
            node.ready = false;
        }
        glDeleteBuffers(trash.size(), trash.toArray(), 0);
    }

    public void init() {
        // One buffer name per level, handed to layers in map iteration order; this relies on
        // getLevelCount matching the number of layers.
        int[] dst = new int[store.getLevelCount()];
        int count = 0;
        glGenBuffers(store.getLevelCount(), dst, 0);
        glUseProgram(program = ShaderLoader.createDefaultProgram(this));
        positionAttr = glGetAttribLocation(program, "a_Position");
        colorAttr = glGetAttribLocation(program, "a_Color");
        normalAttr = glGetAttribLocation(program, "a_Normal");
        mvpUniform = glGetUniformLocation(program, "u_MVPMatrix");
        mvUniform = glGetUniformLocation(program, "u_MVMatrix");
        lightPosUniform = glGetUniformLocation(program, "u_LightPos");
        alphaUniform = glGetUniformLocation(program, "u_Alpha");
        // glUniform applies to the program in use, which is why the light position is set right
        // after glUseProgram.
        GLES20.glUniform3f(lightPosUniform, 0.0f, 0.0f, -0.2f);
        Iterator<Map.Entry<Integer, ShadowLayer>> it = nodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ShadowLayer> entry = it.next();
            ShadowLayer node = entry.getValue();
            // The layer gets its buffer name before any build is scheduled for it.
            node.reset(dst[count++]);
            if (entry.getValue().underlayMode) {
                scheduleTile(entry.getKey());
            }
        }
        if (GlContext.nullFrame != null) {
            throw null;
        }
        overlay.initGl(this);
    }

    // removes a mesh from the level's second-pass list.
    public void detachLayer(Level level, FloorplanMesh.Mesh mesh) {
        synchronized (nodes.get(level.getId()).secondPassBuffers) {
            nodes.get(level.getId()).secondPassBuffers.remove(mesh);
        }
    }

    /**
     * Produces the same comma-separated id format the constructor reads, in map order; it is empty
     * when nothing is enabled.
     */
    public String enabledKeys() {
        StringBuilder enabledList = new StringBuilder();
        Iterator<Map.Entry<Integer, ShadowLayer>> it = nodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ShadowLayer> data = it.next();
            if (data.getValue().underlayMode) {
                if (enabledList.length() > 0) {
                    enabledList.append(",");
                }
                enabledList.append(data.getKey());
            }
        }
        return enabledList.toString();
    }

    // projects the corners of the enabled levels' bounding box onto vp, relative to (cx, cy, cz),
    // and stores the clamped min/max in range[0]/range[1].
    public void computeClipRange(float[] range, float cx, float cy, float cz, float[] vp) {
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        float z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
        Iterator<ShadowLayer> it = nodes.values().iterator();
        while (it.hasNext()) {
            ShadowLayer node = it.next();
            if (node.underlayMode) {
                if (node.bounds[0] < x0) {
                    x0 = node.bounds[0];
                }
                if (node.bounds[1] > x1) {
                    x1 = node.bounds[1];
                }
                if (node.bounds[2] < y0) {
                    y0 = node.bounds[2];
                }
                if (node.bounds[3] > y1) {
                    y1 = node.bounds[3];
                }
                if (node.bounds[4] < z0) {
                    z0 = node.bounds[4];
                }
                if (node.bounds[5] > z1) {
                    z1 = node.bounds[5];
                }
            }
        }
        // Reset so that only the eight corners below set the result.
        range[0] = Float.MAX_VALUE;
        range[1] = -Float.MAX_VALUE;
        expandRange(x0, y0, z0, range, cx, cy, cz, vp);
        expandRange(x1, y0, z0, range, cx, cy, cz, vp);
        expandRange(x1, y1, z0, range, cx, cy, cz, vp);
        expandRange(x0, y1, z0, range, cx, cy, cz, vp);
        expandRange(x0, y0, z1, range, cx, cy, cz, vp);
        expandRange(x1, y0, z1, range, cx, cy, cz, vp);
        expandRange(x1, y1, z1, range, cx, cy, cz, vp);
        expandRange(x0, y1, z1, range, cx, cy, cz, vp);
        // With no enabled level that has bounds (x0 still above x1), fixed planes 0.2 and 40 are
        // used.
        if (x0 > x1) {
            range[0] = 0.2f;
            range[1] = 40;
        } else {
            // Near is clamped to [0.1, 2], far to at least 2 and more than near + 1. Example:
            // projections -3 and 1.5 give near 0.1 and far 2.0.
            if (range[0] < 0.1) range[0] = 0.1f;
            if (range[0] > 2.0) range[0] = 2.0f;
            if (range[1] < 2.0) range[1] = 2.0f;
            // keep far at least one unit beyond near
            if (range[1] <= range[0] + 1.0f) range[1] = range[0] + 1.0f;
        }
    }

    /**
     * onComplete gets pending true at each build start, and pending false with the locked flag and
     * label once the last pending build ends.
     */
    public interface Listener {
        void onGlError(int error, String message);

        void onComplete(boolean pending, boolean noMemory, String errorMessage);
    }
}
