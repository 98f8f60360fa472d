/*
 * Routes pointer, slider and scroll input from the view to the active Tool, and keeps an undo
 * history of compressed plan snapshots that is shared by all controller instances. Most input
 * methods pass the event to the tool and feed its finished flag into endMode, which sets map mode,
 * finishes the tool, saves a snapshot for undoable tools and clears selection and toolbar state.
 * setMode is the entry point for tools: it lets the tool prepare, ends any running tool, treats
 * UndoCommand and RedoCommand as steps through the history rather than as a new mode, and then
 * runs execute. The selection, toolbar and move handlers are set after construction, and several
 * methods call them without a null check.
 */
package app.command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.command.Tool.Outcome;
import app.command.Tool.Response;
import app.command.Tool.Trigger;
import app.core.NullOutputStream;
import app.document.model.FormField;
import app.drawing.BoundingBox;
import app.drawing.RenderDefaults;
import app.drawing.RenderStyle;
import app.drawing.Viewport;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.hit.PlanHit;
import app.floorplan.hit.PlanHit.HitFilter;
import app.floorplan.hit.PlanHit.HitType;
import app.render.Canvas2;
import app.render.Canvas2.Host;
import com.ml.planik.view.colorpicker.SliderListener;
import pl.logic.houseplancreator.R;

/**
 * Controller managing the plan view and edits.
 */
public final class PlanController implements SliderListener {
	/**
	 * Settings object this controller was built with; exposed as-is and never reassigned.
	 */
	public final Settings2 document;

	public interface ControllerListener {
		void onChanged();

		boolean onToggle(boolean clear);

		void onControllerSet(PlanController controller);

		void onPagesAdded(ArrayList<FormField> fields, String cb, int anchor, int dx, int dy);
	}

	/**
	 * Static so the history outlives a single controller; it is replaced when a store with a
	 * different key arrives.
	 */
	private static UndoCache undoCache;
	private static String lastKey;
	private final Plan plan;
	private StateStore store;
	private final ControllerListener listener;
	/**
	 * Version treated as saved; isChanged compares against it, and markSaved moves it to the
	 * current entry.
	 */
	private long lastVersion;
	private final Host view;
	/**
	 * Room bounds of the selected level from refreshPlan; withPending returns them while an
	 * exclusive tool runs.
	 */
	private BoundingBox cachedPlan;
	private Tool mode;
	private ToolbarHandler toolbarHandler;
	private SelectionHandler handler;
	private MoveHandler moveHandler;

	/**
	 * Linear history: position indexes the current entry, limit is one past the last redoable
	 * entry, and size is a running byte total used for eviction.
	 */
	private static final class UndoCache {
		private final List<SnapshotEntry> entries = new ArrayList<>();
		private int position = -1;
		private int limit;
		private int size;
		/**
		 * writes counts snapshots since the last store write; with threshold 3, the first two
		 * calls return early and the third writes and resets.
		 */
		private int writes, threshold = 3;

		// persists every threshold-th snapshot to the store
		private void notifyStore(final StateStore store, final String title, final byte[] data, final PlanController controller) {
			if (store == null) return;
			writes++;
			if (writes < threshold) return;
			store.storeData(title, data);
			writes = 0;
			controller.markSaved();
		}

		long save(final Plan plan, final StateStore store, final int index, final PlanController controller) {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final long version = CompressedExporter.writeCompressed(plan, bos);
			final byte[] data = bos.toByteArray();
			// A plan whose version equals the current entry's adds nothing and does not count
			// toward the store threshold.
			if (position != -1 && entries.get(position).version == version)
				return version;
			position++;
			final SnapshotEntry entry = new SnapshotEntry(data, version, index);
			if (position == entries.size())
				entries.add(entry);
			else {
				entries.set(position, entry);
				// A save made after an undo overwrites the next slot and drops every later entry,
				// so redo is impossible after a fresh edit.
				final List<SnapshotEntry> rest = entries.subList(position + 1, entries.size());
				rest.clear();
				size = 0;
				for (final SnapshotEntry e : entries)
					size += e.data.length;
			}
			// After any save limit is position + 1, so canRedo stays false until an undo.
			limit = position + 1;
			size += data.length;
			// Oldest entries are evicted while the total exceeds 20 * 1024 * 1024 bytes; position
			// and limit shift down by one per removal so they keep pointing at the same snapshots.
			while (size > 1024 * 1024 * 20 && !entries.isEmpty()) {
				final SnapshotEntry e = entries.get(0);
				size -= e.data.length;
				entries.remove(0);
				position--;
				limit--;
			}
			notifyStore(store, plan.getTitle(), data, controller);
			return entry.version;
		}

