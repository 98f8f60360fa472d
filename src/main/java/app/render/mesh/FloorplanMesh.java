/*
 * Holds the triangle meshes of a 3D floor plan view and packs them into one shared vertex buffer.
 * Each mesh keeps a flat position list plus run-length tables for a per-run float triple and, in
 * groups, per-run colors; writeTo turns these into one record per vertex. FloorplanMesh.build must
 * run after all geometry has been added: it sizes the buffer from every vertexCount, writes main
 * group, plain meshes, base and glass in that order, and records each mesh's slice. Recoloring
 * goes through onDirty, which stores the color on the model object and sets dirty so
 * uploadToBuffer can later rewrite only that mesh's slice. RoomSurfaceMesh also keeps painted fill
 * regions, carved with Clipper and rebuilt as separate buffered meshes.
 */
package app.render.mesh;

import android.opengl.Matrix;

import app.core.PolygonUtils;
import app.colors.fills.ColorPicker;
import app.colors.fills.StrokeFill;
import app.render.AppServices;
import app.render.AppServices.PaintOps;
import app.render.AppServices.PointTransform;
import app.floorplan.edge.Edge;
import app.floorplan.edge.EdgeSource;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.chart.shape.Furniture;
import de.lighti.clipper.Clipper;
import de.lighti.clipper.DefaultClipper;
import floats.FloatList;

import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glGenBuffers;

public class FloorplanMesh {

    /**
     * The three groups surround the per-object meshes in the buffer: main first, then base and
     * glass after all plain meshes; draw walks them in the same order.
     */
    final GroupMesh mainGroup = new GroupMesh();
    final GroupMesh baseGroup = new GroupMesh();
    final GroupMesh glassGroup = new GroupMesh();
    /**
     * Insertion order here fixes both each mesh's slice of the shared buffer and its draw order.
     */
    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * May be null, in which case addMesh sends no notification.
     */
    private final ColorPicker listener;

    FloorplanMesh(ColorPicker listener) {
        this.listener = listener;
        glassGroup.addLabel("glass");
        baseGroup.addLabel("base");
    }

    /**
     * Every caller asks for vertex count times 20/4, i.e. five units per vertex, so 100 vertices
     * request 500.
     */
    static PaintOps allocateBuffer(int floats) {
        return AppServices.painterFactory.create(floats);
    }

    /**
     * buffer.getColor() is read before and after the write, so vboOffset and vboEnd bracket this
     * mesh's records; uploadToBuffer later passes vboOffset back when it rewrites the mesh alone.
     */
    private static void writeMesh(PaintOps buffer, Mesh mesh, float[] bounds) {
        mesh.vboOffset = buffer.getColor();
        mesh.writeTo(buffer, bounds);
        mesh.vboEnd = buffer.getColor();
    }

    /**
     * Group meshes return false from isSelectable, so only per-object meshes reach
     * listener.applyHistory.
     */
    void addMesh(Mesh mesh) {
        meshes.add(mesh);
        if (listener != null && mesh.isSelectable()) {
            listener.applyHistory(mesh);
        }
    }

    /**
     * Walks items in the same order build wrote them; only the glass group is passed with the flag
     * set, and the base group is skipped entirely when showBaseShadow is false.
     */
    void draw(SegmentListener ctx, boolean showBaseShadow) {
        ctx.onItemDrawn(mainGroup, false);
        for (Mesh mesh : meshes) {
            ctx.onItemDrawn(mesh, false);
        }
        if (showBaseShadow) {
            ctx.onItemDrawn(baseGroup, false);
        }
        ctx.onItemDrawn(glassGroup, true);
    }

    /**
     * The buffer size is fixed from vertexCount before any write, so all vertices must already be
     * added; meshes added afterwards get no slice until build runs again.
     */
    void build(ShadowLayer varia) {
        int index = 0;

        for (Mesh mesh : meshes) {
            index += mesh.vertexCount();
        }

        // Write the vertices of all meshes into one buffer.
        int _count = index + mainGroup.vertexCount() + baseGroup.vertexCount() + glassGroup.vertexCount();
        // Reordering these four writes would break drawCountInactive and drawCountActive, which
        // assume the base group follows the plain meshes directly.
        PaintOps buffer = allocateBuffer(_count * 20 / 4);
        writeMesh(buffer, mainGroup, varia.bounds);
        for (Mesh mesh : meshes) {
            writeMesh(buffer, mesh, varia.bounds);
        }
        writeMesh(buffer, baseGroup, varia.bounds);
        writeMesh(buffer, glassGroup, varia.bounds);

        // The base group's vertices start right after the main group and the plain meshes. With
        // main = 10 and meshes = 90, drawCountInactive is 100. If base holds 20 vertices,
        // drawCountActive is 120.
        varia.drawCountInactive = index + mainGroup.vertexCount();
        varia.drawCountActive = varia.drawCountInactive + baseGroup.vertexCount();
        // The total vertex count across all four parts, base and glass included.
        varia.index = _count;
        varia.buffer = buffer;
        buffer.setMode(0);

        // Adds are made while holding the list's monitor, so code that locks the same list sees
        // whole additions only.
        for (Mesh mesh : meshes) {
            if (mesh.isSelectable()) {
                synchronized (varia.firstPassBuffers) {
                    varia.firstPassBuffers.add(mesh);
                }
            }
        }
    }

