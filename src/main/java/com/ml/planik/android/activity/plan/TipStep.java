/*
 * Immutable description of one tip: its text resource, whether the previous button is enabled,
 * which button layout it uses, and the drawing touch mode to apply.
 */
package com.ml.planik.android.activity.plan;

public class TipStep {

    public enum TipType {
        WELCOME,
        STEP
    }

    public final int textResId;
    public final boolean enabled;
    public final TipType type;
    public final DrawView.TouchMode action;

    public TipStep(int textResId, boolean enabled, TipType type, DrawView.TouchMode action) {
        this.textResId = textResId;
        this.enabled = enabled;
        this.type = type;
        this.action = action;
    }
}
