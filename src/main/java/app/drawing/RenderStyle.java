/*
 * Holds per-output drawing policy for the plan view: how a scale is chosen to fit the extents,
 * where the viewport is placed around the bounds, how far the visible bounds reach, how lines and
 * the status text are drawn, plus flags, padding, limits and colors read elsewhere. The base class
 * centers the bounds and draws lines as a dark band under a white line; the nested styles override
 * only what differs. LabelStyle takes page margins and an optional fixed scale from configure,
 * which shift placement, bounds and status text, and LightStyle builds on it with paler wall
 * fills.
 */
package app.drawing;

import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.render.Canvas2;
import app.render.Margins;

/**
 * View settings that decide how the plan is scaled, placed and drawn.
 */
public abstract class RenderStyle {
	/**
	 * Zero means no grid, and the status line then leaves the grid part out.
	 */
	protected double gridSize;
	
	public int adjustValue(int value) { return value; }
	
	/** Center the view on the bounds, applying the given scale. */
	public void place(Viewport projector, int width, int height, double originX, double originY, BoundingBox bounds, double scale) {
		// The scale actually used is whatever setScale returns; e.g. width 800, bounds width 100
		// and scale 4 put the left edge at originX + (800 - 400) / 2 = originX + 200.
		scale = projector.setScale(scale, !isRelative());
		projector.configure(originX + (width - bounds.getWidth() * scale) / 2d, originY + (height - bounds.getHeight() * scale) / 2d, width, height, bounds);
	}
	
	/** Draw a line. */
	public void drawLine(Canvas2 g, double x1, double y1, double x2, double y2, boolean important) {
		// A 3-wide band in the alternate color with a 1-wide white line drawn over it; the
		// important flag is ignored here.
		g.setColor(RenderDefaults.altColor);
		g.setStroke(3f, false);
		g.drawLine(x1, y1, x2, y2);
		
		g.setColor(0xFFFFFF);
		g.setStroke(1f, false);
		g.drawLine(x1, y1, x2, y2);
	}
	public void setDashed(boolean dashed) {}

	/** Extend the bounds with the corners of the current view. */
	public void extendBounds(BoundingBox bounds, Canvas2.Dimensions canvas, Viewport projector) {		
		// The canvas corners (0,0) and (width,height) are mapped back to world space so the bounds
		// cover everything on screen.
		bounds.includePoint(projector.toWorldScratch(0, 0));
		bounds.includePoint(projector.toWorldScratch(canvas.getWidth(), canvas.getHeight()));
	}
	
	/**
	 * Draws the status line with the grid size and the read-only mode, if needed.
	 */
	public void drawStatus(Canvas2 g, MapRenderer rp) {
		boolean readonly = rp.model.isReadonly();
		// Nothing is drawn unless there is a grid or the model is read-only; with both, the two
		// parts are joined by a period and a space.
		if (this.gridSize == 0f && !readonly) return;
		
		StringBuilder sb = new StringBuilder();
		if (this.gridSize != 0f) {
			sb.append("Grid: ").append(RenderDefaults.drawMode.formatLengthWithUnit(this.gridSize, true));
		}
		
		if (readonly) { 
			if (sb.length() > 0) sb.append(". ");
			
			sb.append("Read-only mode.");
		}

		g.setColor(0);
		// Drawn 5 pixels in from the left and up from the bottom edge.
		g.drawString(sb.toString(), 5, rp.canvas.getHeight() - 5);
	}
	
	public boolean isRelative() { return false; }
	public boolean isAntialiased() { return false; }
	public boolean isVisible() { return true; }
	public boolean isOutline() { return false; }
	public boolean usesScale() { return true; }
	public boolean isDashed() { return true; }
	public boolean isLight() { return false; }
	public abstract boolean isFilled();
	
	public double computeScale(MapRenderer rp, BoundingBox extents) {
		Viewport projector = rp.getProjection();
		Canvas2.Dimensions canvas = rp.canvas;
		
		double s;
		// Fits the extents inside the canvas: if the canvas is relatively wider, height limits the
		// scale. E.g. canvas 800x400 and extents 100x100 give 400/100 = 4, so the plan spans 400
		// of the 800 pixels.
		if (canvas.getWidth() / (double) canvas.getHeight() > extents.getWidth() / (double) extents.getHeight())
			s = canvas.getHeight() / (double) extents.getHeight();
		else
			s = canvas.getWidth() / (double) extents.getWidth();
		// A NaN, zero or negative result falls back to 1; the result is also written straight into
		// the projector.
		if (!(s > 0)) s = 1;
	
		projector.scale = s;
		
		return s;
	}
	public void setGridSize(double size) {
		this.gridSize = size;
	}
	public double getPadding() { return 0; }
	public double getLineScale() { return 0.25; }
	public double getOffsetX() { return 0; }
	public double getOffsetY() { return 0; }
	public int getLimit() { return Integer.MAX_VALUE; }
	/** Fill color for walls. */
	public int getWallColor(Plan edge) { return edge.getWallFillColor(); }
	/** Outline color for walls. */
	public int getOutlineColor() { return MapRenderer.MapPaint.WALLOUTLINE.color; }
	/** Background color. */
	public int getBackgroundColor() { return 0xFFFFFF; }
	public int getFloorColor(Room room) { return room.floorColor; }
	