		void saveIfEmpty(final Plan plan, final StateStore store, final int index, final PlanController controller) {
			if (entries.isEmpty())
				save(plan, store, index, controller);
		}

		long currentVersion() {
			// Returns -1 when the history holds no snapshot.
			return position == -1 ? -1 : entries.get(position).version;
		}

		boolean hasCurrent() {
			return position >= 0;
		}

		boolean canRedo() {
			return position < limit - 1;
		}

		boolean canUndo() {
			// Requires position > 0, so the oldest kept snapshot is the furthest undo reaches.
			return position > 0;
		}

		/**
		 * redo and undo move position first and then reparse that snapshot into the same Plan;
		 * callers check canRedo or canUndo beforehand. The returned page index is the palette
		 * index stored with the snapshot.
		 */
		int redo(final Plan plan, final StateStore store, final PlanController controller) {
			final SnapshotEntry e = entries.get(++position);
			PlanParser.parseStream(new ByteArrayInputStream(e.data), plan, IdGenerator.DEFAULT);
			notifyStore(store, plan.getTitle(), e.data, controller);
			return e.pageIndex;
		}

		int undo(final Plan plan, final StateStore store, final PlanController controller) {
			final SnapshotEntry e = entries.get(--position);
			PlanParser.parseStream(new ByteArrayInputStream(e.data), plan, IdGenerator.DEFAULT);
			notifyStore(store, plan.getTitle(), e.data, controller);
			return e.pageIndex;
		}
	}

	/**
	 * One history entry: compressed plan bytes, the version writeCompressed returned for them, and
	 * the palette index active when saved.
	 */
	private static final class SnapshotEntry {
		final byte[] data;
		final long version;
		final int pageIndex;

		SnapshotEntry(final byte[] data, final long version, final int pageIndex) {
			this.data = data;
			this.version = version;
			this.pageIndex = pageIndex;
		}
	}

	/**
	 * Without a store, the undo cache is created only when none exists yet. undoCache stays static,
	 * so later undo or save calls reuse a cache left by an earlier controller when there is one.
	 */
	public PlanController(final Settings2 doc, final Plan plan, final Host view, final StateStore store, final ControllerListener listener) {
		this.document = doc;
		this.listener = listener;
		this.plan = plan;
		this.view = view;
		this.store = store;
		// With a store, a new history starts when none exists or the key changed; a history for
		// the same key is reused and seeded only if it has no current entry. The seed snapshot is
		// saved with a null store, so it never writes and never calls markSaved.
		if (store != null) {
			if (undoCache == null || !store.getKey().equals(lastKey)) {
				undoCache = new UndoCache();
				undoCache.saveIfEmpty(plan, null, -1, this);
			} else if (!undoCache.hasCurrent()) {
				undoCache.saveIfEmpty(plan, null, -1, this);
			}
			lastKey = store.getKey();
			lastVersion = undoCache.currentVersion();
		} else if (undoCache == null) {
			undoCache = new UndoCache();
			undoCache.saveIfEmpty(plan, null, -1, this);
			lastVersion = undoCache.currentVersion();
		}
	}

	/**
	 * When finished is false, only map mode is set, staying on when there is no tool or the tool
	 * keeps it. Otherwise the tool's finish runs before the snapshot so its last edits are saved,
	 * tagged with the canvas palette index, and the mode is cleared last before the listener is
	 * told.
	 */
	private void endMode(final boolean finished, final boolean save) {
		view.getCanvas().setMapMode(finished || mode == null || mode.keepsMapMode());
		if (!finished) return;
		if (mode != null)
			mode.finish(plan.getSelectedLevel(), this);
		if (save && (mode == null || mode.isUndoable(Trigger.ANY)))
			undoCache.save(plan, store, view.getCanvas().getPaletteIndex(), this);
		if (handler != null) handler.clearSelection();
		resetPending(false);
		if (toolbarHandler != null &&
				(mode == null || mode.isUndoable(Trigger.ANY)))
			toolbarHandler.reset();
		mode = null;
		if (listener != null)
			listener.onControllerSet(this);
	}

