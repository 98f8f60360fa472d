// Stand-in for de.lighti.clipper.PolyTree (Clipper library, not served): the root of a clipping
// result, holding every node of the tree in getAllPolys().
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

public class PolyTree extends PolyNode {
    /**
     * addChild never fills this list, unlike Clipper's execute.
     */
    private final List<PolyNode> allPolys = new ArrayList<>();

    public List<PolyNode> getAllPolys() {
        return allPolys;
    }
}
