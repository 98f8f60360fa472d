/*
 * Implementations receive point arrays and normal components through two separate calls.
 */
package vertex;

/**
 * Receives transformed vertices, with the normal set before each vertex that has one.
 */
public interface VertexSink {
    void addVertex(float[] point);

    void setNormal(float nx, float ny, float nz);
}
