package app.floorplan.edge;

import app.render.Canvas2;

/**
 * Callback that applies its style settings to the given canvas.
 */
public interface StyleListener {
	void applyStyle(Canvas2 canvas);
}
