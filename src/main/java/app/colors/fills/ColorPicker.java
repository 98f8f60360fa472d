/*
 * Records color and stroke edits on floorplan meshes and replays them with undo and redo. The host
 * picks a mesh with replaceSelection. It must pass a PointTransform to setHandle before any
 * slider, reset, drag or commit call uses it. changeIndex records a color change in History. In
 * modes 2 and 3, onValueChanged starts a stroke, dragTo collects points in the selected surface's
 * local coordinates, and commit turns them into a StrokeFill. applyHistory replays entries onto
 * rebuilt meshes, and serializeHistory with getPosition give back the list and cursor that the
 * constructor accepts.
 */
package app.colors.fills;

import android.opengl.Matrix;

import app.core.Entitlements;
import app.drawing.ColorPalette;
import app.floorplan.edge.Marking;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.render.AppServices.PointTransform;
import app.render.mesh.FloorplanMesh.Mesh;
import app.render.mesh.FloorplanMesh.RoomSurfaceMesh;

import com.ml.planik.view.colorpicker.SliderListener;

import floats.FloatList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColorPicker implements SliderListener {
	public static interface Host {
		void refresh();

		void setActiveMarks(int[] ai);
	}

	// Undo/redo list of changes; entries before cursor are applied
	private static class History {
		private final List<Fill>	entries;
		/**
		 * Number of valid entries; slots from count up to entries.size() are leftovers of an
		 * undone branch that push overwrites.
		 */
		private int					count;
		private int					cursor;
		/**
		 * Set by setMode so the next color change opens a new entry instead of updating the
		 * previous one; push clears it.
		 */
		private boolean				dirty;

		private History() {
			entries = new ArrayList<Fill>();
		}

		/**
		 * Rebuilds entries with Fill.parse, which throws on an unknown kind code or a non-numeric
		 * key; the cursor is taken as given, with no range check.
		 */
		private History(String[] ax, int i2) {
			this();
			String[] ai = ax;
			int i3 = ax.length;
			for (int i4 = 0; i4 < i3; i4++) {
				String dx = ai[i4];
				entries.add(Fill.parse(dx));
			}
			count = ax.length;
			cursor = i2;
		}

		/**
		 * Binds every entry to the plan element with its id; the bind call sits in the loop
		 * update, so it runs on each entry right after it is fetched.
		 */
		private void relink(Plan dx) {
			Map<Integer, XmlElement> map = Fill.indexById(dx);
			Fill ax;
			for (Iterator<Fill> iterator = entries.iterator(); iterator.hasNext(); ax.bind(map)) {
				ax = iterator.next();
			}
		}

		private boolean hasRedo() {
			return cursor < count;
		}

		private boolean hasUndo() {
			return cursor > 0;
		}

		/**
		 * Consecutive changes on one mesh collapse into one entry: if the entry just below the
		 * cursor is a color entry for this mesh and no mode change came between, only its start
		 * moves and its original end value stays for undo. Otherwise a new entry stores the mesh's
		 * current layer as the undo value.
		 */
		private void addOrUpdateColor(Mesh mesh, int i2) {
			if (!dirty && cursor > 0 && entries.get(cursor - 1).matches(Fill.Kind.COLOR, mesh.getType(), mesh.getRoomId())) {
				((LinkedColor) entries.get(cursor - 1)).setStart(i2);
				return;
			}
			LinkedColor linkedcolor = new LinkedColor(mesh, mesh.getLayer());
			linkedcolor.setStart(i2);
			push(linkedcolor);
		}

		private void addFill(StrokeFill fillstroke) {
			push(fillstroke);
		}

		/**
		 * Walks newest to oldest, so among entries matching this mesh only the newest one below
		 * the cursor is attached as active; the rest, redoable ones included, are attached
		 * inactive so they still know their mesh. Example: cursor 2, matches at 0, 1 and 3 gives
		 * entry 3 inactive, 1 active, 0 inactive.
		 */
		private void applyAll(Mesh mesh, PointTransform transform) {
			synchronized (entries) {
				boolean flag = true;
				for (int i2 = entries.size() - 1; i2 >= 0; i2--) {
					Fill entry = entries.get(i2);
					if (entry.matches(Fill.Kind.ANY, mesh.getType(), mesh.getRoomId())) {
						boolean flag2 = flag && i2 < cursor;
						entry.attach(mesh, flag2, transform);
						if (flag2) {
							flag = false;
						}
					}
				}
			}
		}

		/**
		 * The cursor advances only when the entry could reapply itself, so a color entry with no
		 * mesh yet leaves the redo pending.
		 */
		private void redo(PointTransform transform) {
			synchronized (entries) {
				if (cursor >= entries.size()) {
					return;
				}
				Fill entry = entries.get(cursor);
				if (entry.reattachStart(transform)) {
					cursor++;
				}
			}
		}

		/**
		 * Compact output keeps only applied entries, newest first, one per kind, index and
		 * subIndex as Fill.equals defines; full output keeps every counted entry in order, which
		 * is what the constructor needs to restore undo and redo.
		 */
		private String[] serialize(boolean compact) {
			if (compact) {
				Set<Fill> set = new HashSet<Fill>();
				List<String> arraylist = new ArrayList<String>();
				for (int i2 = cursor - 1; i2 >= 0; i2--) {
					Fill entry = entries.get(i2);
					if (!set.contains(entry)) {
						set.add(entry);
						arraylist.add(entry.serialize(compact));
					}
				}
				return arraylist.toArray(new String[arraylist.size()]);
			}
			String[] ai = new String[count];
			for (int i3 = 0; i3 < count; i3++) {
				Fill entry = entries.get(i3);
				ai[i3] = entry.serialize(compact);
			}
			return ai;
		}

		/**
		 * Writing at the cursor and setting count to it drops any redo tail: with five entries and
		 * two undone, cursor is 3, the push lands in slot 3 and count becomes 4.
		 */
		private void push(Fill entry) {
			if (cursor < entries.size()) {
				entries.set(cursor, entry);
			} else {
				entries.add(entry);
			}
			dirty = false;
			++cursor;
			count = cursor;
		}

		/**
		 * Shows the before-state of the entry just below the cursor; as in redo, the cursor moves
		 * only on success.
		 */
		private void undo(PointTransform transform) {
			synchronized (entries) {
				if (cursor <= 0) {
					return;
				}
				Fill entry = entries.get(cursor - 1);
				if (entry.reattachEnd(transform)) {
					cursor--;
				}
			}
		}
	}

	private Mesh		selected;
	private PointTransform	hitTester;
	private final Host		owner;
	/**
	 * Set by setMode; dragTo and commit act only in modes 2 and 3, and commit and onReset return
	 * it to 0.
	 */
	private int				mode	= 0;
	private boolean			hasGestures;
	/**
	 * Inverse of the selected surface's transform, recomputed in onValueChanged and used by dragTo
	 * to map hit points into surface-local coordinates.
	 */
	private final float[]	inverseMatrix	= new float[16];
	private final float[]	tempVector	= new float[4];
	/**
	 * Flat x,y pairs of the current stroke in surface-local coordinates, handed to Marking.toPath
	 * on commit.
	 */
	private final FloatList		velocityTracker	= new FloatList();
	/**
	 * Slider value truncated to int and passed to carveOpenings; setMode(3) sets it to -1.
	 */
	private int				frame;
	private float[]			lastPoint;
	private final boolean	editable;
	private final History	history;

	/**
	 * A null ax starts an empty history; saved entries with a null position start at cursor 0,
	 * leaving every entry redoable.
	 */
	public ColorPicker(Host host, String[] ax, Integer integer, Plan dx, Entitlements entitlements) {
		owner = host;
		editable = !dx.isReadonly();
		history = ax == null ? new History() : new History(ax, integer != null ? integer.intValue() : 0);
		hasGestures = entitlements.getPolygon();
		history.relink(dx);
	}

	/**
	 * Starts a fresh stroke: forgets the last point, flushes and resets the hit tester and, for a
	 * room surface, recomputes the inverse transform and clears the collected points.
	 */
	@Override
	public void onValueChanged(double d2) {
		frame = (int) d2;
		lastPoint = null;
		hitTester.flush();
		hitTester.reset();
		if (selected != null) {
			if (selected instanceof RoomSurfaceMesh) {
				Matrix.invertM(inverseMatrix, 0, ((RoomSurfaceMesh) selected).getTransform(), 0);
				velocityTracker.clear();
			}
		}
	}

	@Override
	public void onReset() {
		mode = 0;
		if (selected != null) {
			if (selected instanceof RoomSurfaceMesh) {
				RoomSurfaceMesh surface = (RoomSurfaceMesh) selected;
				hitTester.select(surface);
			}
		}
	}

	public void setMode(int i2) {
		// Marks the history dirty so the next changeIndex opens a new entry.
		history.dirty = true;
		mode = i2;
		switch (i2) {
			case 1:
				owner.setActiveMarks(null);
				break;
			case 2:
				lastPoint = null;
				owner.setActiveMarks(ColorPalette.POLYGON_MARKING.colors);
				break;
			case 3:
				lastPoint = null;
				onValueChanged(-1.0d);
		}
	}

	public String[] serializeHistory(boolean compact) {
		return history.serialize(compact);
	}

	public int getPosition() {
		return history.cursor;
	}

	public PointTransform getHandle() {
		return hitTester;
	}

	public int getSelectedIndex() {
		return selected != null ? selected.getLayer() : 0;
	}

	public boolean hasSelection() {
		return editable && selected != null;
	}

	public boolean canRotate() {
		return hasGestures && editable && selected != null && selected instanceof RoomSurfaceMesh
				&& ((RoomSurfaceMesh) selected).isDoubleSided();
	}

	public boolean canUndo() {
		return editable && history.hasUndo();
	}

	public boolean canRedo() {
		return editable && history.hasRedo();
	}

	/**
	 * Returns true only when the layer really changes; the history is updated before onDirty so a
	 * new entry can read the mesh's current layer as its undo value.
	 */
	public boolean changeIndex(int i2) {
		boolean flag = selected != null && selected.getLayer() != i2;
		if (flag) {
			history.addOrUpdateColor(selected, i2);
			selected.onDirty(i2);
			owner.refresh();
		}
		return flag;
	}

	/**
	 * Casts a ray under the pointer from depth 0 to depth 1 onto the selected mesh. A point is
	 * stored only when this sample and the previous one both hit, so a miss breaks the segment
	 * without ending the stroke. Returns true whenever a mesh is selected in a drawing mode, even
	 * on a miss.
	 */
	public boolean dragTo(float f2, float f3) {
		if (mode == 2 || mode == 3) {
			if (selected != null) {
				float[] af = selected.intersectRay(hitTester.toRgb(f2, f3, 0.0f), hitTester.toRgb(f2, f3, 1.0f));
				if (lastPoint != null && af != null) {
					hitTester.mapPoints(lastPoint, af);
					// multiplyMV reads a 4-vector, so af must hold at least four floats.
					Matrix.multiplyMV(tempVector, 0, inverseMatrix, 0, af, 0);
					velocityTracker.add(tempVector[0]);
					velocityTracker.add(tempVector[1]);
					hitTester.reset();
				}
				lastPoint = af;
				return true;
			}
		}
		return false;
	}

	public synchronized void applyHistory(Mesh mesh) {
		history.applyAll(mesh, hitTester);
	}

	/**
	 * Mode 2 carves with true and mode 3 with false; a null result records nothing. The mode
	 * returns to 0 and the result is false in every case.
	 */
	public boolean commit() {
		if (mode == 2 || mode == 3) {
			if (selected != null) {
				if (selected instanceof RoomSurfaceMesh) {
					RoomSurfaceMesh surface = (RoomSurfaceMesh) selected;
					StrokeFill fillstroke = surface.carveOpenings(mode == 2, frame,
							Marking.toPath(velocityTracker), hitTester);
					hitTester.select(surface);
					if (fillstroke != null) {
						history.addFill(fillstroke);
						owner.refresh();
					}
				}
			}
		}
		mode = 0;
		return false;
	}

	public boolean replaceSelection(Mesh mesh) {
		boolean flag = mesh != selected;
		selected = mesh;
		return flag;
	}

	public void redo() {
		history.redo(hitTester);
	}

	public void setHandle(PointTransform transform) {
		hitTester = transform;
	}

	public void undo() {
		history.undo(hitTester);
	}
}
