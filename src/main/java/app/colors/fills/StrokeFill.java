/*
 * Records a change of edge markings on one edge source. primaryStrokes are shown on redo and on
 * active attach, and apply persists them; secondaryStrokes are shown on undo. Serialized extras
 * are flag, color and style triples. Only bind gives parsed markings their target and transform,
 * so a parsed entry changes nothing until it is bound.
 */
package app.colors.fills;

import app.command.Settings2;
import app.core.Geometry;
import app.floorplan.edge.EdgeSource;
import app.floorplan.edge.Level;
import app.floorplan.edge.Marking;
import app.floorplan.edge.XmlElement;
import app.render.AppServices.PointTransform;
import app.render.mesh.FloorplanMesh.Mesh;
import app.render.mesh.FloorplanMesh.RoomSurfaceMesh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StrokeFill extends Fill {
	private EdgeSource			target;
	private RoomSurfaceMesh		host;
	private List<Marking>	primaryStrokes;
	private final List<Marking>	secondaryStrokes;

	/**
	 * The primary list is the source's current edges with subId i2, captured now and read-only;
	 * list is kept as given for undo.
	 */
	public StrokeFill(RoomSurfaceMesh surface, EdgeSource part, int i2,
			List<Marking> list) {
		super(Fill.Kind.FILL, part.getId(), i2);
		target = part;
		host = surface;
		primaryStrokes = Collections.unmodifiableList(Marking.filterBySubId(part.collectEdges(false), i2));
		secondaryStrokes = list;
	}

	/**
	 * The extras must come in complete triples, or the reads run past the end and throw; a list
	 * stays null when no triple goes to it.
	 */
	StrokeFill(String dx) {
		super(Fill.Kind.FILL, dx);
		List<Marking> list = null;
		if (extra.length() > 0) {
			// triples of flag ("1" = primary), color and style
			String[] ax = extra.split(":");
			int i2 = 0;
			while (i2 < ax.length) {
				List<Marking> arraylist;
				if ("1".equals(ax[i2++])) {
					if (primaryStrokes == null) {
						primaryStrokes = new ArrayList<Marking>();
					}
					arraylist = primaryStrokes;
				} else {
					if (list == null) {
						list = new ArrayList<Marking>();
					}
					arraylist = list;
				}
				Marking part = new Marking(ax[i2++], ax[i2++], subIndex);
				arraylist.add(part);
			}
		}
		secondaryStrokes = list;
		extra = null;
	}

	/**
	 * Appends ":flag:color:style" for each marking, writing "#" for a blank style; a null list
	 * writes nothing.
	 */
	private void appendStrokes(StringBuilder stringbuilder, List<Marking> list, String dx) {
		if (list == null) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		Iterator<Marking> ax = list.iterator();
		while (ax.hasNext()) {
			Marking i2 = ax.next();
			map.clear();
			i2.readAttributes(map);
			String dy = map.get("s");
			stringbuilder.append(":");
			stringbuilder.append(dx);
			stringbuilder.append(":");
			stringbuilder.append(map.get("color"));
			stringbuilder.append(":");
			stringbuilder.append(Geometry.isBlank(dy) ? "#" : dy);
		}
	}

	/**
	 * Filters to this entry's subIndex before replacing the target's edges; persist is true only
	 * when called from apply.
	 */
	private void applyStrokes(List<Marking> list, boolean persist) {
		if (target == null) {
			return;
		}
		target.setEdges(Marking.filterBySubId(list, subIndex), persist);
	}

	@Override
	public void apply(Settings2 settings, Level part) {
		applyStrokes(primaryStrokes, true);
	}

	@Override
	public Fill bind(Map<Integer, XmlElement> map) {
		XmlElement element = map.get(index);
		if (element != null) {
			if (element instanceof EdgeSource) {
				target = (EdgeSource) element;
				if (secondaryStrokes != null) {
					Iterator<Marking> ax = secondaryStrokes.iterator();
					while (ax.hasNext()) {
						Marking i2 = ax.next();
						i2.setTransform(target);
					}
				}
				if (primaryStrokes != null) {
					Iterator<Marking> ax = primaryStrokes.iterator();
					while (ax.hasNext()) {
						Marking i2 = ax.next();
						i2.setTransform(target);
					}
				}
			}
		}
		return this;
	}

	/**
	 * Only room surface meshes are taken; any other mesh is ignored.
	 */
	@Override
	void attach(Mesh mesh, boolean active, PointTransform transform) {
		if (mesh instanceof RoomSurfaceMesh) {
			host = (RoomSurfaceMesh) mesh;
			if (active) {
				applyStrokes(primaryStrokes, false);
				host.buildMeshes(primaryStrokes, transform);
			}
		}
	}

	@Override
	boolean reattachStart(PointTransform transform) {
		applyStrokes(primaryStrokes, false);
		host.buildMeshes(primaryStrokes, transform);
		return true;
	}

	/**
	 * Compact output drops the undo strokes, so a compact entry reloads with no secondary list.
	 */
	@Override
	void appendExtras(StringBuilder stringbuilder, boolean compact) {
		appendStrokes(stringbuilder, primaryStrokes, "1");
		if(!compact) {
			appendStrokes(stringbuilder, secondaryStrokes, "0");
		}
	}

	/**
	 * Puts the before-strokes back on the surface; host must already be set by the constructor or
	 * attach.
	 */
	@Override
	boolean reattachEnd(PointTransform transform) {
		applyStrokes(secondaryStrokes, false);
		host.buildMeshes(secondaryStrokes, transform);
		return true;
	}
}