	/**
	 * Invisible, unfilled style with padding 10 and a limit of 0.
	 */
	public static final class BareStyle extends RenderStyle {
		@Override
		public double getPadding() { return 10; }

		@Override
		public int getLimit() { return 0; }
		
		@Override
		public boolean isVisible() { return false; }
		
		@Override
		public boolean isFilled() { return false; }
	}

	public static final class NoneStyle extends RenderStyle {
		@Override
		public double getLineScale() { return 0.1; }

		@Override
		public int getLimit() { return 0; }

		/**
		 * Ignores the given origin and scale: the projector is set to scale 1 with origin 0,0.
		 */
		@Override
		public void place(Viewport projector, int width, int height, double originX, double originY, BoundingBox bounds, double scale) {
			projector.setScale(1, false);
			projector.configure(0, 0, width, height, bounds);
		}
		@Override
		public int getWallColor(Plan edge) { return 0; }
		
		@Override
		public boolean usesScale() { return false; }
		
		@Override
		public boolean isRelative() { return true; }
		@Override
		public boolean isAntialiased() { return RenderDefaults.smoothing; }
		
		@Override
		public boolean isFilled() { return false; }
	}

	/**
	 * Draws lines with two reusable pens instead of setting color and stroke per line; dashing can
	 * be switched off through setDashed.
	 */
	public static final class DoubleLineStyle extends RenderStyle {
		private Canvas2.StrokePen altStroke, frameStroke;
		private boolean dash = true;
		
		@Override
		public void drawLine(Canvas2 g, double x1, double y1, double x2, double y2, boolean important) {
			// The pens are created from the first canvas passed in and then reused for every later
			// call, whichever canvas is given.
			if (altStroke == null) {
				altStroke = g.createStrokePen();
				altStroke.setColor(RenderDefaults.altColor);
				altStroke.setWidth(3f);

				frameStroke = g.createStrokePen();
				frameStroke.setColor(0xFFFFFF);
				frameStroke.setWidth(1f);
			}
			g.drawPenLine(x1, y1, x2, y2, altStroke);
			g.drawPenLine(x1, y1, x2, y2, frameStroke);
		}
		@Override
		public double getPadding() { return 10; }
		
		@Override
		public int getLimit() {
			return RenderDefaults.zoomMode == 2 ? 20 : 100;
		}
		@Override
		public boolean isAntialiased() { return true; }
		@Override
		public boolean isDashed() { return dash; }
		@Override
		public boolean isFilled() { return true; }
		@Override
		public void setDashed(boolean dashed) { this.dash = dashed; }
	}

	static final class FitStyle extends RenderStyle {
		@Override
		public void place(Viewport projector, int width, int height, double originX, double originY, BoundingBox bounds, double scale) {
			double s;
			// Ignores the given scale and always fits the bounds, made non-degenerate first, to
			// the width or the height; a NaN, zero or negative result falls back to 1.
			if (width / (double) height > bounds.ensureNonDegenerate().getAspectRatio())
				s = height / bounds.getHeight();
			else
				s = width / bounds.getWidth();
			
			if (!(s > 0)) s = 1;
			
			scale = projector.setScale(s, false);
			projector.configure(originX + (width - bounds.getWidth() * scale) / 2d, originY + (double) (height - bounds.getHeight() * scale) / 2, width, height, bounds);
		}
		
		@Override
		public boolean usesScale() { return false; }
		
		@Override
		public boolean isVisible() { return false; }
		
		@Override
		public boolean isFilled() { return true; }
	}
	
	public static final class OutlineStyle extends RenderStyle {
		@Override
		public boolean isRelative() { return true; }
		@Override
		public boolean isAntialiased() { return RenderDefaults.smoothing; }

		@Override
		public boolean isFilled() { return false; }
		@Override
		public boolean isOutline() { return true; }
	}

	public static final class ShadowStyle extends RenderStyle {
		@Override
		public double getPadding() { return 10; }

		@Override
		public boolean isRelative() { return true; }
		@Override
		public boolean isAntialiased() { return RenderDefaults.smoothing; }
		
		@Override
		public boolean isFilled() { return false; }
		@Override
		public boolean isOutline() { return true; }
	}

	/**
	 * Extends LabelStyle, so it keeps the page margins and outline flags, and lightens wall fills
	 * toward white.
	 */
	public static final class LightStyle extends LabelStyle {
		@Override
		public int getFloorColor(Room room) {
			return super.getFloorColor(room);
		}
		
