/*
 * Decides which hit types a hit test accepts: the global label and symbol switches come first, and
 * then the type set chosen through setTypes.
 */
package app.floorplan.hit;

import app.drawing.RenderDefaults;
import app.floorplan.hit.PlanHit.HitType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class LayerFilter {

    private final Set<HitType> types = new HashSet<>();


    public boolean accepts(HitType type) {
        if (!RenderDefaults.showLabels && (type == HitType.LABEL || type == HitType.LABEL_HANDLE)) {
            return false;
        } else if (!RenderDefaults.showSymbols && (type == HitType.FURNITURE ||
                type == HitType.FURNITURE_EDGE || type == HitType.FURNITURE_CORNER)) {
            return false;
        }

        // An empty set accepts every type except DIM_SCOPE, while a non-empty set accepts only its
        // members.
        return (types.isEmpty() && type != HitType.DIM_SCOPE) || types.contains(type);
    }

    public LayerFilter setTypes(HitType[] types) {
        this.types.clear();
        // A null or empty array leaves the set empty, which restores accept-all mode.
        if (types != null && types.length > 0) {
            this.types.addAll(Arrays.asList(types));
        }

        return this;
    }

}