	public void release(final double x, final double y, final int width, final int height) {
		if (mode != null)
			endMode(mode.onPress(plan, plan.getSelectedLevel(), view.getCanvas(), x, y, width, height), true);
	}

	public boolean tap(final double x, final double y) {
		// Both flags are read before endMode can clear mode; the return value is true only when no
		// tool was active.
		final boolean empty = mode == null;
		final boolean release = mode != null && mode.isUndoable(Trigger.RELEASE);
		if (mode != null)
			endMode(mode.onPress(this, plan, plan.getSelectedLevel(), view.getCanvas(), x, y), true);
		if (toolbarHandler != null && release)
			toolbarHandler.setEnabled(true);
		if (handler != null)
			handler.setActive(true);
		return empty;
	}

	/**
	 * Tells the selection handler that the plan changed; force refreshes it at once instead of
	 * throttled.
	 */
	public void setChanged(final boolean force) {
		if (handler != null)
			handler.setActive(force);
	}

	public void markSaved() {
		// Called from notifyStore after each store write, so a persisted snapshot counts as saved.
		lastVersion = undoCache.currentVersion();
		if (listener != null)
			listener.onControllerSet(this);
	}

	public boolean selectAt(final PlanHit hit) {
		if (mode == null) return false;
		final Outcome res = mode.onPointerMove(plan, plan.getSelectedLevel(), view.getCanvas(), this, hit);
		// The tool's outcome carries two flags: finished ends the mode, handled is what the caller
		// receives.
		endMode(res.finished, true);
		return res.handled;
	}

	public void redraw(final long levelId, final boolean clear) {
		view.getCanvas().setSession(plan.selectLevel(levelId), clear);
		// An active tool is replaced by a NoCommand through setMode, which keeps the old tool's
		// repeat flag.
		if (isModeActive())
			setMode(new NoCommand(mode.canRepeat()));
		if (clear && !view.getCanvas().isSuppressed()) {
			final PlanHit hit = PlanHit.forLevel(plan.getSelectedLevel());
			toolbarHandler.setSelection(hit);
			handler.setSelection(hit);
		}
		handler.clearSelection();
		view.setCacheMode(true);
	}

	public void setKeepScreenOn(final boolean keep) {
		view.setKeepScreenOn(keep);
	}

	public void setToolbarHandler(final ToolbarHandler toolbarHandler) {
		this.toolbarHandler = toolbarHandler;
	}

	public void showToolbar(final PlanHit hit) {
		if (hit != null) {
			handler.setSelection(hit);
			// ONLY_TOOLBAR hits reach the selection handler but not the toolbar.
			if (hit.type != HitType.ONLY_TOOLBAR)
				toolbarHandler.setSelection(hit);
		}
	}

	public void applyStyle(final PlanHit hit, final boolean confirm) {
		// A null hit clears the canvas selection and layer; otherwise the owner's catalog and
		// walls are selected and its layer set at the hit anchor.
		if (hit == null) {
			view.getCanvas().clearSelection();
			view.getCanvas().switchLayer(null, confirm);
		} else {
			view.getCanvas().applySelection(hit.owner.getCatalog(), hit.owner.getWalls(plan, plan.getSelectedLevel()));
			view.getCanvas().setLayer(hit.owner, hit.anchor, confirm);
		}
		if (mode != null && mode.isPersistent())
			setMode(new NoCommand(mode.canRepeat()));
		handler.setSelection(hit);
		toolbarHandler.setSelection(hit);
		if (hit != null && hit.forced) toolbarHandler.attach(this);
		// isReady is called here for any hit other than a level hit, and its result is ignored.
		if (hit == null || hit.type != HitType.LEVEL) {
			handler.isReady();
		}
	}

	public void setMoveHandler(final MoveHandler moveHandler) {
		this.moveHandler = moveHandler;
	}

	public void setSelectionHandler(final SelectionHandler handler) {
		this.handler = handler;
	}

