/*
 * Wraps one Clipper instance whose Z-fill callback is this object, so points created at crossings
 * while clipping get a Z value built from the points around them. Each point's 64-bit Z carries
 * two 32-bit values: packPair stores two indices doubled, linkNeighbors moves each point's
 * predecessor value into the high half, and the static decoders recover the value two neighbouring
 * points share. Paths go in through buildFaces or buildFace before unionRegions runs the union.
 */
package app.floorplan.edge;

import app.core.PolygonUtils;

public class WallIntersector implements de.lighti.clipper.Clipper.ZFillCallback {
	private final de.lighti.clipper.DefaultClipper graph;

	public WallIntersector() {
		graph = new de.lighti.clipper.DefaultClipper(4);
		graph.zFillFunction = this;
	}

	// A point's Z value packs two wall indices: one in the high and one in the low 32 bits
	public static int wallIndexOf(de.lighti.clipper.Point.LongPoint first, de.lighti.clipper.Point.LongPoint second) {
		// Picks the value both points share: first's low half if it equals either half of second,
		// otherwise first's high half. Example: first with high 6 and low 10, second with high 10
		// and low 14 share 10, giving 5.
		int ab = (int) first.getZ();
		int ba = (int) (first.getZ() >> 32);
		if (ab == (int) second.getZ() || ab == (int) (second.getZ() >> 32)) {
			ba = ab;
		}
		return ba / 2;
	}

	private static int selectOtherIndex(de.lighti.clipper.Point.LongPoint first, de.lighti.clipper.Point.LongPoint second) {
		int ab = (int) first.getZ();
		int ba = (int) (first.getZ() >> 32);
		if (ab == (int) second.getZ() || ab == (int) (second.getZ() >> 32)) {
			ba = ab;
		}
		return ba;
	}

	/**
	 * out[0] is the shared value halved, out[1] its parity plus 2 when negative, and out[2] the
	 * raw value.
	 */
	public static void decodeWallPair(de.lighti.clipper.Point.LongPoint first, de.lighti.clipper.Point.LongPoint second, int[] out) {
		int ab = (int) first.getZ();
		int ba = (int) (first.getZ() >> 32);
		if (ab == (int) second.getZ() || ab == (int) (second.getZ() >> 32)) {
			ba = ab;
		}
		out[0] = ba / 2;
		int odd = ba % 2 == 0 ? 0 : 1;
		out[1] = odd + (ba < 0 ? 2 : 0);
		out[2] = ba;
	}

	public static void packPair(de.lighti.clipper.Point.LongPoint node, int first, int second) {
		storePair(node, first * 2, second * 2);
	}

	private static void storePair(de.lighti.clipper.Point.LongPoint node, int high, int low) {
		long highBits = high;
		// The mask keeps a negative low value from sign-extending into the high half.
		long lowBits = low & 4294967295L;
		highBits <<= 32;
		node.setZ(highBits | lowBits);
	}

	// Moves each point's predecessor value into the high 32 bits of its Z value
	public static void linkNeighbors(de.lighti.clipper.Path path) {
		de.lighti.clipper.Path points = path;
		int previous = points.size() - 1;
		for (int index = 0; index < points.size(); ++index) {
			de.lighti.clipper.Point.LongPoint node = points.get(index);
			long current = node.getZ();
			long prev = points.get(previous).getZ();
			current &= 4294967295L;
			prev <<= 32;
			node.setZ(prev | current);
			previous = index;
		}
	}

	/**
	 * For the new point at the crossing of edges node–node2 and node3–node4, stores each edge's
	 * shared value, the first edge's in the high half and the second's in the low half.
	 */
	@Override
	public void zFill(de.lighti.clipper.Point.LongPoint node, de.lighti.clipper.Point.LongPoint node2, de.lighti.clipper.Point.LongPoint node3, de.lighti.clipper.Point.LongPoint node4, de.lighti.clipper.Point.LongPoint node5) {
		int firstIndex = selectOtherIndex(node, node2);
		int secondIndex = selectOtherIndex(node3, node4);
		storePair(node5, firstIndex, secondIndex);
	}

	public void buildFaces(de.lighti.clipper.Path paths, de.lighti.clipper.Clipper.PolyType consumer) {
		graph.addPath(paths, consumer, true);
	}

	public void buildFace(de.lighti.clipper.Paths polygonSet, de.lighti.clipper.Clipper.PolyType consumer) {
		graph.addPaths(polygonSet, consumer, true);
	}

	public void unionRegions(de.lighti.clipper.Paths polygonSet) {
		graph.execute(de.lighti.clipper.Clipper.ClipType.UNION, polygonSet, de.lighti.clipper.Clipper.PolyFillType.POSITIVE, de.lighti.clipper.Clipper.PolyFillType.POSITIVE);
	}

	public de.lighti.clipper.Paths getOutline() {
		return PolygonUtils.differenceOf(graph);
	}

	public de.lighti.clipper.Paths getInterior() {
		return PolygonUtils.unionAll(graph);
	}
}
