/*
 * Paints one labelled dimension mark per node through ItemPainter: two pairs of node values are
 * mapped to the screen points that bound the mark, and the node's getScale value, formatted as a
 * length, is the label.
 */
package app.drawing;

import app.floorplan.edge.Node;
import app.floorplan.edge.Vector3;
import app.render.Canvas2;

import pl.logic.houseplancreator.R;

public final class LockPainter extends ItemPainter {
    private final TextLabel label = new TextLabel(false);
    private final Node node;

    public LockPainter(Node node) {
        this.node = node;
    }

    @Override
    public void paintItem(Canvas2 canvas, RenderStyle style, Viewport viewport, MapRenderer renderer) {
        // Nodes reporting isLocked get no mark; size-locked ones get the lock glyph, all others
        // glyph 0.
        if (node.isLocked()) return;

        label.setGlyphSize(node.isSizeLocked() ? R.drawable.lock : 0);
        Vector3 widthpos = viewport.toScreenCopy(node.getRotation(), node.getDepth());
        float startX = (float) widthpos.originX;
        float startY = (float) widthpos.originY;

        widthpos = viewport.toScreenCopy(node.getWidth(), node.getArea());
        // The marks sit 10 screen units beyond the node's thickness scaled to the screen.
        double margin = viewport.scaleLength(node.getThickness()) + 10.0;
        this.setup(margin, startX, startY, (float) widthpos.originX, (float) widthpos.originY);

        String caption = RenderDefaults.drawMode.formatLength(node.getScale());
        // Double.MAX_VALUE is clamped by paint to the full segment length.
        paint(canvas, style, label.setText(caption), 0.0, Double.MAX_VALUE);
    }
}
