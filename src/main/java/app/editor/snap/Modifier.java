/*
 * Base for furniture modifiers: subclasses must apply changes and report a kind, while accepting
 * every box and drawing nothing are overridable defaults.
 */
package app.editor.snap;

import app.chart.shape.Furniture;
import app.drawing.BoundingBox;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.render.Canvas2;

public abstract class Modifier {
	public boolean accepts(Furniture part, BoundingBox part2) {
		return true;
	}

	public abstract void apply(Furniture part);

	public void draw(Furniture part, Canvas2 part2, RenderStyle part3, Viewport part4) {
	}

	public abstract int kind();
}
