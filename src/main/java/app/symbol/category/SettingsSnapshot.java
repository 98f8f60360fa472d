package app.symbol.category;

import app.core.Entitlements;

public class SettingsSnapshot {
    private boolean stateQ;
    private boolean stateS;
    private boolean stateO;
    private boolean stateR;
    private boolean stateP;

    public SettingsSnapshot(Entitlements settings) {
        updateFrom(settings);
    }

    /**
     * The getter letters do not match the field letters. Q returns stateO, S returns stateP, O
     * returns stateQ and P returns stateS; only R matches.
     */
    public boolean getStateQ() {
        return stateO;
    }

    public boolean getStateS() {
        return stateP;
    }

    public boolean getStateO() {
        return stateQ;
    }

    public boolean getStateR() {
        return stateR;
    }

    public boolean getStateP() {
        return stateS;
    }

    // Copies the current flags and reports whether any of them changed.
    public boolean updateFrom(Entitlements settings) {
        // Compares the new values against the stored ones before overwriting them, so the first
        // update reports a change only for flags that are true.
        boolean changed = settings.getOhs() != stateQ
                || settings.getRtk() != stateS
                || settings.getGuymin() != stateO
                || settings.getPolygon() != stateR
                || settings.getHelitech() != stateP;
        stateQ = settings.getOhs();
        stateS = settings.getRtk();
        stateO = settings.getGuymin();
        stateR = settings.getPolygon();
        stateP = settings.getHelitech();
        return changed;
    }
}
