/*
 * Exposes an object's edges as a list of markings, readable and replaceable, plus its start point
 * and id.
 */
package app.floorplan.edge;

import java.util.List;

public interface EdgeSource {

    List<Marking> collectEdges(boolean closedRing);

    void setEdges(List<Marking> markings, boolean closedRing);

    boolean isClosed();

    double getStartX();
    double getStartY();

    int getId();
}
