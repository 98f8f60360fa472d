/*
 * Caches five Entitlements flags so callers can detect when any of them changes between updateFrom
 * calls.
 */
package app.symbol.category;

import app.core.Entitlements;

public class SettingsSnapshot {
    private boolean stateQ;
    private boolean stateS;
    private boolean stateO;
    private boolean stateR;
    private boolean stateP;

    public SettingsSnapshot(Entitlements settings) {
        // This first update compares against fields that are all still false, and its result is
        // ignored.
        updateFrom(settings);
    }

    public boolean hasGuyminFluro() {
        return stateO;
    }

    public boolean hasHelitech() {
        return stateP;
    }

    public boolean hasOhs() {
        return stateQ;
    }

    public boolean isMarkingEnabled() {
        return stateR;
    }

    public boolean hasRtk() {
        return stateS;
    }

    // Copies the current flags and reports whether any of them changed.
    public boolean updateFrom(Entitlements settings) {
        // All five flags are compared before any field is overwritten. For example, if only getRtk
        // flips from false to true, changed is true and the other four fields are rewritten with
        // the same values.
        boolean changed = settings.getOhs() != stateQ
                || settings.getRtk() != stateS
                || settings.getGuymin() != stateO
                || settings.getPolygon() != stateR
                || settings.getHelitech() != stateP;
        stateQ = settings.getOhs();
        stateS = settings.getRtk();
        stateO = settings.getGuymin();
        // getPolygon is the value that isMarkingEnabled reports.
        stateR = settings.getPolygon();
        stateP = settings.getHelitech();
        return changed;
    }
}
