/*
 * Builds 4x4 column-major transforms with android.opengl.Matrix and does point, normal and
 * ray-triangle math for mesh building. The static helpers make matrices: a frame along a 3D
 * segment, or a placement moved to a point and yawed toward a target in the XZ plane, with an
 * optional slope tilt. Instance methods push points through such a matrix using the shared scratch
 * arrays tmpIn and tmpOut. They either hand results to a FloorplanMesh.Mesh sink or return tmpOut
 * itself, so a returned array is overwritten by the next call on the same instance and must be
 * copied if kept.
 */
package app.render.mesh;

import android.opengl.Matrix;
import app.core.Geometry;
import floats.FloatList;

public final class GeometryMath {
    private final float[] tmpIn = new float[4];
    private final float[] tmpOut = new float[4];

    GeometryMath() {
    }

    /**
     * Writes into out a column-major frame and returns the segment length. Column 0 is the unit
     * direction m, column 1 the horizontal perpendicular (-r1, r0, 0), column 2 their cross
     * product m × column 1, and column 3 the start point. For a vertical segment lenXY is 0, so r0
     * and r1 fall back to 1 and 0. For (0,0,0) to (0,0,2) that gives columns (0,0,1), (0,1,0) and
     * (-1,0,0), and a return of 2.
     */
    static float setBasisFromSegment(float x1, float y1, float z1, float x2, float y2, float z2, float[] out) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float lengthSq = dx * dx + dy * dy + dz * dz;
        float length = (float) Math.sqrt(lengthSq);
        float mx = dx / length;
        float my = dy / length;
        float mz = dz / length;
        float lenXY = (float) Math.sqrt(mx * mx + my * my);
        float r0 = lenXY != 0.0f ? mx / lenXY : 1.0f;
        float r1 = lenXY != 0.0f ? my / lenXY : 0.0f;
        out[0] = mx;
        out[4] = -r1;
        out[8] = -mz * r0;
        out[12] = x1;
        out[1] = my;
        out[5] = r0;
        out[9] = -mz * r1;
        out[13] = y1;
        out[2] = mz;
        out[6] = 0.0f;
        out[10] = lenXY;
        out[14] = z1;
        out[3] = 0.0f;
        out[7] = 0.0f;
        out[11] = 0.0f;
        out[15] = 1.0f;
        return length;
    }

    /**
     * Each Matrix call post-multiplies, so a vertex is first stretched along Y by sqrt(1 +
     * slope²), then tilted by atan(slope) about X, turned by the two fixed -90° rotations, yawed
     * and finally moved to (x, cy, z). Slope 1 gives a 45° tilt and a stretch of about 1.414, and
     * a zero slope skips both steps.
     */
    static float[] buildTransform(double x, double z, double targetX, double targetZ, float[] out, double cy, double slope) {
        Matrix.setIdentityM(out, 0);
        Matrix.translateM(out, 0, (float) x, (float) cy, (float) z);
        Matrix.rotateM(out, 0, computeYaw(x, z, targetX, targetZ), 0, 1, 0);
        Matrix.rotateM(out, 0, -90, 1, 0, 0);
        Matrix.rotateM(out, 0, -90, 0, 0, 1);
        if (slope != 0) {
            Matrix.rotateM(out, 0, -(float) Math.toDegrees(Math.atan(slope)), 1, 0, 0);
            Matrix.scaleM(out, 0, 1, (float) Math.sqrt(slope * slope + 1), 1);
        }
        return out;
    }

    /**
     * Same placement as buildTransform without the fixed rotations or slope, so local +X ends up
     * pointing at the target.
     */
    static float[] buildTranslateRotate(double x, double z, double targetX, double targetZ, float[] out, double cy) {
        Matrix.setIdentityM(out, 0);
        Matrix.translateM(out, 0, (float) x, (float) cy, (float) z);
        Matrix.rotateM(out, 0, computeYaw(x, z, targetX, targetZ), 0, 1, 0);
        return out;
    }

    /**
     * Takes the angle of the direction from +X toward +Z in [0, 2π), using acos for its size and
     * the sign of sin to pick the half turn, then negates it in degrees. A target straight along
     * +Z gives 90° and a yaw of -90, which rotates local +X onto +Z.
     */
    private static float computeYaw(double x, double z, double targetX, double targetZ) {
        double dx = targetX - x;
        double dz = targetZ - z;
        double length = Geometry.length(dx, dz);
        double cos = dx / length;
        double sin = dz / length;
        double angle = sin >= 0 ? Math.acos(cos) : 2 * Math.PI - Math.acos(cos);
        return -(float) Math.toDegrees(angle);
    }

    // Returns 1 on a hit (written to hit), 0 on a miss, 2 when the ray lies in the triangle's plane,
    // -1 for a degenerate or back-facing triangle. With planeOnly the triangle bounds are not checked.
    public static int intersectRayTriangle(float[] origin, float[] end, FloatList vertices,
                                           int index, float[] hit, boolean planeOnly) {
        // The triangle is nine consecutive floats from index: x, y, z of vertices 0, 1 and 2. e1
        // and e2 are the edges from vertex 0 and n is their cross product.
        float e1x = vertices.get(index + 3) - vertices.get(index);
        float e1y = vertices.get(index + 4) - vertices.get(index + 1);
        float e1z = vertices.get(index + 5) - vertices.get(index + 2);
        float e2x = vertices.get(index + 6) - vertices.get(index);
        float e2y = vertices.get(index + 7) - vertices.get(index + 1);
        float e2z = vertices.get(index + 8) - vertices.get(index + 2);
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        if (nx == 0.0f && ny == 0.0f && nz == 0.0f) {
            return -1;
        }
        float dx = end[0] - origin[0];
        float dy = end[1] - origin[1];
        float dz = end[2] - origin[2];
        // The ray is origin + t·(end − origin), and t = num / denom solves n·(point − v0) = 0. So
        // t = 1 lands on end, and t beyond 1 is still accepted because only t < 0 is rejected.
        float num = -nx * (origin[0] - vertices.get(index))
                - (origin[1] - vertices.get(index + 1)) * ny
                - (origin[2] - vertices.get(index + 2)) * nz;
        float denom = nx * dx + ny * dy + nz * dz;
        // A positive denom means the ray runs along the normal, toward the side opposite the
        // winding, and this gets the same -1 as a degenerate triangle.
        if (denom > 0.0f) {
            return -1;
        }
        if (Math.abs(denom) < 1e-08) {
            return num == 0.0f ? 2 : 0;
        }
        float t = num / denom;
        if (t < 0.0f) {
            return 0;
        }
        hit[0] = origin[0] + dx * t;
        hit[1] = origin[1] + dy * t;
        hit[2] = origin[2] + t * dz;
        if (planeOnly) {
            return 1;
        }
        // Solves for the hit's barycentric weights s (along e1) and r (along e2) from dot
        // products; the hit is inside when s ≥ 0, r ≥ 0 and s + r ≤ 1.
        float uu = e1x * e1x + e1y * e1y + e1z * e1z;
        float uv = e1x * e2x + e1y * e2y + e1z * e2z;
        float vv = e2x * e2x + e2y * e2y + e2z * e2z;
        float wx = hit[0] - vertices.get(index);
        float wy = hit[1] - vertices.get(index + 1);
        float wz = hit[2] - vertices.get(index + 2);
        float wu = e1x * wx + e1y * wy + e1z * wz;
        float wv = wx * e2x + wy * e2y + wz * e2z;
        float det = uv * uv - uu * vv;
        float s = (uv * wv - vv * wu) / det;
        if (s < 0.0f || s > 1.0f) {
            return 0;
        }
        float r = (uv * wu - uu * wv) / det;
        if (r < 0.0f || s + r > 1.0f) {
            return 0;
        }
        // A triangle whose unnormalized normal has squared length below 1, meaning an area below
        // 0.5, is reported as a miss even when the point is inside.
        if (nx * nx + ny * ny + nz * nz < 1.0f) {
            return 0;
        }
        return 1;
    }

    /**
     * Only the transformed position reaches the sink, through expandBounds; w is 1, so the matrix
     * translation applies.
     */
    public void transformPoint(double x, double y, double z, FloorplanMesh.Mesh sink, float[] matrix) {
        float[] in = this.tmpIn;
        in[0] = (float) x;
        in[1] = (float) y;
        in[2] = (float) z;
        in[3] = 1.0f;
        float[] out = this.tmpOut;
        int ignored = 2 | 0;
        Matrix.multiplyMV(out, 0, matrix, 0, in, 0);
        sink.expandBounds(this.tmpOut);
    }

    /**
     * The offset nx, ny, nz goes to addVertex untransformed, while only the transformed point goes
     * to expandBounds.
     */
    void transformPointOffset(double x, double y, double z, float nx, float ny, float nz,
                                   FloorplanMesh.Mesh sink, float[] matrix) {
        float[] in = this.tmpIn;
        in[0] = (float) x;
        in[1] = (float) y;
        in[2] = (float) z;
        in[3] = 1.0f;
        float[] out = this.tmpOut;
        int ignored = 5 & 0;
        Matrix.multiplyMV(out, 0, matrix, 0, in, 0);
        sink.addVertex(nx, ny, nz);
        sink.expandBounds(this.tmpOut);
    }

    // The normal is transformed as the difference between the transformed point and the transformed point + normal.
    void transformDelta(double x, double y, double z, float nx, float ny, float nz,
                                              FloorplanMesh.Mesh sink, float[] matrix) {
        float[] in = this.tmpIn;
        float px = in[0] = (float) x;
        float py = in[1] = (float) y;
        float pz = in[2] = (float) z;
        in[3] = 1.0f;
        Matrix.multiplyMV(this.tmpOut, 0, matrix, 0, in, 0);
        float[] out = this.tmpOut;
        float tx = out[0];
        float ty = out[1];
        float tz = out[2];
        float[] in1 = this.tmpIn;
        in1[0] = px + nx;
        in1[1] = py + ny;
        in1[2] = pz + nz;
        in1[3] = 1.0f;
        Matrix.multiplyMV(out, 0, matrix, 0, in1, 0);
        float[] out1 = this.tmpOut;
        sink.addVertex(out1[0] - tx, out1[1] - ty, out1[2] - tz);
        // The second multiply left the transformed tip in tmpOut, so the transformed point saved
        // in tx, ty, tz is written back before expandBounds.
        float[] out2 = this.tmpOut;
        out2[0] = tx;
        out2[1] = ty;
        out2[2] = tz;
        sink.expandBounds(out2);
    }

    /**
     * Normalizes the cross product of (p2 − p1) and (p3 − p1), then turns it into a direction
     * under the matrix by subtracting the transformed origin, which cancels the translation. The
     * result is tmpOut.
     */
    float[] computeNormal(float x1, float y1, float z1, float x2, float y2, float z2,
                                    float x3, float y3, float z3, float[] matrix) {
        float[] in = this.tmpIn;
        in[0] = 0.0f;
        in[1] = 0.0f;
        in[2] = 0.0f;
        in[3] = 1.0f;
        Matrix.multiplyMV(this.tmpOut, 0, matrix, 0, in, 0);
        float[] out = this.tmpOut;
        float ox = out[0];
        float oy = out[1];
        float oz = out[2];
        double ux = x2 - x1;
        double uy = y2 - y1;
        double uz = z2 - z1;
        double vx = x3 - x1;
        double vy = y3 - y1;
        double vz = z3 - z1;
        double cx = uy * vz - uz * vy;
        double cy = uz * vx - vz * ux;
        double cz = ux * vy - uy * vx;
        double length = Math.sqrt(cx * cx + cy * cy + cz * cz);
        float[] in1 = this.tmpIn;
        in1[0] = (float) (cx / length);
        in1[1] = (float) (cy / length);
        in1[2] = (float) (cz / length);
        in1[3] = 1.0f;
        Matrix.multiplyMV(this.tmpOut, 0, matrix, 0, in1, 0);
        float[] out1 = this.tmpOut;
        out1[0] -= ox;
        out1[1] -= oy;
        out1[2] -= oz;
        return out1;
    }

    /**
     * Relies on transformFromOrigin leaving tmpIn as (0, 0, 0, 1), so setting only in[2] gives (0,
     * 0, 1, 1). Subtracting the transformed origin leaves the matrix's image of the Z axis without
     * translation.
     */
    float[] transformUnitZ(float[] matrix) {
        float[] origin = transformFromOrigin(matrix);
        float ox = origin[0];
        float oy = origin[1];
        float oz = origin[2];
        float[] in = this.tmpIn;
        in[2] = 1.0f;
        Matrix.multiplyMV(this.tmpOut, 0, matrix, 0, in, 0);
        float[] out = this.tmpOut;
        out[0] -= ox;
        out[1] -= oy;
        out[2] -= oz;
        return out;
    }

    float[] transformFromOrigin(float[] matrix) {
        float[] in = this.tmpIn;
        in[0] = 0.0f;
        in[1] = 0.0f;
        in[2] = 0.0f;
        in[3] = 1.0f;
        Matrix.multiplyMV(tmpOut, 0, matrix, 0, in, 0);
        return tmpOut;
    }

    float[] transformVector(float[] matrix, double x, double y, double z) {
        float[] in = this.tmpIn;
        in[0] = (float) x;
        in[1] = (float) y;
        in[2] = (float) z;
        in[3] = 1.0f;
        Matrix.multiplyMV(tmpOut, 0, matrix, 0, in, 0);
        return tmpOut;
    }

    /**
     * With normalize set, the input is first scaled to unit length, so (3, 0, 4) becomes (0.6, 0,
     * 0.8). In both cases w is 1, so the returned tmpOut includes the matrix translation.
     */
    public float[] normalizeDirection(float[] matrix, double x, double y, double z, boolean normalize) {
        if (normalize) {
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            float[] in = this.tmpIn;
            in[0] = (float) x / length;
            in[1] = (float) y / length;
            in[2] = (float) z / length;
            in[3] = 1.0f;
        } else {
            float[] in = this.tmpIn;
            in[0] = (float) x;
            in[1] = (float) y;
            in[2] = (float) z;
            in[3] = 1.0f;
        }
        Matrix.multiplyMV(tmpOut, 0, matrix, 0, this.tmpIn, 0);
        return tmpOut;
    }
}
