/*
 * Declares a callback that takes a drawn mesh and a boolean cap flag.
 */
package app.render.mesh;

public interface SegmentListener {

    void onItemDrawn(FloorplanMesh.Mesh mesh, boolean cap);
}
