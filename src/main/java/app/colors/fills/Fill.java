/*
 * Base for recorded edits, each keyed by a kind, an index and a subIndex and stored as
 * "kind:index:subIndex" followed by subclass extras. parse picks the subclass from the kind code
 * and the String constructor splits the rest. bind links an entry to a plan element found through
 * indexById, and attach, reattachStart and reattachEnd show its after-state or before-state on a
 * mesh. equals and hashCode use only the three keys, which History relies on to drop duplicates in
 * compact saves.
 */
package app.colors.fills;

import app.chart.shape.Furniture;
import app.chart.shape.Mountable;
import app.chart.shape.SymbolGroup;
import app.command.Settings2;
import app.core.NotifyingList;
import app.floorplan.edge.Edge;
import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.floorplan.edge.Room;
import app.floorplan.edge.Wall;
import app.floorplan.edge.XmlElement;
import app.render.AppServices.PointTransform;
import app.render.mesh.FloorplanMesh.Mesh;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Fill {
	/**
	 * ANY matches entries of every kind in matches and has no subclass, so parse rejects its code.
	 */
	protected static enum Kind {
		ANY(-1),
		COLOR(0),
		FILL(1);

		private final int code;

		private Kind(int i2) {
			code = i2;
		}

		static Kind fromCode(int i2) {
			Kind[] part;
			int n2 = (part = values()).length;
			for (int i3 = 0; i3 < n2; i3++) {
				Kind part2 = part[i3];
				if (part2.code != i2) {
					continue;
				}
				return part2;
			}
			throw new IllegalArgumentException();
		}
	}

	private final Kind		kind;

	protected int			index;
	int						subIndex;

	protected String		extra;

	Fill(Kind part, int i2, int n2) {
		kind = part;
		index = i2;
		subIndex = n2;
	}

	/**
	 * Splits at most twice so the extras keep their own colons: "3:1:5:7" gives index 3, subIndex
	 * 1 and extra "5:7"; with no extras, extra is empty. A non-numeric key throws
	 * NumberFormatException.
	 */
	Fill(Kind part, String dx) {
		String[] ax = dx.split("[:]", 3);
		kind = part;
		index = Integer.valueOf(ax[0]);
		subIndex = Integer.valueOf(ax[1]);
		extra = ax.length > 2 ? ax[2] : "";
	}

	/**
	 * Indexes Mountable furniture by id, searches symbol groups recursively and skips other
	 * furniture.
	 */
	private static void indexAll(Map<Integer, XmlElement> map, NotifyingList<Furniture> dx) {
		Iterator<Furniture> ax = dx.iterator();
		while (ax.hasNext()) {
			Furniture i2 = ax.next();
			if (i2 instanceof Mountable) {
				map.put(i2.getId(), (XmlElement) i2);
			} else if (i2 instanceof SymbolGroup) {
				indexAll(map, ((SymbolGroup) i2).getLayers());
			}
		}
	}

	public static Fill parse(String dx) {
		// 58 is the colon that ends the kind code; for "1:4:0" the kind is FILL and "4:0" goes to
		// StrokeFill.
		int i2 = dx.indexOf(58);
		String ax = dx.substring(i2 + 1);
		switch (Kind.fromCode(Integer.valueOf(dx.substring(0, i2)))) {
			case COLOR:
				return new LinkedColor(ax);
			case FILL:
				return new StrokeFill(ax);
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Collects levels, rooms, edges, walls and the furniture of both rooms and levels; an element
	 * with a repeated id replaces the earlier one.
	 */
	public static Map<Integer, XmlElement> indexById(Plan dx) {
		HashMap<Integer, XmlElement> map = new HashMap<Integer, XmlElement>();
		Iterator<Level> ax = dx.iterator();
		while (ax.hasNext()) {
			Level i2 = ax.next();
			map.put(i2.getId(), i2);
			Iterator<Room> ax2 = i2.rooms.iterator();
			while (ax2.hasNext()) {
				Room n2 = ax2.next();
				map.put(n2.getId(), n2);
				Iterator<Edge> ax3 = n2.edges.iterator();
				while (ax3.hasNext()) {
					Edge dy = ax3.next();
					map.put(dy.getId(), dy);
				}
				Iterator<Wall> ax4 = n2.walls.iterator();
				while (ax4.hasNext()) {
					Wall d2 = ax4.next();
					map.put(d2.getId(), d2);
				}
				indexAll(map, n2.furniture);
			}
			indexAll(map, i2.furnitureList.furniture);
		}
		return map;
	}

	boolean matches(Kind type, int i2, int n2) {
		if (type != Kind.ANY) {
			if (kind != type)
				return false;
		}
		return index == i2 && subIndex == n2;
	}

	public abstract void apply(Settings2 settings, Level part);

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Fill))
			return false;
		Fill ax = (Fill) obj;
		if (kind == ax.kind)
			return index == ax.index && subIndex == ax.subIndex;
		return false;
	}

	public abstract Fill bind(Map<Integer, XmlElement> map);

	abstract void attach(Mesh mesh, boolean active, PointTransform transform);

	abstract boolean reattachStart(PointTransform transform);

	@Override
	public int hashCode() {
		// Example: COLOR with index 5 and subIndex 2 hashes to 0 + 65 + 2 = 67; FILL with the same
		// keys gives 204.
		return kind.code * 137 + index * 13 + subIndex;
	}

	String serialize(boolean compact) {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append(kind.code);
		stringbuilder.append(":");
		stringbuilder.append(index);
		stringbuilder.append(":");
		stringbuilder.append(subIndex);
		appendExtras(stringbuilder, compact);
		return stringbuilder.toString();
	}

	abstract void appendExtras(StringBuilder stringbuilder, boolean compact);

	abstract boolean reattachEnd(PointTransform transform);
}
