/*
 * Handles the level's background image. The four-argument constructor imports an image: an
 * existing background item only gets the new path, while a new one is made as a locked, 30%
 * transparent texture 1000 wide, turned by the given degrees and centred on the rooms. The boolean
 * constructor skips importing and only opens the background menu. In both cases, unless this is
 * the close variant or the level has no background, the background layer is shown and a hit with
 * close, delete, scale, position and mirror tools is written to line_y[0]. The close variant
 * instead trims the image cache and stops dragging.
 */
package app.command;

import app.chart.shape.Furniture;
import app.chart.shape.TransparentItem;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.floorplan.edge.ImageCache;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import pl.logic.houseplancreator.R;

/**
 * Imports an image as the level background, or shows the background
 * context menu. The close variant trims the image cache and stops dragging.
 */
public class BackgroundCommand extends EmptyCommand {
	/**
	 * True only for the importing variant, which is also the only one that reports itself
	 * undoable.
	 */
	private final boolean visible;
	/**
	 * True only for the close tool that execute puts in the menu.
	 */
	private final boolean close;
	private final String imagePath;
	private final int imageWidth;
	private final int imageHeight;
	private final float rotationDegrees;
	/**
	 * When true the first menu slot is null, so no close entry is offered.
	 */
	private final boolean withoutClose;

	public BackgroundCommand(String imagePath, int imageWidth, int imageHeight, float rotationDegrees) {
		this(true, false, imagePath, imageWidth, imageHeight, rotationDegrees, true);
	}

	public BackgroundCommand(boolean useBackground) {
		this(false, false, null, 0, 0, 0, useBackground);
	}

	private BackgroundCommand(boolean visible, boolean close, String imagePath, int imageWidth, int imageHeight,
							  float rotationDegrees, boolean withoutClose) {
		this.visible = visible;
		this.close = close;
		this.imagePath = imagePath;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.rotationDegrees = rotationDegrees;
		this.withoutClose = withoutClose;

	}


	@Override
	public boolean execute(PlanController controller, Plan plan, Level level, MapRenderer view, PlanHit[] line_y) {
		if (this.visible) {
			// A width of 0 or less gets an error message instead of an import, which also keeps
			// the division below from dividing by zero.
			if (this.imageWidth > 0) {
				TransparentItem floor = (TransparentItem) level.furniture.background;
				if (floor == null) {
					floor = (TransparentItem) Furniture.FurnitureType.TEXTURE_RECT.createAtCenter(level.furnitureList, this.imagePath, 0.0D, 0.0D);
					floor.setUrl(this.imagePath);
					// Keeps the image's aspect at width 1000 in integer arithmetic: 800x600 gives
					// 1000*600/800 = 750, and 3x1 gives 333.
					floor.setSize(1000.0D, 1000 * this.imageHeight / this.imageWidth);
					floor.setTransparency(0.3F);
					floor.setLocked(true);
					floor.setBackground(true);
					floor.setAngle(Math.toRadians(this.rotationDegrees));
					level.furniture.background = floor;
					// With no rooms the item keeps the position it was created at.
					BoundingBox box = level.getRoomBounds();
					if (box != null) {
						floor.setPosition(box.getCenterX(), box.getCenterY());
					}
				} else {
					// An existing background keeps its size, position, angle and transparency;
					// only the image path changes.
					floor.setUrl(this.imagePath);
				}

				floor.invalidate();
				floor.updateGeometry();
				view.zoomToTrail(floor.outline, 0.0D);
				view.invalidate(true);
			} else {
				controller.showMessage(R.string.command_background_error, false);
			}
		}

		// Read again because the import above may have just set it; the menu path relies on this
		// too.
		TransparentItem floor = (TransparentItem) level.furniture.background;
		if (this.close || floor == null) {
			ImageCache.trimCache();
			controller.stopDrag();
		} else {
			view.switchLayer(floor, true);
			PlanHit.HitType type = PlanHit.HitType.BACKGROUND;
			Tool[] tools = new Tool[]{this.withoutClose ? null : new BackgroundCommand(false, true, null, 0, 0, 0, false),
					new DeleteFurnitureCommand(floor), new BackgroundScaleCommand(floor),
					new BackgroundPositionCommand(floor), new MirrorCommand(floor, true)};
			line_y[0] = new PlanHit(0.0D, type, floor, tools);
			// The menu still opens when the background is hidden, with a message saying so.
			if (plan.isHideBackground()) {
				controller.showMessage(R.string.command_background_hidden, false);
			}
		}

		return true;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_image;
	}

	@Override
	public int getLabel() {
		return R.string.command_background_short;
	}

	@Override
	public boolean isUndoable(Tool.Trigger trigger) {
		return this.visible;
	}
}
