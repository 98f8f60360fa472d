package app.command;

import java.io.ByteArrayInputStream;

import app.chart.shape.Furniture;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.MapRenderer;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Editable2.EditAction;
import app.floorplan.edge.Room;
import app.floorplan.edge.Vector3;
import app.floorplan.edge.XmlElement;
import app.floorplan.hit.PlanHit;
import app.measure.label.StyledLabel;
import app.render.Canvas2;

/**
 * Paste an item.
 */
public final class ImportCommand extends NoOpBaseCommand {
	private final String data;
	private Tool delegate;
	/**
	 * True only for furniture and labels; imported rooms and unrecognized data leave map mode off
	 * when this command ends.
	 */
	private boolean loaded;
	private final double posX;
	private final double posY;
	private final String name;

	public ImportCommand(final String data, final double posX, final double posY, final String name) {
		this.data = data;
		this.posX = posX;
		this.posY = posY;
		this.name = name;
	}

	@Override
	public boolean onPress(final PlanController controller, final Plan plan, final Level level, final MapRenderer map, final double x, final double y) {
		return delegate.onPress(controller, plan, level, map, x, y);
	}

	@Override
	public boolean isExclusive() {
		return delegate.isExclusive();
	}

	@Override
	public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer canvas, final PlanHit[] itemHit) {
		// A remapping id generator gives pasted elements fresh ids, so they do not collide with
		// ids already in the plan.
		final XmlElement elem = PlanParser.parseLevelStream(new ByteArrayInputStream(data.getBytes()), plan, new IdGenerator.RemappingIdGenerator());
		if (elem instanceof Room) {
			final Room room = (Room) elem;
			final double[] offset = AddRoomCommand.computePosition(plan, level, canvas, true);
			final BoundingBox box = room.computeBounds(plan, level);
			// Moves the room so its bounding box's minimum corner lands on the computed offset.
			// The cut tool is then centered on the room: offset plus half the width and half the
			// height.
			room.moveTo(room.getX() - box.getMinX() + offset[0], room.getY() - box.getMinY() + offset[1]);
			delegate = new RoomCutTool(room, offset[0] + box.getWidth() / 2, offset[1] + box.getHeight() / 2);
			for (final Furniture piece : room.getFurniture()) {
				// Tagged furniture changes room data, so the room manager cache is invalidated.
				if (piece.hasTag())
					level.roomManager.invalidate();
				piece.update(level, EditAction.CLONE_FURNITURE);
			}
		} else if (elem instanceof Furniture) {
			loaded = true;
			final Furniture furniture = (Furniture) elem;
			if (!Geometry.isBlank(name))
				furniture.setCustName(name);
			furniture.update(level, EditAction.CLONE_FURNITURE);
			furniture.setPosition(posX, posY);
			furniture.updateGeometry();
			delegate = new FurniturePlacementCommand(furniture, posX, posY, true);
			if (furniture.hasTag())
				level.roomManager.invalidate();
		} else if (elem instanceof StyledLabel) {
			loaded = true;
			final StyledLabel label = (StyledLabel) elem;
			label.setOrigin(posX, posY);
			delegate = new LabelTool(label, new Vector3(posX, posY));
		} else
			return true;
		return delegate.execute(controller, plan, level, canvas, itemHit);
	}

	@Override
	public boolean onDrag(final Plan plan, final Level level, final MapRenderer map, final double x, final double y, final int dx, final int dy) {
		return delegate.onDrag(plan, level, map, x, y, dx, dy);
	}

	@Override
	public boolean keepsMapMode() {
		return loaded;
	}

	@Override
	public boolean drawOverlay(final Canvas2 canvas, final Viewport viewport, final RenderStyle rs) {
		return delegate.drawOverlay(canvas, viewport, rs);
	}
}
