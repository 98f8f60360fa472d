/*
 * Collects 3D line segments in a shared float list and draws each one as two crossed quads of
 * triangles, using an OpenGL ES 2.0 program with a fixed green fragment colour. addLine and clear
 * change the list under its own lock and set the dirty flag to false. draw takes the same lock and
 * rebuilds the geometry through a PaintOps builder only while that flag is false, then sets it to
 * true. initGl must run before draw, because draw uses the program, uniform, attribute and buffer
 * handles that initGl creates.
 */
package app.render.mesh;

import android.opengl.GLES20;
import android.opengl.Matrix;
import app.render.AppServices;
import app.render.AppServices.PaintOps;
import floats.FloatList;

public class LineRenderer {
    /**
     * Six floats per segment: start x, y, z, then end x, y, z. The list object is also the lock
     * that guards it and the dirty flag.
     */
    private final FloatList vertices;
    /**
     * False after addLine, clear and initGl. While it is false, draw regenerates the triangle
     * geometry and then sets it to true, so later frames reuse the built data until the list
     * changes.
     */
    private boolean dirty;

    private int program;
    private int bufferId;
    private int attribPosition;
    private int uniformMvp;
    /**
     * Largest segment count that draw has recorded since initGl; it only grows, through the
     * comparison in draw.
     */
    private int vertexCount;
    /**
     * Per-segment basis written by GeometryMath.setBasisFromSegment; emitPoint reads it, so it
     * must be set for the current segment first.
     */
    private final float[] matrix;
    /**
     * Homogeneous point with w fixed at 1, so multiplyMV applies the translation part of the
     * matrix as well as its rotation.
     */
    private final float[] point;
    private final float[] result;

    public LineRenderer() {
        matrix = new float[16];
        point = new float[]{0,0,0, 1};
        result = new float[4];
        vertices = new FloatList();
    }

    public void addLine(float x1, float y1, float z1, float x2, float y2, float z2) {
        synchronized (vertices) {
            vertices.add(x1); vertices.add(y1); vertices.add(z1);
            vertices.add(x2); vertices.add(y2); vertices.add(z2);
            dirty = false;
        }
    }

    /**
     * Maps a point given in the segment's local frame through the current matrix into result; it
     * overwrites the shared point and result arrays on each call.
     */
    void emitPoint(PaintOps b, float x, float y, float z) {
        point[0] = x; point[1] = y; point[2] = z;
        Matrix.multiplyMV(result, 0, matrix, 0, point, 0);
        // Transformed by the segment basis, then scaled by 0.01
        b.setStrokeWidth(result[0] * 0.01f);
        b.setStrokeWidth(result[1] * 0.01f);
        b.setStrokeWidth(result[2] * 0.01f);
    }

    public void clear() {
        synchronized (vertices) {
            vertices.clear();
            dirty = false;
        }
    }

    /**
     * Requires initGl first. vertexesToDraw is really a segment count: 2 segments give 12 floats,
     * so 2 segments, a builder sized 2*3*4*3 = 72 floats and 24 vertices drawn.
     */
    void draw(float[] cameraMatrix, GlContext w) {
        GLES20.glUseProgram(program);
        w.checkGlError("l.d#1");

        GLES20.glUniformMatrix4fv(uniformMvp, 1, false, cameraMatrix, 0);
        w.checkGlError("l.d#2");
        int vertexesToDraw;
        synchronized (vertices) {
            // An empty list returns after the program and uniform are set but before any buffer or
            // attribute state is touched.
            if (vertices.isEmpty()) { return; }
            vertexesToDraw = vertices.size() / 6;
            if (!dirty) {
                PaintOps b = AppServices.painterFactory.create(vertexesToDraw * 3 * 4 * 3);
                // Each segment becomes two crossed quads (four triangles).
                for (int i = 0; i < vertices.size(); ) {
                    // The six get calls each advance i, so one iteration consumes exactly one
                    // segment; r is then used as the local length along x.
                    float r = GeometryMath.setBasisFromSegment(vertices.get(i++), vertices.get(i++), vertices.get(i++), vertices.get(i++), vertices.get(i++), vertices.get(i++), matrix);
                    // The first quad lies in the local y = 0 plane and runs from x = -3 to r + 3,
                    // so it overshoots each end of the segment by 3; its width spans z from -3 to
                    // 3.
                    emitPoint(b, -3, 0, 3);
                    float end = r + 3;
                    emitPoint(b, end, 0, 3);
                    emitPoint(b, -3, 0, -3);

                    emitPoint(b, -3, 0, -3);
                    emitPoint(b, end, 0, 3);
                    emitPoint(b, end, 0, -3);

                    // The second quad lies in the z = 0 plane with y from -3 to 3, crossing the
                    // first quad along the segment axis.
                    emitPoint(b, -3, 3, 0);
                    emitPoint(b, end, 3, 0);
                    emitPoint(b, -3, -3, 0);

                    emitPoint(b, -3, -3, 0);
                    emitPoint(b, end, 3, 0);
                    emitPoint(b, end, -3, 0);
                }
                b.setMode(0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
                // Geometry with more segments than any earlier upload takes the restore() branch
                // and raises vertexCount; smaller or equal counts take setStyle(0).
                if (vertexesToDraw > vertexCount) { b.restore(); vertexCount = vertexesToDraw; } else { b.setStyle(0); }
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                b.setColor(0);
                dirty = true;
                w.checkGlErrorAt("l.d#3upload", bufferId);
            }
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        w.checkGlError("l.d#3");

        GLES20.glEnableVertexAttribArray(attribPosition);
        w.checkGlErrorAt("l.d#4", attribPosition);

        GLES20.glVertexAttribPointer(attribPosition, 3, GLES20.GL_FLOAT, false, 0, 0);
        w.checkGlError("l.d#5");

        // Twelve vertices per segment: four triangles of three vertices each.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexesToDraw * 3 * 4);
        w.checkGlErrorAt("l.d#6", vertexesToDraw);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glDisableVertexAttribArray(attribPosition);
    }

    /**
     * Compiles the line program, looks up the uMVPMatrix and vPosition locations, and creates one
     * array buffer. Resetting vertexCount and dirty makes the next draw rebuild from scratch.
     */
    void initGl(GlContext w) {
        final String vertexShader = "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";
        final String fragmentShader = "precision mediump float;" +
            "void main() {" +
            "  gl_FragColor = vec4(0.0, 1.0, 0.0, 1.0);" +
            "}";

        program = ShaderLoader.compileProgram(w, vertexShader, fragmentShader, "lines");
        GLES20.glUseProgram(program);

        uniformMvp = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        attribPosition = GLES20.glGetAttribLocation(program, "vPosition");

        final int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        bufferId = buffers[0];
        vertexCount = 0;
        dirty = false;
    }
}
