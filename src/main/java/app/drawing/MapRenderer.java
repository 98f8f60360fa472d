package app.drawing;

import app.core.Geometry;
import app.command.NoCommand;
import app.command.PlanController;
import app.command.Tool;
import app.floorplan.hit.LayerFilter;
import app.floorplan.hit.PlanHit;
import app.render.layout.paint.Painter;
import ui.renderer.AnimatedView;
import ui.renderer.BoardView;
import ui.renderer.MapView;
import app.floorplan.edge.DimensionLayer;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Joint;
import app.floorplan.edge.Level;
import app.floorplan.edge.Opening;
import app.floorplan.edge.Plan;
import app.floorplan.edge.PointSource;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector2;
import app.floorplan.edge.Vector3;
import app.overlay.path.DimensionLine;
import app.measure.label.RoomGeometry;
import app.measure.label.StyledLabel;
import app.chart.shape.Furniture;
import app.chart.shape.VisibilityPolygon;
import app.render.Canvas2;
import lib.collections.CoordinateList;

import java.util.List;

/**
 * Draws the floor plan map.
 */
public final class MapRenderer
{

	/* starting zoom level */
	private int zoomLevel = 10;

	public enum MapPaint
	{
		BACKGROUND(0xE8F0F3, 1, 0xFFFFFF),
		WALLFILL(0x7B7569, 1, 0xDDDDDD), // wall background
		WALLOUTLINE(0x111111, 2, 0x000000), // outline
		FLOORFILL(0x0, 1, 0xFFFFFF), // room fill
		WINDOWFILL(0xFFFFFF, 1, 0xFFFFFF),
		DOOROUTLINE(0x0, 2, 0x000000),
		SHAPE(0x0, 1, 0x000000),
		SHAPEFILL(0xFFFFFF, 1, 0xFFFFFF);

		public final int color;
		public final int strokeWidth;
		public final int fillColor;

		private MapPaint(final int color, final int strokeWidth, final int fillColor)
		{
			this.color = color;
			this.strokeWidth = strokeWidth;
			this.fillColor = fillColor;
		}

	}

	private boolean needsRedraw = true;
	private boolean labelsEnabled = true;

	/*
	 * Bounds collected by the display profile during each paint.
	 */
	public BoundingBox scratchTrail = new BoundingBox();

	private final class PopupAction implements Runnable
	{
		@Override
		public void run()
		{
			MapRenderer.this.invalidate(true);
			MapRenderer.this.dataSource.setMode(new NoCommand());
		}
	}

	/**
	 * When true, hit testing is disabled.
	 */
	private boolean suppressed = false;

	private final RenderStyle displayProfile;
	public AnimatedView strategy;

	private final AnimatedView defaultStrategy;

	public final Canvas2.Host canvas;

	private app.drawing.PointSource anchor;

	private Editable2 focus;
	private Editable2 hover;
	private Editable2 highlight;
	public Level session;
	private BoundingBox lastTrail;
	private BoundingBox pendingTrail;
	public PlanController dataSource;

	public final Plan model;

	/**
	 * Guide lines and segments drawn on top of the map; cleared by a forced invalidate.
	 */
	private Vector3 overlay;

	/**
	 * The items shown as "selected".
	 */
	public ItemPainter[] selectedFeatures;

	public boolean drawingActive;
	private final boolean readOnly;
	public final LayerFilter lineLayer = new LayerFilter();

	public int lineWidth = 0;

	public Level.Outline mode;

	private static final CoordinateList scratchCoords = new CoordinateList(20);

	private Placeholder debugOverlay;

	private final Runnable repaintAction = new PopupAction();

	/**
	 * Constructor. The default instance is in board mode
	 */
	public MapRenderer(final Canvas2.Host canvas, final Plan model, final RenderStyle displayProfile)
	{

		this.canvas = canvas;
		this.displayProfile = displayProfile;
		this.model = model;
		this.readOnly = displayProfile.isRelative();

		this.defaultStrategy = new BoardView(this, model, displayProfile);
		this.setStrategy(this.defaultStrategy);
	}

