/*
 * Builds a lofted triangle mesh between stacked 2D outlines and passes it to the inherited shape
 * renderer. Each Contour is filled through the BoundedPath drawing calls, which append Vertex
 * nodes to a linked list at the contour's fixed height. drawMesh stitches each adjacent pair of
 * contours into Face triangles, averages face normals per vertex and writes each triangle into the
 * inherited per-slot arrays. Extents are cached in width, height and depth and recomputed lazily
 * after a vertex append sets them to -1. Only neighbouring entries in the contour list are joined,
 * so the order of addContour calls fixes the stacking.
 */
package app.render.mesh;

import app.core.BoundedPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourMesh extends ShadingRenderer.Shape {
    /**
     * Contours in the order added; drawMesh stitches contour i only to contour i + 1, and that
     * list index becomes each face's contourIndex.
     */
    private final List<Contour> contours = new ArrayList<>();
    /**
     * Cached extents; -1 marks them stale so computeBounds rebuilds them, and any value >= 0
     * counts as current.
     */
    private double depth;
    private double height;
    private double width;
    private boolean capEnds;
    private boolean flipNormals;

    ContourMesh(FloorplanMesh.Mesh fillMesh, FloorplanMesh.Mesh outlineMesh, GeometryMath geometryMath) {
        super(fillMesh, outlineMesh, 1, geometryMath);
        resetExtents();
    }

    /**
     * Planar squared distance over posX and posZ, ignoring posY; returns -1 when either vertex is
     * missing, so the stitching loop can tell an exhausted side from a real distance.
     */
    private static double squaredDistance(Vertex vertex1, Vertex vertex2) {
        return (vertex1 == null || vertex2 == null) ? -1.0 : vertex1.distanceSquared(vertex2);
    }

    /**
     * Called on construction and by Contour.append, so every new vertex forces computeBounds to
     * rescan.
     */
    private void resetExtents() {
        this.depth = -1.0;
        this.height = -1.0;
        this.width = -1.0;
    }

    @Override // app.render.mesh.ShadingRenderer.Shape
    public double getDepth() {
        // Returns the X extent, which computeBounds stores in width.
        computeBounds();
        return this.width;
    }

    @Override // app.render.mesh.ShadingRenderer.Shape
    public double getHeight() {
        // Returns the spread of the vertices' posZ values, which computeBounds stores in depth.
        computeBounds();
        return this.depth;
    }

    @Override // app.render.mesh.ShadingRenderer.Shape
    public double getWidth() {
        // Returns the spread of contour z values, stored in height; it is 0 when fewer than two
        // contours exist.
        computeBounds();
        return this.height;
    }

    private void computeBounds() {
        // Only width is tested as the staleness flag; resetExtents sets all three together.
        if (this.width >= 0.0d) {
            return;
        }
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        // Contour z feeds the vertical range, while vertex posX and posZ feed the two planar
        // ranges; append stores the path's y in posZ.
        for (Contour contour : this.contours) {
            if (contour.z < minZ) {
                minZ = contour.z;
            }
            if (contour.z > maxZ) {
                maxZ = contour.z;
            }
            Vertex vertex = contour.head;
            // Walks forward until the list ends (open contour) or comes back to head (after
            // linkEnds), so both shapes terminate; an empty contour has a null head and would fail
            // here.
            do {
                if (vertex.posX < minX) {
                    minX = vertex.posX;
                }
                if (vertex.posX > maxX) {
                    maxX = vertex.posX;
                }
                if (vertex.posZ < minY) {
                    minY = vertex.posZ;
                }
                if (vertex.posZ > maxY) {
                    maxY = vertex.posZ;
                }
                vertex = vertex.next;
            } while (vertex != null && vertex != contour.head);
        }
        this.width = maxX - minX;
        // With a single contour the vertical extent is forced to 0, which makes drawMesh skip
        // drawing.
        this.height = this.contours.size() > 1 ? maxZ - minZ : 0.0d;
        this.depth = maxY - minY;
    }

    @Override // app.render.mesh.ShadingRenderer.Shape
    public void reset() {
        super.reset();
        this.contours.clear();
        // Sets zeros rather than -1, so the extents stay 0 and drawMesh draws nothing until a new
        // vertex is appended and resets them to -1.
        this.width = 0.0d;
        this.depth = 0.0d;
        this.height = 0.0d;
        this.flipNormals = false;
        this.capEnds = false;
        this.interleaved = false;
    }

    /**
     * All faces for every contour pair are built before any normal is computed, because
     * computeNormals reads every face attached to a vertex.
     */
    public void drawMesh(MatrixStack transformStack) {
      computeBounds();
   float[] matrix = transformStack.currentMatrix();
   boolean hasFlip = transformStack.isFlipped();
   float maxX = (float)this.width/2f;
   float maxZ = (float)this.depth/2f;
      float maxY = (float)this.height/2f;
      // Draws only when all three half extents are positive; a flat outline, e.g. width 4 and
      // depth 0, or a single contour produces nothing.
      if(!(maxX <= 0.0F) && !(maxY <= 0.0F) && !(maxZ <= 0.0F)) {
    	        List<Face> facet = new ArrayList<>();

    	        int contourIndex;
    	        Vertex vertex;
    	        for(contourIndex = 0; contourIndex < this.contours.size() - 1; ++contourIndex) {
    	           Vertex vertex1;
    	           GeometryMath geometryMath;
    	           float[] faceMatrix;
    	           // Interleaved mode walks both contours in lockstep from their heads, pairing
    	           // vertices by list position rather than by distance.
    	           if(this.interleaved) {
    	              Vertex vertex2 = ((Contour)this.contours.get(contourIndex)).head;
    	              Vertex vertex3 = ((Contour)this.contours.get(contourIndex + 1)).head;
    	              // A contour with one vertex has no next, and the loop then fans triangles
    	              // from that point to successive vertices of the other contour.
    	              boolean noNextA = vertex2.next == null;
    	              boolean noNextB = vertex3.next == null;
    	              vertex = vertex2;
    	              vertex1 = vertex3;

    	              while(true) {
    	                 Vertex vertexA = vertex.next;
    	                 Vertex vertexB = vertex1.next;
    	                 if(noNextA) {
    	                    if(vertexB == null) {
    	                       break;
    	                    }
    	                    geometryMath = this.geometry;
    	                    faceMatrix = matrix;
    	                    facet.add(new Face(vertex, vertex1, vertexB, faceMatrix, contourIndex, false, geometryMath));
    	                    // Stops once the walk wraps back to the other contour's head, which
    	                    // happens only on a linked ring.
    	                    if(vertexB == vertex3) {
    	                       break;
    	                    }
    	                 } else if(noNextB) {
    	                    if(vertexA == null) {
    	                       break;
    	                    }
    	                    geometryMath = this.geometry;
    	                    faceMatrix = matrix;
    	                    facet.add(new Face(vertex, vertex1, vertexA, faceMatrix, contourIndex, true, geometryMath));
    	                    if(vertexA == vertex2) {
    	                       break;
    	                    }

    	                    vertex = vertexA;
    	                    vertexB = vertex1;
    	                 } else {
    	                    // Two triangles per step cover the quad vertex, vertexA, vertexB,
    	                    // vertex1; the swapped flag decides whether a vertex's layer or group
    	                    // becomes the face's smoothing group.
    	                    facet.add(new Face(vertex, vertex1, vertexA, matrix, contourIndex, true, this.geometry));
    	                    facet.add(new Face(vertexA, vertex1, vertexB, matrix, contourIndex, false, this.geometry));
    	                    // Stops when contour A wraps to its head or either side reaches its
    	                    // last open vertex, so with open lists of unequal length the longer
    	                    // tail is left unstitched.
    	                    if(vertexA == vertex2 || vertexA.next == null || vertexB.next == null) {
    	                       break;
    	                    }

    	                    vertex = vertexA;
    	                 }

    	                 vertex1 = vertexB;
    	              }
    	           } else {
    	              // Distance mode clears visited flags on both contours first; Face marks its
    	              // third vertex visited, and nextUnvisited returning null is what ends each
    	              // side of the walk.
    	              Vertex head = ((Contour)this.contours.get(contourIndex)).clearVisited().head;
    	              // Contour B starts at the vertex nearest, by posX and posZ, to contour A's
    	              // head.
    	              vertex1 = ((Contour)this.contours.get(contourIndex + 1)).clearVisited().findNearest(head.posX, head.posZ);
    	              // Each flag compares a vertex's index with a neighbour's, where a missing or
    	              // visited neighbour counts as -1; in the two patterns tested below, both
    	              // start points step one vertex in opposite directions.
    	              boolean flag = head.index < head.prevIndex();
    	              boolean flag1 = head.index < head.nextIndex();
    	              boolean flag2 = vertex1.index < vertex1.prevIndex();
    	              boolean flag3 = vertex1.index < vertex1.nextIndex();
    	              vertex = head;
    	              if(flag && flag3 && !flag1 && !flag2) {
    	                 vertex = head.prevUnvisited();
    	                 vertex1 = vertex1.nextUnvisited();
    	              }

    	              if(flag1 && flag2 && !flag && !flag3) {
    	                 vertex = head.nextUnvisited();
    	                 vertex1 = vertex1.prevUnvisited();
    	              }

    	              while(true) {
    	                 // Each pass emits one triangle that advances exactly one side; the loop
    	                 // ends when neither side has an unvisited next vertex.
    	                 Vertex vertexNextA = vertex.nextUnvisited();
    	                 Vertex vertexNextB = vertex1.nextUnvisited();
    	                 if(vertexNextA == null && vertexNextB == null) {
    	                    break;
    	                 }

    	                 // distAB is the length of the new edge if B advances, distBA the length
    	                 // if A advances; -1 flags a missing side.
    	                 double distAB = squaredDistance(vertex, vertexNextB);
    	                 double distBA = squaredDistance(vertex1, vertexNextA);
    	                 // A advances when it has a next vertex and its edge is shorter or B has
    	                 // none; e.g. distAB = 4 and distBA = 1 give the face (vertex, vertex1,
    	                 // nextA). Otherwise B advances, including on ties.
    	                 if(!(distBA < 0.0) && (!(distAB <= distBA) || !(distAB >= 0.0))) {
    	                    if(!(distAB < 0.0) && (!(distBA < distAB) || !(distBA >= 0.0))) {
    	                       continue;
    	                    }

    	                    facet.add(new Face(vertex, vertex1, vertexNextA, matrix, contourIndex, true, this.geometry));
    	                    vertex = vertexNextA;
    	                    continue;
    	                 }

    	                 geometryMath = this.geometry;
    	                 faceMatrix = matrix;
    	                 facet.add(new Face(vertex, vertex1, vertexNextB, faceMatrix, contourIndex, false, geometryMath));
    	                 vertex1 = vertexNextB;
    	              }
    	           }
    	        }

    	        // Emits the first entry of the current slot's index row once, before any triangle
    	        // is written.
    	        this.emitIndex(this.indices[this.index][0]);
    	        // Flipping negates every smoothed normal; the vertex order of the faces is left
    	        // unchanged.
    	        float normalSign = this.flipNormals?-1.0F:1.0F;

    	        for (Face facet1 : facet) {
    	            // Normals are smoothed only here, after every face exists, so each vertex's
    	            // face list is complete.
    	            facet1.computeNormals();

        	         for(contourIndex = 0; contourIndex < 3; ++contourIndex) {
        	             // The current slot of the inherited arrays is overwritten for every face,
        	             // so each triangle must be emitted before the next one replaces it.
        	             this.xs[this.index][contourIndex] = (float)facet1.vertices[contourIndex].posX;
        	             this.ys[this.index][contourIndex] = (float)facet1.vertices[contourIndex].posY;
        	             this.zs[this.index][contourIndex] = (float)facet1.vertices[contourIndex].posZ;
        	             this.normalXs[this.index][contourIndex] = facet1.normalX[contourIndex] * normalSign;
        	             this.normalYs[this.index][contourIndex] = facet1.normalY[contourIndex] * normalSign;
        	             this.normalZs[this.index][contourIndex] = facet1.normalZ[contourIndex] * normalSign;
        	          }

        	          // Each face is sent separately, with the transform stack's flip state and
        	          // the capEnds setting.
        	          this.emitSmoothStrip(matrix, hasFlip, hasFlip, this.capEnds);
    	        }

    	     }
    }

    /**
     * The third argument becomes the contour's group id and the fourth its layer id; each appended
     * vertex copies them, and they later choose the faces' smoothing groups.
     */
    public Contour addContour(double z, int skipIndexTest, int insetColor) {
        Contour contour = new Contour(this, z, skipIndexTest, insetColor);
        this.contours.add(contour);
        return contour;
    }

    public void setFlipNormals(boolean z) {
        this.flipNormals = z;
    }

    /**
     * Selects lockstep pairing in drawMesh instead of nearest-distance pairing; reset clears it.
     */
    private boolean interleaved;
    public void setInterleaved(boolean interleaved) {
        this.interleaved = interleaved;
    }
    public void setCapEnds(boolean z) {
        this.capEnds = z;
    }

    /**
     * A path at fixed height z whose BoundedPath drawing calls become a linked list of Vertex
     * nodes from head to tail; group and layer ids can be bumped mid-path so that later vertices
     * fall into new smoothing groups.
     */
    public static class Contour extends BoundedPath {
        private final ContourMesh owner;
        private final double z;
        private Vertex head;
        private int layerId;
        private int groupId;
        private Vertex tail;

        Contour(ContourMesh contourMesh, double z, int groupId, int layerId) {
            this.owner = contourMesh;
            this.z = z;
            this.groupId = groupId;
            this.layerId = layerId;
        }

        /**
         * Scans once around the list; strict < keeps the first vertex on ties. It compares against
         * posZ because append stores the path's y there.
         */
        private Vertex findNearest(double targetX, double targetY) {
            double bestDist = Double.MAX_VALUE;
            Vertex best = null;
            Vertex cur = this.head;
            do {
                double dx = cur.posX - targetX;
                double dy = cur.posZ - targetY;
                double d = (dx * dx) + (dy * dy);
                if (d < bestDist) {
                    best = cur;
                    bestDist = d;
                }
                cur = cur.next;
            } while (cur != null && cur != this.head);
            return best;
        }

        /**
         * Returns this so drawMesh can chain it with head or findNearest.
         */
        private Contour clearVisited() {
            Vertex cur = this.head;
            do {
                cur.visited = false;
                cur = cur.next;
            } while (cur != null && cur != this.head);
            return this;
        }

        @Override // app.core.BoundedPath
        protected double lastX() {
            // Needs at least one appended vertex, since tail is null before that.
            return this.tail.posX;
        }

        @Override // app.core.BoundedPath
        protected double lastY() {
            return this.tail.posZ;
        }

        @Override // app.core.BoundedPath
        protected void append(double x, double y) {
            // The path's y goes to posZ and the contour's z to posY, so contours stack along Y;
            // the new vertex's prev is the old tail.
            Vertex vertex = new Vertex(x, this.z, y, this.groupId, this.layerId, this.tail);
            if (this.head == null) {
                this.head = vertex;
                this.tail = vertex;
            } else {
                this.tail.next = vertex;
                this.tail = vertex;
            }
            // Any appended vertex invalidates the owner's cached extents.
            this.owner.resetExtents();
        }

        /**
         * Affects only vertices appended after the call, since each Vertex copies the ids when it
         * is created.
         */
        public void incrementLayer() {
            this.layerId++;
        }

        public void incrementGroup() {
            this.groupId++;
        }

        /**
         * Closes the list into a ring so traversals stop on returning to head; needs at least one
         * vertex.
         */
        public void linkEnds() {
            this.head.prev = this.tail;
            this.tail.next = this.head;
        }

        public void addRoundedRect(double x, double y, double w, double h, double r0, double r1, double r2, double r3, double tolerance) {
            addRoundedBox(x, y, w, h, r0, r1, r2, r3, tolerance, tolerance, tolerance, tolerance);
        }

        /**
         * Outline of the rectangle from the corner (x, y), with the corners (x, y), (x + w, y),
         * (x + w, y + h) and (x, y + h) rounded by quarter circles of the radii r0 to r3, each
         * flattened within its own tolerance t0 to t3.
         */
        public void addRoundedBox(double x, double y, double w, double h, double r0, double r1, double r2, double r3, double t0, double t1, double t2, double t3) {
            // Each corner curve starts and ends on the two edges at distance r from the corner,
            // with control points r * k from the corner along those edges; a zero radius skips the
            // curve and the lines meet at the corner.
            double k = 1 - SCALE;
            lineTo(x, y + r0, null);
            if (r0 > 0) curveTo(x, y + r0 * k, x + r0 * k, y, x + r0, y, t0, null);
            lineTo(x + w - r1, y, null);
            if (r1 > 0) curveTo(x + w - r1 * k, y, x + w, y + r1 * k, x + w, y + r1, t1, null);
            lineTo(x + w, y + h - r2, null);
            if (r2 > 0) curveTo(x + w, y + h - r2 * k, x + w - r2 * k, y + h, x + w - r2, y + h, t2, null);
            lineTo(x + r3, y + h, null);
            if (r3 > 0) curveTo(x + r3 * k, y + h, x, y + h - r3 * k, x, y + h - r3, t3, null);
        }
    }

    /**
     * A node of one contour: position, the contour's group and layer ids at creation, links, the
     * faces that use it for normal smoothing, and a visited flag set when a Face uses it as third
     * vertex.
     */
    private static final class Vertex {
        private final double posX;
        private final double posY;
        private final double posZ;
        private final List<Face> faces = new ArrayList<>();
        private final int group;
        private final int layer;
        private int index;
        private Vertex next;
        private Vertex prev;
        private boolean visited;

        private Vertex(double x, double y, double z, int group, int layer, Vertex prev) {
            this.posX = x;
            this.posY = y;
            this.posZ = z;
            this.group = group;
            this.layer = layer;
            this.prev = prev;
        }

        private double distanceSquared(Vertex vertex) {
            double dx = this.posX - vertex.posX;
            double dy = this.posZ - vertex.posZ;
            return (dx * dx) + (dy * dy);
        }

        /**
         * Returns null when there is no next vertex or it was already used, which is how the
         * distance walk detects the end of a side.
         */
        private Vertex nextUnvisited() {
            Vertex vertex = this.next;
            if (vertex == null || vertex.visited) {
                return null;
            }
            return vertex;
        }

        /**
         * Gives -1 when the neighbour is missing or visited, so it compares below any non-negative
         * index.
         */
        private double nextIndex() {
            Vertex vertex = this.next;
            return (vertex == null || vertex.visited) ? -1.0d : vertex.index;
        }

        private Vertex prevUnvisited() {
            Vertex vertex = this.prev;
            if (vertex == null || vertex.visited) {
                return null;
            }
            return vertex;
        }

        private double prevIndex() {
            Vertex vertex = this.prev;
            return (vertex == null || vertex.visited) ? -1.0d : vertex.index;
        }
    }

    /**
     * One triangle with its transformed face normal and per-corner smoothed normals.
     */
    private static class Face {
        /**
         * Scratch sums shared by all faces and cleared at the start of each computeNormals call,
         * so calls must not overlap.
         */
        private static final float[] sumX = new float[3];
        private static final float[] sumY = new float[3];
        private static final float[] sumZ = new float[3];
        private final float[] faceNormal = new float[3];
        private final float[] normalX = new float[3];
        private final float[] normalY = new float[3];
        private final float[] normalZ = new float[3];
        private final Vertex[] vertices = new Vertex[3];
        private final int contourIndex;
        private final int smoothGroup;

        private Face(Vertex a, Vertex b, Vertex c, float[] mat, int contourIdx, boolean swapped, GeometryMath geometry) {
            this.vertices[0] = a;
            this.vertices[1] = b;
            this.vertices[2] = c;
            this.contourIndex = contourIdx;

            // The face normal comes from GeometryMath using the current matrix and is copied so
            // the face owns it.
            float[] n = geometry.computeNormal(
                (float)a.posX, (float)a.posY, (float)a.posZ,
                (float)b.posX, (float)b.posY, (float)b.posZ,
                (float)c.posX, (float)c.posY, (float)c.posZ, mat);
            System.arraycopy(n, 0, this.faceNormal, 0, this.faceNormal.length);

            // Only the third vertex is marked visited; the first two are the walk's current
            // positions and stay available.
            c.visited = true;
            for (Vertex v : this.vertices) {
                v.faces.add(this);
            }

            // Faces built with swapped true take their smoothing group from a's layer, others from
            // b's group.
            this.smoothGroup = swapped ? a.layer : b.group;
        }

        private void computeNormals() {
            Arrays.fill(this.normalX, 0.0f);
            Arrays.fill(this.normalY, 0.0f);
            Arrays.fill(this.normalZ, 0.0f);
            Arrays.fill(sumX, 0.0f);
            Arrays.fill(sumY, 0.0f);
            Arrays.fill(sumZ, 0.0f);
            // For each corner, faces in the same smoothing group are averaged, those from the same
            // contour pair and those from other pairs separately, then the two averages are mixed
            // half and half. The face itself is in its vertex's list, so same is at least 1.
            for (int j = 0; j < this.vertices.length; j++) {
                int same = 0;
                int different = 0;
                for (Face other : this.vertices[j].faces) {
                    if (other.smoothGroup == this.smoothGroup) {
                        if (other.contourIndex == this.contourIndex) {
                            same++;
                            this.normalX[j] += other.faceNormal[0];
                            this.normalY[j] += other.faceNormal[1];
                            this.normalZ[j] += other.faceNormal[2];
                        } else {
                            different++;
                            sumX[j] += other.faceNormal[0];
                            sumY[j] += other.faceNormal[1];
                            sumZ[j] += other.faceNormal[2];
                        }
                    }
                }
                this.normalX[j] /= same;
                this.normalY[j] /= same;
                this.normalZ[j] /= same;
                // E.g. a same-pair average of (0, 1, 0) and an other-pair average of (1, 0, 0)
                // give (0.5, 0.5, 0), normalized to about (0.707, 0.707, 0).
                if (different > 0) {
                    this.normalX[j] = (this.normalX[j] / 2.0f) + ((sumX[j] / different) / 2.0f);
                    this.normalY[j] = (this.normalY[j] / 2.0f) + ((sumY[j] / different) / 2.0f);
                    this.normalZ[j] = (this.normalZ[j] / 2.0f) + ((sumZ[j] / different) / 2.0f);
                }
                double len = Math.sqrt((this.normalX[j] * this.normalX[j]) + (this.normalY[j] * this.normalY[j]) + (this.normalZ[j] * this.normalZ[j]));
                if (len != 1.0d) {
                    this.normalX[j] = (float)(this.normalX[j] / len);
                    this.normalY[j] = (float)(this.normalY[j] / len);
                    this.normalZ[j] = (float)(this.normalZ[j] / len);
                }
            }
        }
    }
}
