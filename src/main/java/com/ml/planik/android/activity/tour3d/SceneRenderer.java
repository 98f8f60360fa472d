/*
 * Renders the 3D floorplan scene for a GLSurfaceView and exposes screen/world conversions and
 * overlay drawing to the rest of the app. Each frame, onDrawFrame asks the TouchController for the
 * view matrix, fits near and far planes to the camera, builds the projection, and draws the
 * GlContext scene. The projection and view matrices from that frame, together with the width and
 * height from onSurfaceChanged, are shared state: unproject, toRgb, toHsv and pickAt all read them
 * to convert between screen and world coordinates. Picking and selection outline the chosen mesh
 * in the scene overlay and request a redraw. A snapshot is only requested by requestSnapshot, and
 * the next successfully drawn frame reads the framebuffer into a Bitmap.
 */
package com.ml.planik.android.activity.tour3d;

import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.AppServices;
import app.render.mesh.FloorplanMesh;
import app.render.mesh.GlContext;
import app.render.mesh.LineRenderer;
import app.colors.fills.ColorPicker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The main rendering class.
 */
public class SceneRenderer implements GLSurfaceView.Renderer, AppServices.PointTransform {
        /**
         * Projection times view, rebuilt each frame and passed with the view matrix to the scene
         * draw; projection and view are also kept separately because unproject and toHsv need them
         * on their own.
         */
        private final float[] mvpMatrix = new float[16];
        private final float[] projectionMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        /**
         * Near and far plane distances, in that order, filled by scene.computeClipRange each frame
         * before the projection is built.
         */
        private final float clipRange[] = new float[2];
        private final TouchController controller;
        private final GlContext scene;
        private final RenderListener listener;
        private boolean modelLoaded;
        /**
         * Set by requestSnapshot and cleared after the first frame that both draws and attempts
         * the capture; saveFlag and outputUri are passed with the image to the listener.
         */
        private boolean snapshotPending;
        private int width;
        private int height;
        private float aspectRatio;
        private Uri outputUri;
        private boolean saveFlag;

        interface RenderListener {
            boolean acceptPick(FloorplanMesh.Mesh pick);
            void onSnapshotReady(Bitmap image, boolean saveFlag, Uri outputUri);
            void onSnapshotFailed();
            void onModelFile(String file);
        }

        /**
         * Wires both directions: the controller is given the scene, and the color picker gets this
         * renderer as its handle, so its calls (applyStyle, select, toHsv and the rest) reach the
         * scene and the current matrices.
         */
        SceneRenderer(final Plan plan, final TouchController controller, GlContext.Listener renderCallback, RenderListener listener, ColorPicker colorPicker, String planTitle) {
            this.controller = controller;
            this.scene = new GlContext(plan, renderCallback, this, colorPicker, planTitle);
            this.listener = listener;
            controller.setScene(scene);
            colorPicker.setHandle(this);
        }

        /**
         * Fills a column-major OpenGL perspective matrix in the manner of gluPerspective. angle is
         * the vertical field of view in degrees, so angle*(PI/360) is half of it in radians and f
         * is its cotangent; for angle 90, tan(45°)=1 and f=1. The -1 at m[11] copies -z into w for
         * the perspective divide.
         */
        private static void setPerspective(float[] m, float angle,
                        float aspect, float near, float far)
        {
            float f = 1.0f / (float)Math.tan(angle * (Math.PI / 360));
            float rangeReciprocal = 1.0f / (near-far);
            m[0] = f / aspect;
            m[1] = 0f;
            m[2] = 0f;
            m[3] = 0f;
            m[4] = 0;
            m[5] = f;
            m[6] = 0f;
            m[7] = 0f;
            m[8] = 0f;
            m[9] = 0f;
            m[10] = (far + near) * rangeReciprocal;
            m[11] = -1f;
            m[12] = 0f;
            m[13] = 0f;
            m[14] = 2f * far * near * rangeReciprocal;
            m[15] = 0f;
        }