	/**
	 * Paints a solid 3-wide line, then black 5-on 5-off dashes over it, so the gaps show the line
	 * colour beneath.
	 */
	private static void drawEdgeHighlight(final Canvas2 graphics, final EdgeSegment segment, final int step)
	{
		// draw a thick line with no gaps, and a dashed line on top of it
		// that takes that as a "background"
		graphics.setColor(RenderDefaults.lineColor);
		graphics.setStroke(3, true);
		graphics.drawArc(segment, step);
		graphics.setColor(0x0);
		graphics.setStroke(1, true, 5, 5); // only the dashes
		graphics.drawArc(segment, step);
	}

	/**
	 * The shared scratch list is cleared and refilled on each call, so it is only valid until the
	 * next call.
	 */
	private void drawItems(final Canvas2 graphics, final Level level, final Editable2 layer)
	{
		final Viewport projection = this.getProjection();
		final CoordinateList c = MapRenderer.scratchCoords;
		c.clear();
		layer.apply(this.model, level, projection, c);
		this.drawPath(graphics, projection, c);
	}

	public static void drawRoomLabels(final RoomGeometry geometry, final Canvas2 graphics,
			final RenderStyle displayProfile, final Level level)
	{
		for (final StyledLabel label : geometry.getFeatures())
		{
			if (!label.isEmpty())
			{
				label.drawLabel(graphics, displayProfile, true, RenderDefaults.drawMode, level);
			}
		}
	}

