/*
 * Turns drawn meshes into Wavefront OBJ text and a matching MTL material list. Each onItemDrawn
 * call asks the mesh to replay itself through the PaintOps methods. setRgb, setAlpha and
 * setStrokeWidth all funnel single floats into a nine-float buffer, and each full buffer is
 * written as a v and a vn line, preceded by any group label or material change. Opaque vertices
 * get a material named after their colour, and these names are collected in a set. buildMaterials
 * later turns that set into MTL entries, after a fixed glass material.
 */
package app.render.mesh;

import app.core.Geometry;
import app.render.AppServices;

import java.util.HashSet;
import java.util.Set;

public class ObjWriter implements AppServices.PaintOps, SegmentListener {
    /**
     * A HashSet, so the order of entries in the buildMaterials output is not fixed.
     */
    private final Set<String> materials = new HashSet<>();
    private final StringBuilder out = new StringBuilder();
    private FloorplanMesh.Mesh strip;
    private float[] buffer = new float[9];
    /**
     * vertexCount counts floats, not vertices: it grows by one per setStrokeWidth call, so 27
     * means three vertices.
     */
    private int floatIndex, groupIndex, vertexCount;
    private boolean transparent;
    private String lastGroup = null;
    private String lastMaterial = null;

    public ObjWriter(final String baseName) {
        // References baseName.mtl, so the buildMaterials output belongs in a file of that name
        // next to the OBJ.
        out.append("mtllib ").append(baseName).append(".mtl\n");
    }

    private static void writeMaterial(
            final StringBuilder output,
            final String transparentMaterialId,
            final String materialName,
            final boolean transparent) {
        output.append("newmtl ");
        output.append(materialName);
        output.append("\n");

        final int currentColor = Geometry.parseColor(transparentMaterialId, 0);
        // Divides by 256, so a channel of 255 becomes 255/256, about 0.996.
        final float red = ((currentColor >> 16) & 0xFF) / 256.0f;
        final float green = ((currentColor >> 8) & 0xFF) / 256.0f;
        final float blue = (currentColor & 0xFF) / 256.0f;
        output.append("Ka ");
        output.append(red);
        output.append(" ");
        output.append(green);
        output.append(" ");
        output.append(blue);
        output.append("\n");
        output.append("Kd ");
        output.append(red);
        output.append(" ");
        output.append(green);
        output.append(" ");
        output.append(blue);
        output.append("\n");
        output.append(transparent ? "Ks 0.7 0.7 0.8\n" : "Ks 0.0 0.0 0.0\n");
        output.append("d ");
        output.append(transparent ? "0.1" : "1.0");
        output.append("\n");
        output.append("Tr ");
        output.append(transparent ? "0.9" : "0.0");
        output.append("\n");
        output.append("Ns 10.0\n");
        output.append("illum ");
        output.append(transparent ? 4 : 2);
        output.append("\n");
    }

    private String currentMaterialName() {
        // Builds the name from the colour floats in slots 6 to 8; 1.0 becomes 255, and & 0xFF
        // keeps each channel to one byte.
        final int rgb =
                ((int) (255.0f * buffer[6]) & 0xFF) << 16
                        | ((int) (255.0f * buffer[7]) & 0xFF) << 8
                        | ((int) (255.0f * buffer[8]) & 0xFF);

        return Geometry.formatColor(rgb);
    }

    @Override
    public void onItemDrawn(final FloorplanMesh.Mesh mesh, final boolean transparent) {
        if (mesh.vertexCount() == 0) {
            return;
        }

        if (transparent) {
            out.append("usemtl glass\n");
            // Clearing lastMaterial makes the next opaque vertex repeat its usemtl line after
            // glass was selected.
            lastMaterial = null;
        }

        strip = mesh;
        this.transparent = transparent;
        // The counters restart for each mesh, so label starts and face grouping count from this
        // mesh's first float.
        floatIndex = 0;
        groupIndex = 0;
        vertexCount = 0;
        mesh.writeTo(this, null);
    }

    @Override
    public void setColor(final int n) {
    }

    @Override
    public void setStyle(final int n) {
    }

    // Collects 9 floats per vertex (position, normal, colour); every third vertex closes a face.
    @Override
    public void setStrokeWidth(final float n) {
        buffer[floatIndex] = n;
        ++vertexCount;

        final int nextIndex = floatIndex + 1;

        if (nextIndex == 9) {
            floatIndex = 0;

            // Label starts are compared with (vertexCount - 9) / 3, which is 0 after the first
            // vertex, 3 after the second and 6 after the third; a label is consumed only on an
            // exact match.
            if (groupIndex < strip.labels.size()
                    && strip.labelStarts.get(groupIndex) == (vertexCount - 9) / 3) {
                final String label = strip.labels.get(groupIndex++);

                // A repeated label produces no new g line.
                if (!label.equals(lastGroup)) {
                    out.append("g ");
                    out.append(label);
                    out.append("\n");
                    lastGroup = label;
                }
            }

            final String materialName = currentMaterialName();

            // Transparent meshes skip the per-colour materials and stay on glass.
            if (!transparent && !materialName.equals(lastMaterial)) {
                materials.add(materialName);
                out.append("usemtl ");
                out.append(materialName);
                out.append("\n");
                lastMaterial = materialName;
            }

            out.append("v ");
            out.append(buffer[0]);
            out.append(" ");
            out.append(buffer[1]);
            out.append(" ");
            out.append(buffer[2]);
            out.append("\n");
            out.append("vn ");
            out.append(buffer[3]);
            out.append(" ");
            out.append(buffer[4]);
            out.append(" ");
            out.append(buffer[5]);
            out.append("\n");

            // Faces use the relative indices -3..-1, pointing at the last three v and vn lines
            // written, so no global vertex counter is needed.
            if (vertexCount > 0 && vertexCount % 27 == 0) {
                out.append("f -3//-3 -2//-2 -1//-1\n");
            }
        } else {
            floatIndex = nextIndex;
        }
    }

    @Override
    public void setRgb(final float red, final float green, final float blue) {
        setStrokeWidth(red);
        setStrokeWidth(green);
        setStrokeWidth(blue);
    }

    @Override
    public void setAlpha(final int color) {
        setStrokeWidth(((color >> 16) & 0xFF) / 255.0f);
        setStrokeWidth(((color >> 8) & 0xFF) / 255.0f);
        setStrokeWidth((color & 0xFF) / 255.0f);
    }

    @Override
    public int getColor() {
        return 0;
    }

    @Override
    public void restore() {
    }

    @Override
    public void setMode(final int n) {
    }

    public String buildMaterials() {
        final StringBuilder materialsOutput = new StringBuilder();
        writeMaterial(materialsOutput, "eeeeff", "glass", true);

        for (String materialId : materials) {
            writeMaterial(materialsOutput, materialId, materialId, false);
        }

        return materialsOutput.toString();
    }

    public String getOutput() {
        return out.toString();
    }
}
