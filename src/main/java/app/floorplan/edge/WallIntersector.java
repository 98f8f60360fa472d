package app.floorplan.edge;

import app.core.PolygonUtils;

public class WallIntersector implements d.a.a.a_2.g {
	private final d.a.a.d_2 graph;

	public WallIntersector() {
		graph = new d.a.a.d_2(4);
		graph.s = this;
	}

	// A point's Z value packs two wall indices: one in the high and one in the low 32 bits
	public static int wallIndexOf(d.a.a.i.c_2 first, d.a.a.i.c_2 second) {
		int ab = (int) first.l();
		int ba = (int) (first.l() >> 32);
		if (ab == (int) second.l() || ab == (int) (second.l() >> 32)) {
			ba = ab;
		}
		return ba / 2;
	}

	private static int selectOtherIndex(d.a.a.i.c_2 first, d.a.a.i.c_2 second) {
		int ab = (int) first.l();
		int ba = (int) (first.l() >> 32);
		if (ab == (int) second.l() || ab == (int) (second.l() >> 32)) {
			ba = ab;
		}
		return ba;
	}

	/**
	 * out[0] is the wall index, out[1] is the parity of the stored value plus 2 when it is
	 * negative, and out[2] is the raw stored value.
	 */
	public static void decodeWallPair(d.a.a.i.c_2 first, d.a.a.i.c_2 second, int[] out) {
		int ab = (int) first.l();
		int ba = (int) (first.l() >> 32);
		if (ab == (int) second.l() || ab == (int) (second.l() >> 32)) {
			ba = ab;
		}
		out[0] = ba / 2;
		int odd = ba % 2 == 0 ? 0 : 1;
		out[1] = odd + (ba < 0 ? 2 : 0);
		out[2] = ba;
	}

	public static void packPair(d.a.a.i.c_2 node, int first, int second) {
		storePair(node, first * 2, second * 2);
	}

	private static void storePair(d.a.a.i.c_2 node, int high, int low) {
		long highBits = high;
		// The low word is masked so that sign extension of a negative low value cannot overwrite
		// the high word.
		long lowBits = low & 4294967295L;
		highBits <<= 32;
		node.f(highBits | lowBits);
	}

	// Moves each point's predecessor value into the high 32 bits of its Z value
	public static void linkNeighbors(d.a.a.g path) {
		// Starts from the last point so that the first point takes the last point's value, closing
		// the ring.
		d.a.a.g points = path;
		int previous = points.size() - 1;
		for (int index = 0; index < points.size(); ++index) {
			d.a.a.i.c_2 node = points.get(index);
			long current = node.l();
			long prev = points.get(previous).l();
			current &= 4294967295L;
			prev <<= 32;
			node.f(prev | current);
			previous = index;
		}
	}

	@Override
	public void a(d.a.a.i.c_2 node, d.a.a.i.c_2 node2, d.a.a.i.c_2 node3, d.a.a.i.c_2 node4, d.a.a.i.c_2 node5) {
		int firstIndex = selectOtherIndex(node, node2);
		int secondIndex = selectOtherIndex(node3, node4);
		storePair(node5, firstIndex, secondIndex);
	}

	public void buildFaces(d.a.a.g paths, d.a.a.a_2.f_2 consumer) {
		graph.a(paths, consumer, true);
	}

	public void buildFace(d.a.a.h polygonSet, d.a.a.a_2.f_2 consumer) {
		graph.c(polygonSet, consumer, true);
	}

	public void unionRegions(d.a.a.h polygonSet) {
		graph.b(d.a.a.a_2.a_3.UNION, polygonSet, d.a.a.a_2.e_2.POSITIVE, d.a.a.a_2.e_2.POSITIVE);
	}

	public d.a.a.h getOutline() {
		return PolygonUtils.differenceOf(graph);
	}

	public d.a.a.h getInterior() {
		return PolygonUtils.unionAll(graph);
	}
}