	public void setUnit(final Plan.LengthUnit unit) {
		// The unit is a static drawing default, so it applies to every canvas before this one
		// refreshes.
		RenderDefaults.drawMode = unit;
		view.getCanvas().refreshView();
		toolbarHandler.refresh();
	}

	public void finishEdit() {
		if (!view.getCanvas().isSuppressed())
			applyStyle(PlanHit.forLevel(plan.getSelectedLevel()), true);
		handler.stop();
	}

	public void setStatus(final int status) {
		toolbarHandler.setMode(status);
	}

	public void stopMoves() {
		moveHandler.start();
	}

	void refreshPlan() {
		final Level level = plan.getSelectedLevel();
		// Without a selected level, cachedPlan keeps its previous bounds.
		if (level == null) return;
		cachedPlan = level.getRoomBounds();
	}

	@Override
	public void onValueChanged(final double progress) {
		// Slider progress becomes a tool update, and the tool's result decides whether the mode
		// ends.
		if (mode != null)
			endMode(mode.update(plan, plan.getSelectedLevel(), view.getCanvas(), this, progress),
					true);
	}

	public void resetPending(final boolean wall) {
	}

	@Override
	public void onReset() {
		// A tap at the origin ends an active tool through its onPress result.
		tap(0, 0);
	}

	public boolean cancelAction() {
		// Checks run in a fixed order, keyboard, tool, selection and then layer, and the first one
		// that handles the cancel returns true.
		if (toolbarHandler.hideKeyboard()) return true;
		if (mode != null && mode.onTap(this)) return true;
		if (cancelSelection()) return true;
		if (view.getCanvas().getLayer() != null) {
			applyStyle(null, false);
			return true;
		}
		return false;
	}

	public void checkRoom() {
		final Level level = plan.getSelectedLevel();
		if (level.getRoomCount() == 0)
			setMode(new AddRoomCommand());
	}

	public void drag(final double x, final double y, final int dx, final int dy) {
		// Read before endMode can clear mode; while dragging a drag-undoable tool, the toolbar and
		// the selection handler are disabled.
		final boolean canDrag = mode != null && mode.isUndoable(Trigger.DRAG);
		if (mode != null)
			endMode(mode.onDrag(plan, plan.getSelectedLevel(), view.getCanvas(), x, y, dx, dy), true);
		onLayout(dx, dy);
		if (toolbarHandler != null && canDrag)
			toolbarHandler.setEnabled(false);
		if (handler != null && canDrag)
			handler.setActive(false);
	}

	public boolean canAccept(final Canvas2 canvas, final Viewport port, final RenderStyle rs) {
		// With no tool the overlay is always accepted.
		return mode == null || mode.drawOverlay(canvas, port, rs);
	}

	public void addPages(final ArrayList<FormField> fields, final String cb, final int anchor, final int dx, final int dy) {
		listener.onPagesAdded(fields, cb, anchor, dx, dy);
	}

	public void setMode(final Tool mode) {
		if (this.mode == mode) return;
		final PlanHit[] sel = new PlanHit[1];
		// When prepare refuses, any hit it left in sel is shown and the current mode stays as it
		// was.
		if (!mode.prepare(this, sel)) {
			showToolbar(sel[0]);
			return;
		}
		if (this.mode != null)
			endMode(true, true);
		if (!mode.canRepeat())
			cancelSelection();
		boolean canDrag = false;
		// Undo and redo never become the mode; they restore a snapshot, reapply its palette index,
		// move to the default level and clear both selections.
		if (mode instanceof UndoCommand) {
			if (undoCache.canUndo()) {
				final int pageIndex = undoCache.undo(plan, store, this);
				view.getCanvas().setPalette(pageIndex);
			}
			view.getCanvas().setSession(plan.findDefaultLevel(), true);
			handler.setSelection(null);
			toolbarHandler.setSelection(null);
		} else if (mode instanceof RedoCommand) {
			if (undoCache.canRedo()) {
				final int pageIndex = undoCache.redo(plan, store, this);
				view.getCanvas().setPalette(pageIndex);
			}
			view.getCanvas().setSession(plan.findDefaultLevel(), true);
			handler.setSelection(null);
			toolbarHandler.setSelection(null);
		} else {
			// Only ordinary tools become the mode, and this flag is also the save argument of
			// endMode, so undo and redo never add a snapshot.
			canDrag = true;
			this.mode = mode;
		}
		if (!mode.keepsFrame())
			view.showColorPicker(false, null, 0, this);
		// Reset so the hit shown afterwards comes only from execute.
		sel[0] = null;
		endMode(mode.execute(this, plan, plan.getSelectedLevel(), view.getCanvas(), sel),
				canDrag);
		showToolbar(sel[0]);
		refreshPlan();
		// A tool that finished inside execute leaves mode null, and the view then returns to cache
		// mode.
		if (this.mode == null)
			view.setCacheMode(true);
	}