	/**
	 * Draws a dashed line over a thicker solid one.
	 */
	private static void drawLine(final Canvas2 graphics, final double x1, final double y1, final double x2,
			final double y2)
	{
		graphics.setColor(RenderDefaults.lineColor);
		graphics.setStroke(3, true);
		graphics.drawLine(x1, y1, x2, y2);
		graphics.setColor(0x0);
		graphics.setStroke(1, true, 5, 5); // only the dashes
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void clearSelection()
	{
		this.applySelection(null, null);
	}

	public void select(final ItemPainter feature)
	{
		this.applySelection(new ItemPainter[]
		{ feature }, null);
	}

	/**
	 * Sets the graphical appearance to a "selected" mode.
	 *
	 * @param selection the objects that are selected
	 */
	public void setSelection(final ItemPainter[] selection)
	{
		this.applySelection(selection, null);
	}

	public void applySelection(final ItemPainter[] selection, final DimensionLine[] dimensions)
	{
		this.selectedFeatures = selection;
		this.model.setTools(dimensions);
	}

	public void refresh(final boolean incremental, final boolean useTransition)
	{
		// The repaint action runs only for full, non-incremental refreshes that ask for a
		// transition.
		this.strategy.startAnimation(incremental, this,
				(useTransition && !incremental) ? this.repaintAction : null);
	}

	/**
	 * Sets an "overlay" of guide lines to be shown on top of the map.
	 *
	 * @param overlay the appearance of said overlay
	 */
	public void setOverlay(final Vector3 overlay)
	{
		this.overlay = overlay;
	}

	/**
	 * Changing the layer always clears hover and highlight; a repaint happens only when the layout
	 * changed or force is set.
	 */
	public boolean setLayer(final Editable2 layer, final app.drawing.PointSource anchor, final boolean force)
	{
		boolean changed;
		changed = this.strategy.updateLayout(layer);
		this.focus = layer;
		this.anchor = anchor;
		this.hover = null;
		this.highlight = null;
		if (changed || force)
		{
			this.invalidate(true);
		}
		return changed;
	}

	public boolean switchLayer(final Editable2 layer, final boolean force)
	{
		return this.setLayer(layer, null, force);
	}

	public void setZoom(final int zoomLevel)
	{
		this.zoomLevel = zoomLevel;
	}

	public void setMapMode(final boolean mapMode)
	{
		// The exclusive or is true only when the mode actually flips.
		final boolean changed = this.displayProfile.isDashed() ^ mapMode;
		this.displayProfile.setDashed(mapMode);

		if (mapMode && changed)
		{
			/*
			 * since the shapes have cached their geometry, force recreation of coords
			 */

			for (final Furniture shape : this.model.getSelectedLevel().furniture.items())
			{
				if (shape instanceof VisibilityPolygon)
				{
					((VisibilityPolygon) shape).resetCoords();
				}
			}
		}

	}

	/**
	 * Sets the "view handler" (or strategy) to use in rendering. If null, the default strategy is set.
	 */
	public void setStrategy(final AnimatedView to)
	{
		this.strategy = (to == null) ? this.defaultStrategy : to;
		this.switchLayer(null, false);
	}

	public void setSession(final Level level, final boolean clear)
	{
		this.session = level;

		if (clear)
		{
			this.switchLayer(null, false);
			this.selectedFeatures = null;
			this.model.setTools(null);
		}

		if (level == null)
		{
			this.mode = null;
			return;
		}

		final BoundingBox trail = level.getRoomBounds();
		if (trail != null)
		{
			this.lastTrail = trail;
		}

		this.mode = level.getOutline();
	}

	public void setSuppressed(final boolean suppressed)
	{
		this.suppressed = suppressed;
	}

	public void setHover(Editable2 hover)
	{
		// The focused item is never shown as hovered, so it is not drawn twice.
		if (hover == this.focus)
		{
			hover = null;
		}
		final boolean changed = this.hover != hover;
		this.hover = hover;
		if (changed)
		{
			this.invalidate(true);
		}
	}

	public void setPalette(final int sel)
	{
		// A negative index goes back to the default strategy; the same index does nothing.
		if (this.getPaletteIndex() == sel)
		{
			return;
		}

		this.setStrategy(sel < 0 ? null : new MapView(null, this, null, this.model));
	}

	/**
	 * Forces update of the scaling/positioning of features to reach the current idea on where they are supposed
	 * to be.
	 */
	public void updateViewport()
	{
		// Axes are built only while a fit is pending, the view is editable and no explicit target
		// range was asked for.
		BoundingBox trail = this.strategy.buildPath(RenderDefaults.showAxes && this.needsRedraw && !this.readOnly
				&& this.pendingTrail == null);
		if (trail == null || trail.isEmpty())
		{
			trail = this.lastTrail;
		}

		// A fit happens once per markDirty; a range from zoomToTrail wins over the built path.
		if (this.needsRedraw && (trail != null || this.pendingTrail != null))
		{
			final BoundingBox source = this.pendingTrail != null ? this.pendingTrail : trail;
			this.strategy.setZoom(this.displayProfile.computeScale(this, source));
			this.needsRedraw = false;
			this.pendingTrail = null;
		}

		// With no bounds known at all, a 400 by 400 box from the origin stands in so configure
		// always gets a range.
		if (trail == null)
		{
			trail = new BoundingBox();
			trail.extend(0, 0);
			trail.extend(400, 400);
		}

		this.displayProfile.place(this.getProjection(), this.canvas.getWidth(), this.canvas.getHeight(),
				this.strategy.getOffsetX(), this.strategy.getOffsetY() + this.strategy.getWobble(),
				this.dataSource.withPending(trail), this.strategy.getZoom());
		// The zoom is read back from the projection, since configure may change the scale it was
		// given.
		this.strategy.setZoom(this.getProjection().scale);
	}

	/**
	 * Centers the map around the given coordinates.
	 */
	public void centerOn(final double x, final double y)
	{
		this.updateViewport();
		final Vector3 location = this.getProjection().toScreenCopy(x, y);
		// The offset is shifted by how far the point lands from the canvas centre, moving it to
		// the middle.
		this.strategy.setOffset(this.strategy.getOffsetX() - (location.originX - this.canvas.getWidth() / 2),
				this.strategy.getOffsetY() - (location.originY - this.canvas.getHeight() / 2));
	}

	/**
	 * Zooms to a specific rectangular range, using a margin expressed as a fraction of the smaller dimension.
	 */
	public void zoomToTrail(final BoundingBox trail, final double margin)
	{
		// markDirty must come before centerOn, because centerOn runs updateViewport, which only
		// fits to pendingTrail while needsRedraw is set.
		this.markDirty();
		this.pendingTrail = new BoundingBox(trail);
		// The margin is a fraction of the smaller side; a 100 by 40 range with margin 0.25 is
		// expanded by 10.
		this.pendingTrail.expand(Math.min(trail.getWidth(), trail.getHeight()) * margin);
		this.centerOn(trail.getCenterX(), trail.getCenterY());
	}

	public void clearHighlight()
	{
		this.highlight = null;
	}

	/**
	 * Draws the given coordinates as a point marker, a line or a path.
	 */
	public void drawPath(final Canvas2 graphics, final Viewport viewport, final CoordinateList coords)
	{
		// Nothing is drawn for an empty list, so the indexed reads below never run on it.
		if (coords.isEmpty())
		{
			return;
		}

		// One or two values give a single point, drawn as a 10-pixel square whose world size is
		// divided by the scale so it stays 10 pixels at any zoom; at scale 2 it is 5 world units
		// wide.
		if (coords.size() <= 2)
		{
			graphics.drawRect(coords.get(0) - 5 / viewport.scale, coords.get(1) - 5 / viewport.scale, 10
					/ viewport.scale, 10 / viewport.scale, true);
		}
		else if (coords.size() <= 4)
		{
			graphics.setStroke(10, true);
			graphics.drawLine(coords.get(0), coords.get(1), coords.get(2), coords.get(3));
		}
		else
		{
			final Canvas2.PathBuilder path = graphics.createPath();
			int pos = 0;
			boolean close = true, moveTo = true;

			/*
			 * Feed the path
			 */
			while (pos < coords.size())
			{
				final double x = coords.get(pos++);

				if (x == Double.MAX_VALUE)
				{
					// The subpath that ends here is closed unless a -Double.MAX_VALUE marker
					// turned closing off; either way the next one closes by default again.
					if (close)
					{
						path.close();
					}
					else
					{
						close = true;
					} // Switch from disabled to enabled

					final double nextDefault = coords.get(pos++);
					path.moveTo(nextDefault, coords.get(pos++));
				}
				else if (x == -Double.MAX_VALUE)
				{
					close = false;
				}
				else
				{
					if (moveTo)
					{
						moveTo = false;
						path.moveTo(x, coords.get(pos++));
					}
					else
					{
						path.lineTo(x, coords.get(pos++));
					}
				}
			}

			// The last subpath is closed on the same rule, since no marker follows it.
			if (close)
			{
				path.close();
			}
			graphics.setStroke(10, true);
			graphics.strokePath(path);
		}
	}

	/**
	 * Zooms in on the middle of the longest wall stretch without openings and highlights that wall. The query is a
	 * screen length by which the view is shifted vertically.
	 */
	public void zoomToFit(final int query)
	{
		/*
		 * Focus on the widest free wall segment. No walls? get out.
		 */
		double civPop = -Double.MAX_VALUE, streetX = 0;
		Edge pickedEdge = null;

		this.focus = null;
		this.anchor = null;

		for (final Room stuff : this.model.getSelectedLevel().rooms)
		{
			for (final Edge side : stuff.edges)
			{
				double scaledDistance = 0;
				// Openings are read from the edge's owner in the order returned, so gaps are only
				// right when that order runs by start position.
				for (final Opening piece : side.getOwner().all())
				{
					final double now = piece.getOffset() - scaledDistance;
					if (now > civPop)
					{
						// Midpoint between the end of the previous opening and the start of this
						// one; with an opening ending at 2 and the next starting at 6, the gap is
						// 4 and the centre 4.
						streetX = (piece.getOffset() + scaledDistance) / 2;
						civPop = now;
						pickedEdge = side;
					}
					scaledDistance = piece.getOffsetEnd();
				}

				// The stretch after the last opening up to the edge length counts as a gap too;
				// with no openings it is the whole edge.
				final double other = side.getThickness() - scaledDistance;
				if (other > civPop)
				{
					civPop = other;
					scaledDistance += other / 2;
					streetX = scaledDistance;
					pickedEdge = side;
				}
			}
		}
		// With no rooms or edges nothing is picked and the view is left alone, though focus and
		// anchor have already been cleared.
		if (pickedEdge == null)
		{
			return;
		}

		final Vector2 bounds = pickedEdge.getBounds();
		final Joint start = pickedEdge.start;

		final double centerX = start.posX + streetX * bounds.unitX;
		final double centerY = start.posY + streetX * bounds.unitY;

		this.highlight = pickedEdge;

		// The zoom is set before updateViewport so the projection used for the query length below
		// already reflects it.
		this.strategy.setZoom(2);
		this.updateViewport();
		// Centre is pulled up by half the query length, converted from screen to world units at
		// the new zoom.
		this.centerOn(centerX, centerY - this.getProjection().toWorldLength(query) / 2);
	}

	/**
	 * Hit-tests the given screen position against the active view.
	 */
	public PlanHit buildOverlay(final int x, final int y, final PlanHit.PointerAction mask, final Editable2 context)
	{
		if (this.suppressed || this.dataSource == null)
		{
			return null;
		}
		return this.strategy.hitTest(x, y, mask, this.dataSource, context);
	}

	/**
	 * Getter for the last known room bounds of the session level
	 *
	 * @return the last known room bounds
	 */
	public BoundingBox getTrail()
	{
		return this.lastTrail;
	}

	public Editable2 getLayer()
	{
		return this.focus;
	}

	/**
	 * The zoom level
	 *
	 * @return The current zoom level
	 */
	public double getZoom()
	{
		return this.zoomLevel;
	}

	public double getScale()
	{
		return this.getProjection().toWorldLength(this.zoomLevel);
	}

	/**
	 * Returns the viewport of the active view.
	 *
	 * @return An instance of the class Viewport
	 */
	public Viewport getProjection()
	{
		return this.strategy.getState();
	}

	public int getPaletteIndex()
	{
		return this.strategy.getLayer();
	}

	public boolean isSuppressed()
	{
		return this.suppressed;
	}

	/**
	 * True when the selected level has no rooms.
	 */
	public boolean isEmpty()
	{
		return this.model.getSelectedLevel().rooms.isEmpty();
	}

	/**
	 * Updates display after changes to the internal model, or clears the selection when the focused item is hidden.
	 */
	public void refreshView()
	{
		// The selection is dropped when the focused item belongs to a category that is hidden, or
		// when hit testing is suppressed while something has focus.
		if (!(RenderDefaults.showSymbols)
				&& (this.focus instanceof Furniture)
				|| !(RenderDefaults.showLabels)
				&& (this.focus instanceof StyledLabel)
				|| !(RenderDefaults.visibleOnly)
				&& (this.focus instanceof DimensionLine)
				|| !(RenderDefaults.showAxes)
				&& (this.focus instanceof DimensionLayer) || (this.isSuppressed() && this.focus != null))
		{
			this.dataSource.applyStyle(null, false);
		}
		else
		{
			this.invalidate(true);
		}
	}

	/**
	 * Top-level manager that draws the current display.
	 */
	public void paint(final Canvas2 graphics)
	{
		graphics.setAntiAlias(this.labelsEnabled && this.canvas.isRendering());
		this.lineWidth = graphics.getDip100();

		final Level level = this.model.getSelectedLevel();

		if (level == null)
		{
			return;
		}

		this.updateViewport();

		final Viewport projection = this.getProjection();
		graphics.setZoom(1);
		// Stores the square of the world length of a tenth of the resolution, for use elsewhere in
		// the plan.
		Plan.defaultZoom = Math.pow(projection.toWorldLength(graphics.getDip100() / 10), 2);

		/*
		 * Begin the layers
		 */
		graphics.save();
		projection.applyTransform(graphics);

		this.scratchTrail.reset();
		this.displayProfile.extendBounds(this.scratchTrail, this.canvas, projection);
		this.strategy.draw(graphics);

		graphics.setAlpha(1);

		/*
		 * Draw the overlay's guide lines, if there are any
		 */
		if (this.overlay != null && this.overlay.children != null)
		{
			final int width = this.canvas.getWidth(), height = this.canvas.getHeight();
			final Vector3 cursor = projection.toScreenCopy(this.overlay.originX, this.overlay.originY);
			final double x1 = cursor.originX;
			final double y1 = cursor.originY;

			for (final PointSource child : this.overlay.children)
			{
				if (child != null)
				{
					final Vector3 target = projection.toScreenCopy(child.getX(), child.getY());
					final double xdif = target.originX - x1;
					final double ydif = target.originY - y1;

					/*
					 * A line crosses the border of the viewport in at most two points.
					 */
					if (Geometry.isZero(xdif))
					{
						MapRenderer.drawLine(graphics, x1, 0, x1, height);
					}
					else if (Geometry.isZero(ydif))
					{
						MapRenderer.drawLine(graphics, 0, y1, width, y1);
					}
					else
					{
						final double[] buff = new double[4];
						int count = 0;

						// The line is written as y = rise * x + start and met against the left,
						// right, top and bottom edges in that order, keeping the first two hits.
						final double rise = ydif / xdif;
						final double start = y1 - rise * x1;

						/*
						 * left side
						 */
						if (start >= 0 && start < height)
						{
							buff[count++] = 0;
							buff[count++] = start;
						}

						/*
						 * right side
						 */
						{
							final double risk = start + rise * width;
							if (risk >= 0 && risk < height)
							{
								buff[count++] = width;
								buff[count++] = risk;
							}
						}

						if (count < 4)
						{
							final double st2 = -start / rise;
							if (st2 >= 0 && st2 < width)
							{
								buff[count++] = st2;
								buff[count++] = 0;
							}
						}

						if (count < 4)
						{
							final double fi2 = -start / rise + height / rise;
							if (fi2 >= 0 && fi2 < width)
							{
								buff[count++] = fi2;
								buff[count++] = height;
							}
						}

						// Only a line that crosses the viewport in two points is drawn; lines that
						// miss it or touch one corner are skipped.
						if (count == 4)
						{
							MapRenderer.drawLine(graphics, buff[0], buff[1], buff[2], buff[3]);
						}
					}
				}
			}
		}

		/*
		 * Draw what is in the path for the overlay.
		 */
		graphics.setStroke(1, true);

		graphics.save();
		projection.applyTransform(graphics);

		if (this.overlay != null && this.overlay.pathList != null)
		{
			final int psize = (int) projection.toWorldLength(graphics.getDip100() * 0.5);
			for (final EdgeSegment buffer : this.overlay.pathList)
			{
				MapRenderer.drawEdgeHighlight(graphics, buffer, psize);
			}
		}

		// The state saved before the overlay paths is restored only when the controller reports
		// that it accepted the frame.
		if (this.dataSource.canAccept(graphics, projection, this.displayProfile))
		{
			graphics.restore();
		}

		final Editable2 clientFilter = this.strategy.getLayout();
		this.drawingActive = (clientFilter != null) && this.canvas.isRendering();

		if (clientFilter != null || this.hover != null || this.highlight != null)
		{
			graphics.save();
			projection.applyTransform(graphics);
			graphics.setColor(RenderDefaults.fillColor);
			graphics.setAlpha(0.5f);

			if (clientFilter != null)
			{
				this.drawItems(graphics, level, clientFilter);
			}

			if (this.anchor != null)
			{
				final double[] position = this.anchor.getPoint();
				graphics.drawRect(position[0] - 10 / projection.scale,
						position[1] - 10 / projection.scale, 20 / projection.scale, 20 / projection.scale,
						false);
			}

			if (this.hover != null)
			{
				this.drawItems(graphics, level, this.hover);
			}

			if (this.highlight != null)
			{
				graphics.setColor(0xFF4CB4DD);
				this.drawItems(graphics, level, this.highlight);
			}

			graphics.setAlpha((1));
			graphics.restore();

			if (clientFilter != null && this.strategy.acceptsInput(this.canvas.isRendering()))
			{
				final Tool hm = this.dataSource.getMode();
				if (hm == null || hm.isIdle())
				{
					final List<Painter> hots = this.strategy.listHotspots();
					if (hots != null)
					{
						for (final Painter hot : hots)
						{
							hot.paint(graphics, this);
						}
					}
				}
			}
		}

		this.dataSource.setChanged(false);

		if (this.debugOverlay != null)
		{
			// a debug overlay cannot be painted
			this.canvas.getWidth();
			this.canvas.getHeight();
			throw null;
		}

		final int cows = RenderDefaults.visibleRows(this.displayProfile);
		if (cows > 0)
		{
			final Vector3 zero = projection.toScreenCopy(0, 0);
			zero.translate(this.displayProfile.getOffsetX(), this.displayProfile.getOffsetY());

			double drawScale = projection.scaleLength(RenderDefaults.defaultZoom);
			{
				final double max = Math.max(this.canvas.getWidth(), this.canvas.getHeight());
				if (max > 0 && drawScale > 0)
				{
					// The grid step is doubled until there are at most cows cells across the
					// longer side; with a width of 1000, cows 10 and a step of 25, it grows to
					// 100.
					while (max / drawScale > cows)
					{
						drawScale *= 2;
					}

					// The grid origin is folded into [0, drawScale) so the first line lands on the
					// screen.
					double x1 = zero.originX % drawScale, y1 = zero.originY % drawScale;
					if (x1 < 0)
					{
						x1 += drawScale;
					}
					if (y1 < 0)
					{
						y1 += drawScale;
					}

					if (RenderDefaults.zoomMode == 2)
					{
						/*
						 * refine the grid while it has fewer than four divisions, and move by the same amount
						 */
						while (max / drawScale < 4.0)
						{
							drawScale /= 2;

							if (x1 > drawScale)
							{
								x1 -= drawScale;
							}
							if (y1 > drawScale)
							{
								y1 -= drawScale;
							}
						}

						RenderDefaults.cachedZoom = projection.toWorldLength(drawScale);
					}

					graphics.setAlpha(0.25f);
					graphics.setColor(0x444444);
					graphics.setStroke(1, false);
					graphics.drawGrid(this.canvas.getWidth(), this.canvas.getHeight(),
							x1,
							y1,
							drawScale, this.displayProfile.getOffsetX(), this.displayProfile.getOffsetY());
					graphics.setAlpha(1);
				}
			}

			this.displayProfile.setGridSize(projection.toWorldLength(drawScale));
		}
		else
		{
			this.displayProfile.setGridSize(0);
		}

		this.displayProfile.drawStatus(graphics, this);

		if (this.displayProfile.isFilled())
		{
			final boolean autoSave = RenderDefaults.autoSave;
		}
	}

	/**
	 * Requests a repaint unless an animation is running. A forced repaint also clears the overlay.
	 */
	public void invalidate(final boolean force)
	{
		// A forced repaint drops the overlay, so guide lines last only until the next forced
		// invalidate.
		if (force)
		{
			this.overlay = null;
		}
		if (!this.strategy.isAnimating())
		{
			this.canvas.setCacheMode(force);
		}
	}

	/**
	 * Repaints only if no transition is running.
	 */
	public void repaintIfNeeded()
	{
		if (!this.strategy.isAnimating())
		{
			this.canvas.startScribble();
		}
	}

	public void markDirty()
	{
		this.needsRedraw = true;
	}

	/**
	 * Scales the zoom by a factor (normally from the mouse wheel), keeping the world point under the given screen
	 * position at the given centre position.
	 */
	public void zoomAt(final float accelerate, final float xPos, final float yPos, final float xCenter,
			final float yCenter)
	{
		final Viewport to = this.getProjection();
		if (to == null)
		{
			return;
		}

		// The world point under the pointer is taken before the zoom changes, then mapped back
		// after, and the offset moves it onto the given centre point.
		final Vector3 mouse = to.toWorld(xPos, yPos);
		this.strategy.setZoom(this.strategy.getZoom() * accelerate);
		// A second updateViewport applies the new offset to the projection.
		this.updateViewport();
		final Vector3 mouse2 = to.toScreenPoint(mouse);
		this.strategy.setOffset(this.strategy.getOffsetX() + xCenter - mouse2.originX,
				this.strategy.getOffsetY() + yCenter - mouse2.originY);
		this.updateViewport();
	}

	public void setLabelsEnabled(final boolean labelsEnabled)
	{
		this.labelsEnabled = labelsEnabled;
	}

	/**
	 * Sets the render panel's data source
	 */
	public void setDataSource(final PlanController cone)
	{
		this.dataSource = cone;

		// A level without rooms is fitted to its level area at once, with no margin.
		if (this.model.getSelectedLevel().rooms.isEmpty())
		{
			this.zoomToTrail(this.model.getSelectedLevel()
					.getLevelArea(true, true, true, RenderDefaults.drawMode), 0);
		}
	}

	public void showLayer(final Editable2 layer, final boolean visible)
	{
		this.canvas.onSelectionChanged(layer, visible);
	}
}
