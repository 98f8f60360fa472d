/*
 * Records one mesh color change as a start value and an end value. The start value is shown on
 * redo and when the entry is active, and the end value is restored on undo. apply writes the start
 * value to the bound surface and to its default color setting.
 */
package app.colors.fills;

import app.command.ColorTool;
import app.command.Settings2;
import app.core.Geometry;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.Level;
import app.floorplan.edge.Surface;
import app.floorplan.edge.XmlElement;
import app.render.AppServices.PointTransform;
import app.render.mesh.FloorplanMesh.Mesh;

import java.util.Map;

public class LinkedColor extends ShapeFill {
	private Surface	linkedTarget;
	/**
	 * Layer the mesh had before the change; parsed compact entries lack it and use 0.
	 */
	private final int	endValue;
	private int	startValue;

	LinkedColor(Mesh mesh, int i2) {
		super(Fill.Kind.COLOR, mesh);
		endValue = i2;
	}

	/**
	 * The extras hold the start value, then the end value; a missing or unreadable value becomes
	 * 0.
	 */
	LinkedColor(String dx) {
		super(Fill.Kind.COLOR, dx);
		String[] ax = extra.split(":");
		startValue = Geometry.parseInt(ax[0], 0);
		endValue = ax.length > 1 ? Geometry.parseInt(ax[1], 0) : 0;
		extra = null;
	}

	@Override
	public void apply(Settings2 settings, Level part) {
		if (linkedTarget == null) {
			return;
		}
		linkedTarget.setColor(subIndex, startValue);
		if (linkedTarget instanceof Surface) {
			String dx = ColorTool.getDefaultColorKey((Surface) linkedTarget, subIndex);
			if (dx != null) {
				settings.putInt(dx, startValue);
			}
			if (linkedTarget instanceof Editable2) {
				((Editable2) linkedTarget).update(part, Editable2.EditAction.SET_COLOR);
			}
		}
	}

	@Override
	public Fill bind(Map<Integer, XmlElement> map) {
		XmlElement element = map.get(index);
		if (element != null) {
			if (element instanceof Surface) {
				linkedTarget = (Surface) element;
			}
		}
		return this;
	}

	/**
	 * Keeps the mesh for later undo and redo even when inactive, but paints only when active.
	 */
	@Override
	void attach(Mesh mesh, boolean active, PointTransform transform) {
		shape = mesh;
		if (active) {
			mesh.onDirty(startValue);
		}
	}

	/**
	 * Returns false while no mesh is known, which keeps History's cursor in place.
	 */
	@Override
	boolean reattachStart(PointTransform transform) {
		if (shape == null) {
			return false;
		}
		shape.onDirty(startValue);
		return true;
	}

	@Override
	void appendExtras(StringBuilder stringbuilder, boolean compact) {
		stringbuilder.append(":");
		stringbuilder.append(Geometry.formatInt(startValue));
		if(!compact) {
			stringbuilder.append(":");
			stringbuilder.append(Geometry.formatInt(endValue));
		}
	}

	@Override
	boolean reattachEnd(PointTransform transform) {
		if (shape == null) {
			return false;
		}
		shape.onDirty(endValue);
		return true;
	}

	/**
	 * Shows the new start value at once; this has a visible effect only after a mesh is known.
	 */
	void setStart(int i2) {
		startValue = i2;
		reattachStart(null);
	}
}