	public boolean undoMode(final boolean undo) {
		return listener.onToggle(undo);
	}

	public BoundingBox withPending(final BoundingBox box) {
		return mode != null && mode.isExclusive() && cachedPlan != null ? cachedPlan : box;
	}

	public Tool getMode() {
		return mode;
	}

	public HitType[] getFilters() {
		return mode == null ? null : mode.getFilter();
	}

	public HitFilter getEditFilter() {
		return mode == null ? null : mode.getHitFilter();
	}

	public Host getCanvasHolder() {
		return view;
	}

	public boolean cancelSelection() {
		if (handler.isReady()) {
			applyStyle(null, false);
			return true;
		}
		return false;
	}

	public boolean hasMoves() {
		return moveHandler.isActive();
	}

	public void stopDrag() {
		listener.onChanged();
	}

	public boolean isModeActive() {
		// A tool counts as active when it is undoable on any trigger or instant.
		return mode != null && (mode.isUndoable(Trigger.ANY) || mode.isInstant());
	}

	public boolean runMode(final Tool tool) {
		return tool.isAvailable(this, plan, plan.getSelectedLevel(), view.getCanvas());
	}

	public boolean isChanged() {
		final long version;
		if (mode == null)
			version = undoCache.currentVersion();
		else
			version = CompressedExporter.writeCompressed(plan, new NullOutputStream());
		return lastVersion != version;
	}

	public boolean canRedo() {
		return undoCache.canRedo();
	}

	public boolean canUndo() {
		return undoCache.canUndo();
	}

	public boolean scrollBy(final double count) {
		// Without a tool the toolbar is attached and false returned; tools whose response is NO
		// also return false.
		if (mode == null)
			toolbarHandler.attach(this);
		if (mode != null) {
			final Response response = mode.getResponse();
			if (response != Response.NO) {
				double nval = count;
				// For DOOR responses a nonzero offset is added and shown in a message: a count of
				// 80 with offset 10 becomes 90.
				if (response == Response.DOOR && RenderDefaults.offsetValue != 0) {
					nval += RenderDefaults.offsetValue;
					showMessage(R.string.settings_bt_doorwidth_offset_message, false,
							RenderDefaults.drawMode.formatLengthWithUnit(RenderDefaults.offsetValue, true));
				}
				// The toolbar gets the value first, and the tool is updated only when the toolbar
				// does not consume it.
				if (!toolbarHandler.onScroll(nval))
					endMode(mode.update(plan, plan.getSelectedLevel(), view.getCanvas(), this, nval),
							true);
				return true;
			}
		}
		return false;
	}

	public void refreshSelection(final boolean toolbar) {
		if (toolbar)
			toolbarHandler.setSelection(PlanHit.forLevel(plan.getSelectedLevel()));
		handler.clearSelection();
	}

	public void showMessage(final int resId, final boolean showCancel, final String... args) {
		view.showToast(resId, showCancel, args);
	}

	/**
	 * getKey identifies the document; when it differs from the last key seen, the static undo
	 * history is replaced.
	 */
	public interface StateStore {
		void storeData(String name, byte[] data);

		String getKey();
	}

	public void onLayout(final int w, final int h) {
	}

	public interface MoveHandler {
		boolean isActive();

		void start();
	}

	public interface SelectionHandler {
		void stop();

		void setActive(boolean active);

		boolean isReady();

		void setSelection(PlanHit hit);

		void clearSelection();
	}

	public interface ToolbarHandler {
		boolean onScroll(double val);

		void reset();

		void setEnabled(boolean enable);

		boolean hideKeyboard();

		void setSelection(PlanHit hit);

		void attach(PlanController controller);

		void setMode(int mode);

		void refresh();
	}
}