        /**
         * Turns a flat x,y,z vertex list into outline segments: each vertex after the first of an
         * outline is joined to the one before it, and a single Float.MAX_VALUE entry closes the
         * outline back to its first vertex. For [A, B, C, MAX], with A, B and C three floats each,
         * this adds B-A, C-B and then A-C at the marker.
         */
        private static void drawLines(LineRenderer renderer, float v[]) {
            int i = 0;
            int start = 0;
            while (i < v.length) {
                int next = i + 1;
                float x1 = v[i];
                if (x1 == Float.MAX_VALUE) {
                    // Marker: close the outline back to its first vertex and start a new one.
                    float startX = v[start];
                    float startY = v[start + 1];
                    float startZ = v[start + 2];
                    // i is the marker, so next-4..next-2 are the three floats just before it,
                    // which form the outline's last vertex.
                    float x2 = v[next - 4];
                    float y2 = v[next - 3];
                    float z2 = v[next - 2];
                    renderer.addLine(startX, startY, startZ, x2, y2, z2);
                    i = next;
                    start = i;
                    continue;
                }
                // next - start is the offset of y1 from the outline start: it is 1 for the first
                // vertex, which has no predecessor, and at least 4 afterwards, where
                // next-6..next-4 then address the previous vertex.
                if (next - start >= 3) {
                    float y1 = v[next];
                    float z1 = v[next + 1];
                    next += 2;
                    float x2 = v[next - 6];
                    float y2 = v[next - 5];
                    float z2 = v[next - 4];
                    renderer.addLine(x1, y1, z1, x2, y2, z2);
                } else {
                    next += 2;
                }
                i = next;
            }
        }

        @Override
        public void applyStyle(Level level, FloorplanMesh.Mesh mesh) {
            scene.attachLayer(level, mesh);
        }

