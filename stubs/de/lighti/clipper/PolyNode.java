// Stand-in for de.lighti.clipper.PolyNode (Clipper library, not served): an outline whose
// children are its holes, and a hole's children the outlines inside it.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

public class PolyNode {
    private PolyNode parent;
    private final Path polygon = new Path();
    private final List<PolyNode> childs = new ArrayList<>();

    public void addChild(PolyNode child) {
        childs.add(child);
        child.parent = this;
    }

    public int getChildCount() {
        return childs.size();
    }

    public List<PolyNode> getChilds() {
        return childs;
    }

    public Path getContour() {
        return polygon;
    }

    public PolyNode getParent() {
        return parent;
    }

    public boolean isHole() {
        boolean hole = true;
        for (PolyNode node = parent; node != null; node = node.parent) {
            hole = !hole;
        }
        return hole;
    }
}
