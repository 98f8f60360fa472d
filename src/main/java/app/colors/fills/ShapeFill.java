/*
 * Holds the painted mesh; built from a mesh, index takes its type and subIndex its room id.
 */
package app.colors.fills;

import app.render.mesh.FloorplanMesh.Mesh;

abstract class ShapeFill extends Fill {
	protected Mesh	shape;

	ShapeFill(Fill.Kind kind, Mesh mesh) {
		super(kind, mesh.getType(), mesh.getRoomId());
		shape = mesh;
	}

	ShapeFill(Fill.Kind kind, String dx) {
		super(kind, dx);
	}
}