    /**
     * Level mesh whose roomId is the layer passed in; that value is also the color slot onDirty
     * writes on the level.
     */
    public static class LevelSectionMesh extends VertexMesh {
        private final Level level;

        LevelSectionMesh(Level level, int layer) {
            super(level.getId(), layer);

            this.level = level;
            addLabel("levelSection" + layer + " level" + level.getId());
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            // This is the lock uploadToBuffer takes, so a recolor and a rewrite of this mesh's
            // slice cannot interleave.
            synchronized (this) {
                level.setColor(getRoomId(), layer);
                setLayer(layer);
                dirty = true;
            }
        }
    }

    /**
     * Group mesh drawn from a GL buffer of its own instead of a slice of the shared one;
     * uploadBuffer must be called before draw so the right buffer is bound.
     */
    public static class BufferedGroupMesh extends GroupMesh {
        private int bufferId;

        public void uploadBuffer() {
            // Zero means no buffer yet, and GL never hands out 0 as a buffer name, so the data is
            // generated and written once; later calls only rebind.
            if (bufferId == 0) {
                int[] buffer = new int[1];
                glGenBuffers(1, buffer, 0);
                glBindBuffer(GL_ARRAY_BUFFER, this.bufferId = buffer[0]);

                PaintOps paintOps = FloorplanMesh.allocateBuffer(vertexCount() * 20 / 4);
                writeTo(paintOps, null);
                paintOps.setMode(0);
                paintOps.restore();
                paintOps.setColor(0);
            } else {
                glBindBuffer(GL_ARRAY_BUFFER, bufferId);
            }
        }

