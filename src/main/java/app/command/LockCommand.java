/*
 * Toggles one kind of lock on an item's dimension settings, and reports a label and a lock or
 * unlock icon for it. Each LockType constant pairs a label resource with its own getter and
 * setter. execute flips whatever isLocked reads, pushes the change to the level when the item is a
 * Mapper, and then redraws the canvas.
 */
package app.command;

import app.drawing.MapRenderer;
import app.floorplan.edge.Level;
import app.floorplan.edge.LevelDimSettings;
import app.floorplan.edge.Mapper;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.overlay.path.DimensionLine;
import pl.logic.houseplancreator.R;

/**
 * Lock/Unlock items.
 */
public final class LockCommand extends EmptyCommand {
	private final LockType lockType;
	private final LevelDimSettings item;

	public LockCommand(final LevelDimSettings item, final LockType lockType) {
		this.item = item;
		this.lockType = lockType;
	}

	/**
	 * Each constant reads and writes one flag of the settings. LENGTH uses the same size flag as
	 * SIZE, so toggling either one changes what both report.
	 */
	public enum LockType {
		MOVE(R.string.command_lock_move) {
			@Override
			boolean isLocked(final LevelDimSettings item) {
				return item.isMoveLocked();
			}

			@Override
			void setLocked(final LevelDimSettings item, final boolean lock) {
				item.setMoveLocked(lock);
			}
		},
		SIZE(R.string.command_lock_size) {
			@Override
			boolean isLocked(final LevelDimSettings item) {
				return item.isSizeLocked();
			}

			@Override
			void setLocked(final LevelDimSettings settings, final boolean lock) {
				settings.setSizeLocked(lock);
			}
		},
		ROTATE(R.string.command_lock_rotate) {
			@Override
			boolean isLocked(final LevelDimSettings item) {
				return item.isRotateLocked();
			}

			@Override
			void setLocked(final LevelDimSettings settings, final boolean lock) {
				settings.setRotateLocked(lock);
			}
		},
		LENGTH(R.string.command_lock_length) {
			@Override
			boolean isLocked(final LevelDimSettings item) {
				return item.isSizeLocked();
			}

			@Override
			void setLocked(final LevelDimSettings settings, final boolean lock) {
				settings.setSizeLocked(lock);
			}
		};

		private final int labelRes;

		LockType(final int labelRes) {
			this.labelRes = labelRes;
		}

		abstract boolean isLocked(LevelDimSettings item);

		abstract void setLocked(LevelDimSettings item, boolean locked);
	}

	@Override
	public int getLabel() {
		return lockType.labelRes;
	}

	@Override
	public int getIcon() {
		// The icon is computed from the current state on each call, so it switches after every
		// execute.
		return lockType.isLocked(item) ? R.drawable.ic_action_lock : R.drawable.ic_action_unlock;
	}

	@Override
	public boolean execute(final PlanController controller, final Plan plan, final Level level, final MapRenderer canvas, final PlanHit[] itemHit) {
		// The new value is the negation of the current one, so repeated executes alternate between
		// locked and unlocked.
		lockType.setLocked(item, !lockType.isLocked(item));
		if (item instanceof Mapper) {
			// Only Mapper items are applied to the level; the item itself is passed again as the
			// anchor argument when it is a DimensionLine.Anchor, otherwise null.
			level.applyChange((Mapper) item, item instanceof DimensionLine.Anchor ? (DimensionLine.Anchor) item : null);
		}
		// The redraw happens even for items that are not Mappers, so the icon and the plan view
		// reflect the new lock.
		canvas.invalidate(true);
		return true;
	}

	@Override
	public boolean keepsMapMode() {
		return true;
	}
}