		@Override
		public int adjustValue(int color) {
			return super.adjustValue(color);
		}
		
		@Override
		public int getWallColor(Plan edge) {
			int c = edge.getWallFillColor();
			
			int b = c & 0xFF;
			int g = (c >> 8) & 0xFF;
			int r = (c >> 16) & 0xFF;
			
			// Each channel keeps 25% of its value and takes 75% of white; black becomes 191 per
			// channel, 0xBFBFBF, and any bits above the low 24 are dropped.
			b = (int) (b*0.25f+255*0.75f);
			g = (int) (g*0.25f+255*0.75f);
			r = (int) (r*0.25f+255*0.75f);
			
			return b | (g<<8) | (r<<16);
		}
		@Override
		public int getOutlineColor() { return MapRenderer.MapPaint.WALLOUTLINE.fillColor; }

		@Override
		public int getBackgroundColor() { return 0xFFFFFF; }
		
		@Override
		public boolean isLight() { return true; }
	}

	/**
	 * Style for paged output: configure supplies page margins, an optional fixed scale and status
	 * text; until it is called every margin and the scale are 0 and the text is null.
	 */
	public static class LabelStyle extends RenderStyle {
		private double left, right, top, bottom, height, width;
		private double fixedScale;
		private String text;
		
		@Override
		public void drawLine(Canvas2 g, double x1, double y1, double x2, double y2, boolean important) {
			g.setColor(0);
			g.setScaledStroke(important ? 2 : 1, true, false);
			g.drawLine(x1, y1, x2, y2);
		}

		@Override
		public void drawStatus(Canvas2 g, MapRenderer rp) {
			StringBuilder sb = new StringBuilder();
			// Optional text first, then the grid, separated by a comma; returns without drawing
			// when both are absent.
			if (this.text != null) sb.append(this.text);
			
			if (this.gridSize != 0f) {
				if (sb.length() > 0) sb.append(", ");
				sb.append("Grid: ").append(RenderDefaults.drawMode.formatLengthWithUnit(this.gridSize, true));
			}
			
			if (sb.length() == 0) return;

			g.setFont("helvetica", false, 11);

			g.setColor(0);
			// The baseline sits at the bottom margin, measured up from the stored page height.
			g.drawString(sb.toString(), left, height-bottom);
		}

		@Override
		public double getOffsetX() { return left; }
		@Override
		public double getOffsetY() { return top; }

		@Override
		public double computeScale(MapRenderer rp, BoundingBox extents) {
			// A fixed scale of 0 means fit to the extents through the base computation.
			return fixedScale == 0 ?
					super.computeScale(rp, extents) : fixedScale;
		}
		
		@Override @SuppressWarnings("SuspiciousNameCombination")
		public void place(Viewport projector, int width, int height, double originX, double originY, BoundingBox bounds, double scale) {
			scale = projector.setScale(scale, false);
			// The passed origin is replaced: the bounds are centered in width by height and then
			// shifted by the left and top margins.
			originX = left + (width - bounds.getWidth() * scale) / 2;
			originY = top + (height - bounds.getHeight() * scale) / 2;
			
			// The width and height handed on include the left and top margins.
			projector.configure(originX, originY, width + (int) left, height + (int) top, bounds);
		}
		@Override
		public void extendBounds(BoundingBox bounds, Canvas2.Dimensions canvas, Viewport projector) {
			// Uses the canvas corners shifted by the left and top margins.
			bounds.includePoint(projector.toWorldScratch(left, top));
			bounds.includePoint(projector.toWorldScratch(left + canvas.getWidth(), top + canvas.getHeight()));
		}
		
        @Override
        public final boolean isRelative() { return true; }
		@Override
		public boolean isAntialiased() { return RenderDefaults.smoothing; }
		
		@Override
		public final boolean isFilled() { return false; }
		@Override
		public final boolean isOutline() { return true; }
		
		/** Sets the page margins, a fixed scale (0 to compute it) and the status text. */
		public void configure(Margins dimensions, double scale, String text) {
			this.height = dimensions.height;
			this.width = dimensions.width;
			
			this.left = dimensions.left;
			this.right = dimensions.right;
			this.top = dimensions.top;
			this.bottom = dimensions.bottom;
			
			this.fixedScale = scale;
			this.text = text;
		}
	}
	
	/**
	 * Invisible, unfilled style whose padding is the size given at construction.
	 */
	public static final class SizedStyle extends RenderStyle {
		private final double size;
		
		public SizedStyle(double size) { this.size = size; }
		
		@Override
		public double getPadding() { return size; }
		
		@Override
		public int getLimit() { return 0; }

		@Override
		public boolean isRelative() { return true; }
		
		@Override
		public boolean isVisible() { return false; }
		
		@Override
		public boolean isFilled() { return false; }
	}
}