        /**
         * Draws every vertex from offset 0 of the buffer uploadBuffer bound, then unbinds so later
         * draws do not read from it.
         */
        public void draw() {
            glDrawArrays(GL_TRIANGLES, 0, vertexCount());
            glBindBuffer(GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * roomId is fixed at 1, the same slot onDirty writes on the room.
     */
    static class CeilingMesh extends VertexMesh {
        private final Room room;

        CeilingMesh(Room room) {
            super(room.getId(), 1);
            this.room = room;
            addLabel("ceiling room" + room.getId());
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            synchronized (this) {
                room.setColor(1, layer);
                setLayer(layer);
                dirty = true;
            }
        }
    }

    /**
     * roomId is the given layer; onDirty stores the color on the edge under that slot, applies it
     * and flags the mesh for re-upload.
     */
    public static class ExteriorWallMesh extends VertexMesh {
        private final Edge edge;

        ExteriorWallMesh(Edge edge, int layer) {
            super(edge.getId(), layer);

            this.edge = edge;
            addLabel("wall" + edge.getId() + " exterior");
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            edge.setColor(getRoomId(), layer);
            setLayer(layer);
            dirty = true;
        }
    }

    /**
     * Surface slot 0 of an edge; the starting color is read from the edge's slot 0, and onDirty
     * writes back to the same slot.
     */
    public static class WallMesh extends RoomSurfaceMesh {
        private final Edge edge;

        WallMesh(Edge edge) {
            super(edge.getId(), 0);

            this.edge = edge;
            setLayer(edge.getColor(0));
            addLabel("wall" + edge.getId() + " room" + edge.getFloor().getId());
        }

        @Override
        protected boolean isFlipped() {
            return false;
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            synchronized (this) {
                edge.setColor(0, layer);
                setLayer(layer);
                dirty = true;
            }
        }

        @Override
        protected EdgeSource getSpace() {
            return edge;
        }

        @Override
        protected Level getSection() {
            return edge.getFloor().getDocument();
        }

        /**
         * A fresh matrix is built on each call from the edge endpoints and the elevation of the
         * level reached through getFloor().getDocument().
         */
        @Override
        public float[] getTransform() {
            return GeometryMath.buildTranslateRotate(
                edge.getX1(),
                edge.getY1(),
                edge.getX2(),
                edge.getY2(),
                new float[16], edge.getFloor().getDocument().getElevation());
        }
    }

    /**
     * One face of a wall: side serves at once as roomId, the color slot on the wall, and the subId
     * that markings are matched against.
     */
    public static class InteriorWallMesh extends RoomSurfaceMesh {
        private final Wall wall;
        private final int side;

        InteriorWallMesh(Wall wall, int side) {
            super(wall.getId(), side);

            this.wall = wall;
            this.side = side;
            setLayer(wall.getColor(side));
            addLabel("interiorWall" + wall.getId() + " room" + wall.getPlan().getId());
        }

        /**
         * Side 2 gives -1; any other side gives thickness + 1, so a wall of thickness 10 yields
         * 11.
         */
        @Override
        protected float getOffsetSign() {
            return (side == 2)
                ? -1
                : (float) wall.getThickness() + 1;
        }

        @Override
        protected boolean isFlipped() {
            return side == 2;
        }

        /**
         * Sides 0 and 2 are double-sided; any other value, such as 1, is not.
         */
        @Override
        public boolean isDoubleSided() {
            return side == 0 || side == 2;
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            synchronized (this) {
                wall.setColor(side, layer);
                setLayer(layer);
                dirty = true;
            }
        }

        @Override
        protected EdgeSource getSpace() {
            return wall;
        }

        @Override
        protected Level getSection() {
            return wall.getPlan().getDocument();
        }

        /**
         * Uses the endpoints of sides[0] for every side; per-side differences come only from
         * getOffsetSign and isFlipped.
         */
        @Override
        public float[] getTransform() {
            Wall.WallSide ws = wall.sides[0];
            return GeometryMath.buildTranslateRotate(
                ws.getX1(),
                ws.getY1(),
                ws.getX2(),
                ws.getY2(),
                new float[16],
                wall.getPlan().getDocument().getElevation());
        }
    }

    /**
     * roomId is the given layer, used as the color slot onDirty writes on the furniture item.
     */
    public static class FloorOpeningMesh extends VertexMesh {
        private final Furniture furniture;

        FloorOpeningMesh(Furniture furniture, int layer) {
            super(furniture.getId(), layer);

            this.furniture = furniture;
            addLabel("flooropening");
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            furniture.setColor(getRoomId(), layer);
            setLayer(layer);
            dirty = true;
        }
    }

    /**
     * Slot 0 of a room; isFlipped is true, so buildMeshes negates its per-run triple and the
     * default getOffsetSign gives -1.
     */
    static class FloorMesh extends RoomSurfaceMesh {
        private final Room room;

        FloorMesh(Room room) {
            super(room.getId(), 0);

            this.room = room;
            addLabel("floor room" + room.getId());
        }

        @Override
        protected boolean isFlipped() {
            return true;
        }

        @Override
        protected boolean isSelectable() {
            return true;
        }

        @Override
        public void onDirty(int layer) {
            synchronized (this) {
                room.setColor(0, layer);
                setLayer(layer);
                dirty = true;
            }
        }

        @Override
        protected Level getSection() {
            return room.getDocument();
        }

        @Override
        protected EdgeSource getSpace() {
            return room;
        }

        /**
         * Android Matrix applies the rotation before the translation, so a point (x, y, z) maps to
         * (x, elevation - z, y); a plan point (3, 4, 0) at elevation 250 lands at (3, 250, 4).
         */
        @Override
        public float[] getTransform() {
            float[] transform = new float[16];
            Matrix.setIdentityM(transform, 0);
            Matrix.translateM(transform, 0, 0, (float) room.getDocument().getElevation(), 0);
            Matrix.rotateM(transform, 0, 90, 1, 0, 0);
            return transform;
        }
    }

    /**
     * Surface that can carry painted fill regions (Marking objects whose subId equals roomId);
     * each fill becomes its own child BufferedGroupMesh.
     */
    public abstract static class RoomSurfaceMesh extends VertexMesh {
        /**
         * Outline of the whole surface in plan coordinates, set by addPolygons or addShape;
         * carveOpenings does nothing until one of them has run.
         */
        private de.lighti.clipper.Paths clipShape;
        /**
         * Child fill meshes, created on the first fill that draws successfully.
         */
        private List<Mesh> children;

        RoomSurfaceMesh(int plane, int layer) {
            super(plane, layer);
        }

        public abstract float[] getTransform();

        protected abstract Level getSection();

        public boolean isDoubleSided() {
            return true;
        }

        /**
         * The value is passed to ShadowBuilder.drawTree for every fill mesh.
         */
        protected float getOffsetSign() {
            return isFlipped() ? -1 : 1;
        }

        protected abstract boolean isFlipped();

        /**
         * Returns null, with no change, when outline or clipShape is null or when the fills end up
         * equivalent to before. Otherwise it returns a StrokeFill built from this surface's fills
         * as they stood before the edit.
         */
        public StrokeFill carveOpenings(boolean overwrite, int color, de.lighti.clipper.Path outline, PointTransform deletedTransfer) {
            StrokeFill selectionChange = null;

            if (outline != null && clipShape != null) {
                Clipper clipper = new DefaultClipper();

                EdgeSource room = getSpace();
                List<Marking> oldFills = room.collectEdges(true);
                // Fills of this surface taken before any clipping; this list is what areEquivalent
                // compares against and what the StrokeFill carries.
                List<Marking> oldSubs = Marking.filterBySubId(oldFills, getRoomId());
                boolean hadColor = false;

                for (Marking fill : oldFills) {
                    if (fill.subId != getRoomId()) {
                        continue;
                    }

                    hadColor |= fill.color == color;
                    // With overwrite true and color 3, a fill of color 3 is merged with the
                    // outline while fills of color 5 have the outline cut out; with overwrite
                    // false, every fill on this surface is cut.
                    Clipper.ClipType defaultMode = (fill.color == color && overwrite)
                        ? Clipper.ClipType.UNION
                        : Clipper.ClipType.DIFFERENCE;
                    fill.applyClipPath(outline, clipper, defaultMode, clipShape);
                }

                // No fill of this color exists yet: add one covering the
                // outline within this surface.
                if (!hadColor && overwrite) {
                    // The new fill is the outline limited to the surface's own shape, so painting
                    // past the edge adds nothing outside it.
                    clipper.clear();
                    clipper.addPaths(clipShape, Clipper.PolyType.SUBJECT, true);
                    clipper.addPath(outline, Clipper.PolyType.CLIP, true);
                    de.lighti.clipper.Paths trimmed = new de.lighti.clipper.Paths();
                    clipper.execute(Clipper.ClipType.INTERSECTION, trimmed,
                        Clipper.PolyFillType.NON_ZERO,
                        Clipper.PolyFillType.NON_ZERO);
                    oldFills.add(new Marking(trimmed, color, clipper, getSpace(), getRoomId()));
                }

                // Child meshes are rebuilt from the whole fill list; buildMeshes skips fills of
                // other surfaces through subId.
                buildMeshes(oldFills, deletedTransfer);

                if (!Marking.areEquivalent(oldSubs, oldFills)) {
                    selectionChange = new StrokeFill(
                        this, room,
                        getRoomId(), oldSubs);
                }
            }

            return selectionChange;
        }

        /**
         * Build meshes for the fills of a given subshape of a room.
         *
         * @param markings Fill paths for a given surface of the room.
         */
        public void buildMeshes(List<Marking> markings, PointTransform transfer) {
            // Every existing child goes through transfer.update before new ones are built; the
            // children list itself is not cleared here.
            Level section = getSection();
            if (children != null) {
                for (Mesh mesh : children) {
                    transfer.update(section, mesh);
                }
            }

            // With null markings only the update pass above runs and no child is added.
            if (markings == null) {
                return;
            }

            GeometryMath calc = new GeometryMath();

            for (Marking marking : markings) {
                if (marking.subId != getRoomId()) {
                    continue;
                }

                de.lighti.clipper.PolyTree region = marking.getPath();

                BufferedGroupMesh mesh = new BufferedGroupMesh();
                mesh.setLayer(marking.color);

                // transformFromOrigin reads the surface transform; its first three values become
                // the mesh's single per-run triple, negated when the surface is flipped.
                float[] transform = getTransform();
                float[] bounds = calc.transformFromOrigin(transform);
                if (isFlipped()) {
                    mesh.addVertex(
                        -bounds[0],
                        -bounds[1],
                        -bounds[2]);
                } else {
                    mesh.addVertex(
                        bounds[0],
                        bounds[1],
                        bounds[2]);
                }

                // When drawTree returns false the new mesh is dropped: no style is applied and it
                // is not added to children.
                if (!ShadowBuilder.drawTree(mesh, null, region, 0, transform, isFlipped(), calc, getOffsetSign())) {
                    continue;
                }

                transfer.applyStyle(section, mesh);
                if (children == null) {
                    children = new ArrayList<>();
                }
                children.add(mesh);
            }
        }

        /**
         * A single path becomes the whole clip shape, replacing any earlier one.
         */
        @Override
        void addPolygons(de.lighti.clipper.Path shape, float[] transform, float z) {
            super.addPolygons(shape, transform, z);
            clipShape = new de.lighti.clipper.Paths();
            clipShape.add(shape);
        }

        /**
         * The clip shape is rebuilt from the region through Marking.collectPoints, replacing any
         * earlier one.
         */
        @Override
        void addShape(de.lighti.clipper.PolyTree region, float[] transform, float z) {
            super.addShape(region, transform, z);

            clipShape = Marking.collectPoints(region, new de.lighti.clipper.Paths());
        }

        protected abstract EdgeSource getSpace();
    }

    /**
     * Mesh whose vertices can carry several colors: faceColors holds the colors and
     * faceColorStarts the position offsets where each color after the first begins. Its roomId and
     * constructor layer are -1.
     */
    static class GroupMesh extends VertexMesh {
        /**
         * faceColors.get(k + 1) applies from float offset faceColorStarts.get(k) onward;
         * faceColors.get(0) covers everything before the first start.
         */
        private final lib.collections.IntList faceColors = new lib.collections.IntList();
        private final lib.collections.IntList faceColorStarts = new lib.collections.IntList();

        GroupMesh() {
            super(-1, -1);
        }

        @Override
        protected boolean isSelectable() {
            return false;
        }

        /**
         * When positions is not empty, setLayer must have been called at least once, since the
         * first color is read from faceColors.get(0).
         */
        @Override
        public void writeTo(PaintOps buffer, float[] bounds) {
            if (positions.isEmpty()) {
                return;
            }

            int color = faceColors.get(0);
            int nextPosition = 0, writePosition = 0;
            int nextStartColor = 0;
            for (int vertex = 0; vertex < positions.size(); vertex += 3) {
                // positionBreaks and faceColorStarts both hold float offsets into positions
                // (multiples of 3), which is why they are compared with vertex, which steps by 3.
                if (nextPosition < positionBreaks.size() && vertex == positionBreaks.get(nextPosition)) {
                    writePosition += 3;
                    ++nextPosition;
                }

                if (nextStartColor < faceColorStarts.size() && vertex == faceColorStarts.get(nextStartColor)) {
                    color = faceColors.get(++nextStartColor);
                }

                writeVertex(buffer, vertex);
                buffer.setRgb(vertexPositions.get(writePosition),
                        vertexPositions.get(writePosition + 1),
                        vertexPositions.get(writePosition + 2));
                // Each vertex record carries the color of its run instead of the mesh-wide layer
                // used by VertexMesh.
                buffer.setAlpha(color);
            }

            if (bounds != null) {
                clampBounds(bounds);
            }
        }

        /**
         * Starting empty, setLayer(5) stores colors [5]. After two vertices (6 floats),
         * setLayer(7) adds 7 with start 6. Calling setLayer(9) next, with no vertex in between,
         * replaces 7 with 9 and keeps start 6.
         */
        @Override
        public void setLayer(int layer) {
            int size = positions.size();
            int end = faceColorStarts.isEmpty()
                    ? 0
                    : faceColorStarts.get(faceColorStarts.size() - 1);
            if (size != end || faceColors.isEmpty()) {
                faceColors.add(layer);

                if (size > 0) {
                    faceColorStarts.add(size);
                }
            } else {
                faceColors.set(faceColors.size() - 1, layer);

                if (size > 0) {
                    faceColorStarts.set(faceColorStarts.size() - 1, size);
                }
            }

        }
    }

    /**
     * Mesh with one float triple per run of vertices; addVertex starts or replaces a run, and
     * writeTo repeats the run's triple in each vertex record.
     */
    abstract static class VertexMesh extends Mesh {
        protected FloatList vertexPositions = new FloatList();
        /**
         * Float offsets into positions where the next triple in vertexPositions takes over; the
         * first triple covers vertices before the first break.
         */
        lib.collections.IntList positionBreaks = new lib.collections.IntList();

        VertexMesh(int type, int layer) {
            super(type, layer);
        }

        /**
         * Each record is the position scaled by 0.01, the run's triple, then layer; afterwards the
         * caller's bounds are widened to include this mesh.
         */
        @Override
        public void writeTo(PaintOps buffer, float[] bounds) {
            int nextStart = 0;
            int writePosition = 0;
            for (int vertex = 0; vertex < positions.size(); vertex += 3) {
                if (nextStart < positionBreaks.size() && vertex == positionBreaks.get(nextStart)) {
                    writePosition += 3;
                    ++nextStart;
                }

                writeVertex(buffer, vertex);
                buffer.setRgb(vertexPositions.get(writePosition),
                        vertexPositions.get(writePosition + 1),
                        vertexPositions.get(writePosition + 2));
                buffer.setAlpha(layer);
            }

            if (bounds != null) {
                clampBounds(bounds);
            }
        }

        /**
         * Does not add a position: a new triple is appended only if positions grew since the last
         * break, or if none exists yet. Otherwise the last triple is overwritten, so two calls
         * with no vertex in between keep only the second.
         */
        @Override
        public void addVertex(float u, float v, float w) {
            int size = positions.size();
            int end = positionBreaks.isEmpty()
                    ? 0
                    : positionBreaks.get(positionBreaks.size() - 1);
            if (size != end || vertexPositions.isEmpty()) {
                vertexPositions.add(u);
                vertexPositions.add(v);
                vertexPositions.add(w);

                if (size > 0) {
                    positionBreaks.add(size);
                }
            } else {
                vertexPositions.set(vertexPositions.size() - 3, u);
                vertexPositions.set(vertexPositions.size() - 2, v);
                vertexPositions.set(vertexPositions.size() - 1, w);

                if (size > 0) {
                    positionBreaks.set(positionBreaks.size() - 1, size);
                }
            }
        }

        @Override
        public void addPoint(float[] p) {
            addVertex(p[0], p[1], p[2]);
        }
    }

    /**
     * Base of all meshes. The second constructor argument is stored as roomId, while layer stays 0
     * until setLayer runs.
     */
    public abstract static class Mesh {
        private final int type;
        private final int roomId;
        protected final FloatList positions = new FloatList();
        /**
         * Layout is minX, maxX, minY, maxY, minZ, maxZ in unscaled units; the extreme starting
         * values let the first vertex set both ends of each axis.
         */
        protected final float[] bounds = {
            Float.MAX_VALUE, -Float.MAX_VALUE,
            Float.MAX_VALUE, -Float.MAX_VALUE,
            Float.MAX_VALUE, -Float.MAX_VALUE
        };
        protected int layer;
        /**
         * Outlines as x, y, z triples, each outline followed by a Float.MAX_VALUE marker.
         */
        public float[] vertexData;
        /**
         * Vertex index set by markVertexStart; -1 means no mark, and translate then throws.
         */
        protected int vertexMark = -1;
        protected int vboOffset, vboEnd;
        public boolean visible = true;
        final List<String> labels = new ArrayList<>();
        final lib.collections.IntList labelStarts = new lib.collections.IntList();
        /**
         * Set by onDirty and cleared by uploadToBuffer.
         */
        volatile boolean dirty;
        /**
         * Shared scratch for transforms and ray tests, so these methods must not run at the same
         * time on one mesh.
         */
        private final float[] tmpIn = new float[4];
        private final float[] tmpOut = new float[4];
        float centerX, centerY, centerZ;
        /**
         * The sentinel means the bounding sphere has not been computed; after the first non-empty
         * computation it is reused as is.
         */
        float maxRadiusSq = -Float.MAX_VALUE;

        protected Mesh(int type, int layer) {
            this.type = type;
            this.roomId = layer;
        }

        /**
         * Appends the vertex to positions and widens the bounds on each axis.
         */
        public void expandBounds(float[] vertex) {
            positions.add(vertex[0]);
            positions.add(vertex[1]);
            positions.add(vertex[2]);

            if (vertex[0] < bounds[0]) {
                bounds[0] = vertex[0];
            }

            if (vertex[0] > bounds[1]) {
                bounds[1] = vertex[0];
            }

            if (vertex[1] < bounds[2]) {
                bounds[2] = vertex[1];
            }

            if (vertex[1] > bounds[3]) {
                bounds[3] = vertex[1];
            }

            if (vertex[2] < bounds[4]) {
                bounds[4] = vertex[2];
            }

            if (vertex[2] > bounds[5]) {
                bounds[5] = vertex[2];
            }
        }

        /**
         * Positions are read up to the size captured before the loop, so the translated copies
         * appended by expandBounds are not revisited. Each vertex from the mark onward gets a
         * shifted copy added at the end.
         */
        public void translate(float dx, float dy, float dz) {
            if (vertexMark == -1) {
                throw new IllegalStateException();
            }

            int size = positions.size();
            float[] vertex = new float[3];
            for (int offset = vertexMark * 3; offset < size; offset += 3) {
                vertex[0] = positions.get(offset) + dx;
                vertex[1] = positions.get(offset + 1) + dy;
                vertex[2] = positions.get(offset + 2) + dz;

                expandBounds(vertex);
            }
        }

        public int getLayer() {
            return layer;
        }

        public int getType() {
            return type;
        }

        /**
         * Positions holds three floats per vertex; a 9-float triangle counts as 3.
         */
        int vertexCount() {
            return positions.size() / 3;
        }

        public int getRoomId() {
            return roomId;
        }

        /**
         * Walks triangles in storage order, 9 floats each, and returns the squared distance to the
         * hit point of the first one hit, not necessarily the nearest; Double.MAX_VALUE means no
         * hit.
         */
        double rayDistanceSq(float[] origin, float[] direction) {
            for (int n = 0; n < positions.size(); n += 9) {
                if (GeometryMath.intersectRayTriangle(origin, direction, positions, n, tmpOut, false) == 1) {
                    double dx = tmpOut[0] - origin[0];
                    double dy = tmpOut[1] - origin[1];
                    double dz = tmpOut[2] - origin[2];
                    return dx * dx + dy * dy + dz * dz;
                }
            }

            return Double.MAX_VALUE;
        }

        /**
         * On first use, computes a bounding sphere: the center of the axis-aligned box and the
         * largest squared distance from it to any vertex. With no vertices the center comes out at
         * 0 and maxRadiusSq stays at its sentinel, so the test is always false.
         */
        boolean isNearRay(float[] origin, float originalMx, float originalMy, float originalMz, float max) {
            if (maxRadiusSq == -Float.MAX_VALUE) {
                float xlo = Float.MAX_VALUE, xhi = -Float.MAX_VALUE;
                float ylo = Float.MAX_VALUE, yhi = -Float.MAX_VALUE;
                float zlo = Float.MAX_VALUE, zhi = -Float.MAX_VALUE;

                for (int v = 0; v < positions.size(); ) {
                    float x = positions.get(v++);
                    float y = positions.get(v++);
                    float z = positions.get(v++);

                    if (x < xlo) {
                        xlo = x;
                    }
                    if (x > xhi) {
                        xhi = x;
                    }
                    if (y < ylo) {
                        ylo = y;
                    }
                    if (y > yhi) {
                        yhi = y;
                    }
                    if (z < zlo) {
                        zlo = z;
                    }
                    if (z > zhi) {
                        zhi = z;
                    }
                }

                centerX = (xhi + xlo) / 2;
                centerY = (yhi + ylo) / 2;
                centerZ = (zhi + zlo) / 2;
                for (int v = 0; v < positions.size(); ) {
                    float dx = positions.get(v++) - centerX;
                    float dy = positions.get(v++) - centerY;
                    float dz = positions.get(v++) - centerZ;

                    float r = dx * dx + dy * dy + dz * dz;
                    if (r > maxRadiusSq) {
                        maxRadiusSq = r;
                    }
                }
            }

            // The cross product of (center - origin) with the given vector squared, divided by
            // max, is the squared distance from the center to the ray's line when max is that
            // vector's squared length; the mesh is near when this is under the squared radius.
            double dx = centerX - origin[0];
            double dy = centerY - origin[1];
            double dz = centerZ - origin[2];
            double px = dy * originalMz - dz * originalMy;
            double py = dz * originalMx - dx * originalMz;
            double pz = dx * originalMy - dy * originalMx;
            return (px * px + py * py + pz * pz) / (double) max < maxRadiusSq;

        }

        protected abstract boolean isSelectable();

        /**
         * Later vertices, from this index onward, are the ones translate copies.
         */
        public void markVertexStart() {
            vertexMark = positions.size() / 3;
        }

        /**
         * Returns the hit point of the first triangle in storage order as a homogeneous (x, y, z,
         * 1) array, or null when none is hit.
         */
        public float[] intersectRay(float[] origin, float[] direction) {
            for (int n = 0; n < positions.size(); n += 9) {
                if (GeometryMath.intersectRayTriangle(origin, direction, positions, n, tmpOut, true) == 1) {
                    return new float[]{ tmpOut[0], tmpOut[1], tmpOut[2], 1 };
                }
            }

            return null;
        }

        /**
         * Writes x, y and z of one vertex, each scaled by 0.01, through three setStrokeWidth
         * calls; offset is a float offset into positions.
         */
        protected void writeVertex(PaintOps buffer, int offset) {
            buffer.setStrokeWidth(0.01f * positions.get(offset));
            buffer.setStrokeWidth(0.01f * positions.get(offset + 1));
            buffer.setStrokeWidth(0.01f * positions.get(offset + 2));
        }

        public abstract void writeTo(PaintOps buffer, float[] bounds);

        /**
         * Widens the caller's bounds array, in the same six-slot layout, by this mesh's bounds
         * scaled by 0.01; a local minX of -250 lowers a caller minX of 0 to -2.5.
         */
        protected void clampBounds(float[] bounds) {
            if (0.01f * this.bounds[0] < bounds[0]) {
                bounds[0] = 0.01f * this.bounds[0];
            }

            if (0.01f * this.bounds[1] > bounds[1]) {
                bounds[1] = 0.01f * this.bounds[1];
            }

            if (0.01f * this.bounds[2] < bounds[2]) {
                bounds[2] = 0.01f * this.bounds[2];
            }

            if (0.01f * this.bounds[3] > bounds[3]) {
                bounds[3] = 0.01f * this.bounds[3];
            }

            if (0.01f * this.bounds[4] < bounds[4]) {
                bounds[4] = 0.01f * this.bounds[4];
            }

            if (0.01f * this.bounds[5] > bounds[5]) {
                bounds[5] = 0.01f * this.bounds[5];
            }
        }

        protected void setLayer(int layer) {
            this.layer = layer;
        }

        /**
         * Each label is paired with the positions size at the time it was added, marking where its
         * vertices start.
         */
        public void addLabel(String label) {
            // Replace the last label if no vertices were added since it.
            if (!labels.isEmpty() && labelStarts.get(labelStarts.size() - 1) == positions.size()) {
                labels.set(labels.size() - 1, label);
            } else {
                labels.add(label);
                labelStarts.add(positions.size());
            }
        }

        public abstract void addVertex(float u, float v, float w);

        public abstract void addPoint(float[] point);

        /**
         * Appends one outline: each point is converted to doubles, given the supplied z and w = 1,
         * multiplied by transform, and stored as x, y, z. A null shape leaves vertexData
         * unchanged.
         */
        void addPolygons(de.lighti.clipper.Path shape, float[] transform, float z) {
            if (shape == null) {
                return;
            }

            double[] point = new double[2];

            int size = vertexData == null ? 0 : vertexData.length;
            // Existing floats, three per point and one marker; 7 existing floats and 4 points give
            // 20.
            float[] newVertices = new float[size + shape.size() * 3 + 1];

            if (vertexData != null) {
                System.arraycopy(vertexData, 0, newVertices, 0, vertexData.length);
                size = vertexData.length;
            }

            int n = 0;
            for (de.lighti.clipper.Point.LongPoint node : shape) {
                PolygonUtils.toDoubles(node, point);

                tmpIn[0] = (float) point[0];
                tmpIn[1] = (float) point[1];
                tmpIn[2] = z;
                tmpIn[3] = 1f;

                Matrix.multiplyMV(tmpOut, 0, transform, 0, tmpIn, 0);

                newVertices[size + n++] = tmpOut[0];
                newVertices[size + n++] = tmpOut[1];
                newVertices[size + n++] = tmpOut[2];
            }

            // Float.MAX_VALUE marks the end of an outline.
            newVertices[size + n] = Float.MAX_VALUE;
            vertexData = newVertices;
        }

        /**
         * Same as addPolygons, but appends one marked outline for each polygon in the tree.
         */
        void addShape(de.lighti.clipper.PolyTree region, float[] transform, float z) {
            if (region == null) {
                return;
            }

            double[] point = new double[2];

            int size = vertexData == null ? 0 : vertexData.length;
            FloatList newVertices = new FloatList(size + 16);

            if (vertexData != null) {
                for (int n = 0; n < vertexData.length; ++n) {
                    newVertices.add(vertexData[n]);
                }
            }

            // getAllPolys returns every node in the tree, so inner contours get their own marked
            // outlines as well.
            for (de.lighti.clipper.PolyNode loop : region.getAllPolys()) {
                for (de.lighti.clipper.Point.LongPoint node : loop.getContour()) {
                    PolygonUtils.toDoubles(node, point);

                    tmpIn[0] = (float) point[0];
                    tmpIn[1] = (float) point[1];
                    tmpIn[2] = z;
                    tmpIn[3] = 1f;

                    Matrix.multiplyMV(tmpOut, 0, transform, 0, tmpIn, 0);

                    newVertices.add(tmpOut[0]);
                    newVertices.add(tmpOut[1]);
                    newVertices.add(tmpOut[2]);
                }

                newVertices.add(Float.MAX_VALUE);
            }

            vertexData = newVertices.toArray();
        }

        /**
         * The caller's array is transformed in place and, when vertexData is null, kept as
         * vertexData itself, so the caller must not reuse it.
         */
        void appendVertices(float[] newVertices, float[] transform) {
            for (int n = 0; n < newVertices.length; ) {
                tmpIn[0] = newVertices[n];
                // A marker takes one slot and is copied through unchanged; any other slot starts
                // an x, y, z triple.
                if (tmpIn[0] == Float.MAX_VALUE) {
                    n++;
                    continue;
                }

                tmpIn[1] = newVertices[n + 1];
                tmpIn[2] = newVertices[n + 2];
                tmpIn[3] = 1f;

                Matrix.multiplyMV(tmpOut, 0, transform, 0, tmpIn, 0);

                newVertices[n++] = tmpOut[0];
                newVertices[n++] = tmpOut[1];
                newVertices[n++] = tmpOut[2];
            }

            if (vertexData != null) {
                float[] buffer = new float[vertexData.length + newVertices.length];
                System.arraycopy(vertexData, 0, buffer, 0, vertexData.length);
                System.arraycopy(newVertices, 0, buffer, vertexData.length, newVertices.length);
                vertexData = buffer;
            } else {
                vertexData = newVertices;
            }
        }

        /**
         * Default does nothing; selectable subclasses store the color on their model object, apply
         * it with setLayer and set dirty.
         */
        public void onDirty(int layer) {
        }

        /**
         * Returns at once unless onDirty set dirty since the last upload. The check, the rewrite
         * and the reset all happen under the same lock that onDirty takes in most subclasses. The
         * rewrite uses vboOffset, so build must have placed the mesh first.
         */
        void uploadToBuffer(int bufferId) {
            synchronized (this) {
                if (!dirty) {
                    return;
                }

                glBindBuffer(GL_ARRAY_BUFFER, bufferId);
                PaintOps buffer = allocateBuffer(vertexCount() * 20 / 4);
                writeTo(buffer, null);
                buffer.setMode(0);
                buffer.setStyle(vboOffset);
                glBindBuffer(GL_ARRAY_BUFFER, 0);

                dirty = false;
            }
        }
    }
}