        /**
         * Creates a shader of the given GLES20 type, compiles the source into it and returns the
         * handle; this must run on the GL thread, where a context is current.
         */
        @Override
        public int indexOf(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        /**
         * Replaces the overlay with the outline of the given mesh and asks for a redraw; a mesh
         * without vertex data leaves the overlay unchanged.
         */
        @Override
        public void select(FloorplanMesh.Mesh mesh) {
            if (mesh.vertexData != null) {
                scene.overlay.clear();
                drawLines(scene.overlay, mesh.vertexData);
                reset();
            }
        }

        /**
         * Requests one redraw through the controller so that overlay or snapshot changes reach
         * onDrawFrame.
         */
        @Override
        public void reset() {
            controller.requestRender();
        }

        @Override
        public void flush() {
            scene.overlay.clear();
        }

        @Override
        public void update(Level level, FloorplanMesh.Mesh mesh) {
            scene.detachLayer(level, mesh);
        }

        /**
         * Converts window coordinates to world coordinates through unproject with asMeters set, so
         * the result is scaled by 100; depth 0 is the near plane and 1 the far plane.
         */
        @Override
        public float[] toRgb(float x, float y, float z) {
            return unproject(x, y, z, true);
        }

        @Override
        public void mapPoints(float[] source, float[] target) {
            scene.overlay.addLine(source[0], source[1], source[2], target[0], target[1], target[2]);
        }

        /**
         * Projects a world point to window coordinates using the matrices of the last drawn frame,
         * then flips y so the origin is at the top left, as in Android touch coordinates; ret[2]
         * holds the window depth.
         */
        @Override
        public float[] toHsv(float x, float y, float z) {
            float ret[] = new float[4];
            //noinspection deprecation
            GLU.gluProject(x, y, z, viewMatrix, 0, projectionMatrix, 0, new int[]{0, 0, width, height}, 0, ret, 0);
            ret[1] = height - ret[1];
            return ret;
        }

        GlContext getScene() {
            return scene;
        }

        public void stopAnimation() {
            controller.stopAnimation();
        }

        /**
         * Casts a ray through the touch point from the near plane (depth 0) to the far plane
         * (depth 1) and lets the scene find the mesh it hits, which may be null. The overlay is
         * always cleared, but the outline is drawn and a redraw requested only when the listener
         * accepts the pick; the mesh is returned either way.
         */
        FloorplanMesh.Mesh pickAt(float x, float y) {
            float[] v1 = toRgb(x, y, 0);
            float[] v2 = toRgb(x, y, 1);
            FloorplanMesh.Mesh mesh = scene.pick(v1, v2);
            scene.overlay.clear();
            if (listener.acceptPick(mesh)) {
                if (mesh != null) {
                    float[] data = mesh.vertexData;
                    if (data != null && data.length > 1) {
                        drawLines(scene.overlay, data);
                    }
                }
                reset();
            }
            return mesh;
        }

        /**
         * Only records the request; the capture happens on the GL thread in the next onDrawFrame
         * whose draw succeeds.
         */
        void requestSnapshot(boolean save, Uri targetUri) {
            snapshotPending = true;
            saveFlag = save;
            outputUri = targetUri;
            reset();
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

            // The view matrix is computed first because the camera state behind it is read just
            // below to fit the clip range.
            controller.computeView(viewMatrix);

            // The first non-null text from the controller goes to the listener once; modelLoaded
            // keeps later frames from sending it again.
            if (!modelLoaded) {
                String modelFile = controller.getDebugText();
                if (modelFile != null) {
                    modelLoaded = true;
                    listener.onModelFile(modelFile);
                }
            }

            // Vertical field of view in degrees: 40 when the surface is wider than tall, 80 when
            // it is square or portrait.
            float fov = aspectRatio > 1 ? 40 : 80;
            CameraModel camera = controller.camera;
            // Near and far planes are fitted to the scene from the camera position and forward
            // direction each frame, so they change as the camera moves.
            scene.computeClipRange(clipRange, camera.posX, camera.posY, camera.posZ, camera.forward);
            setPerspective(projectionMatrix, fov, aspectRatio, clipRange[0], clipRange[1]);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

            boolean rendered = scene.draw(mvpMatrix, viewMatrix);

            // If the scene reports that nothing was drawn, the request stays pending for a later
            // frame.
            if (snapshotPending && rendered) {
                try {
                    int bytes = width * height * 4;
                    ByteBuffer b = ByteBuffer.allocateDirect(bytes);
                    // On a little-endian device the R,G,B,A bytes read back become ints laid out
                    // as 0xAABBGGRR.
                    b.order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b);
                    int[] pixels = new int[width * height];
                    IntBuffer ib = b.asIntBuffer();
                    ib.get(pixels);
                    // Swap R/B channels to match Bitmap's color format.
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            pixels[x + y * width] = ((pixels[x + y * width] & 0xff) << 16) // R->B
                                            | ((pixels[x + y * width] & 0xff0000) >> 16) // B->R
                                            | (pixels[x + y * width] & 0xff00ff00); // GA (unchanged)
                        }
                    }

                    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Negative stride starting at the last row flips the image upside down.
                    image.setPixels(pixels, bytes / 4 - width, -width, 0, 0, width, height);
                    listener.onSnapshotReady(image, saveFlag, outputUri);
                } catch (Throwable ex) {
                    listener.onSnapshotFailed();
                }
                snapshotPending = false;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int w, int h) {
            GLES20.glViewport(0, 0, w, h);
            width = w;
            height = h;
            // Width and height are kept for glReadPixels, the viewport arrays used in projection
            // and unprojection, and the snapshot bitmap size.
            aspectRatio = (float) w / h;
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // Runs for each new GL context: it sets the clear color, back-face culling and depth
            // testing, then lets the scene create its GL resources.
            GLES20.glClearColor(0.75f, 0.92f, 1f, 1);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            scene.init();
        }

        /**
         * Maps window coordinates (y measured from the top, hence height - y) and a depth in [0,1]
         * to world coordinates with the last frame's matrices, dividing by w. With asMeters the
         * scale is 1/0.01 = 100, so w=1 and x=0.5 give 50; v[3] is left as w.
         */
        public float[] unproject(float x, float y, float depth, boolean asMeters) {
            float[] v = new float[4];
            //noinspection deprecation
            GLU.gluUnProject(x, height - y, depth, viewMatrix, 0,
                            projectionMatrix, 0, new int[]{0, 0, width, height}, 0,
                            v, 0);
            float scale = 1 / (asMeters ? .01f : 1) / v[3];
            v[0] *= scale;
            v[1] *= scale;
            v[2] *= scale;
            return v;
        }
    }
