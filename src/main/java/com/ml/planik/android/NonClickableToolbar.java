/*
 * A Toolbar that handles no touches itself, so events fall through to the views behind it, and
 * that records the top system-window inset for other code to read.
 */
package com.ml.planik.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;

public class NonClickableToolbar extends Toolbar {

    public int topInset;

    public NonClickableToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false leaves the insets unconsumed, so sibling views still receive them; the top
     * inset is kept in the public field topInset.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        topInset = insets.top;
        super.fitSystemWindows(insets);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
