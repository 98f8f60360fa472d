/*
 * Wraps a context so that a view's material theme overlay takes effect, while any theme set
 * directly on the view stays on top. wrap reads materialThemeOverlay from the attributes and the
 * default style. It returns the context unchanged when no overlay is set or when the context
 * already wraps that overlay. Otherwise it builds a ContextThemeWrapper for the overlay and
 * reapplies the view's own theme.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlayHelper {
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    private static int readThemeResourceId(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = a.getResourceId(0, 0);
        int mtTheme = a.getResourceId(1, 0);
        a.recycle();
        // android:theme wins over the library theme attribute when both are set, and 0 means
        // neither is set.
        return themeId == 0 ? mtTheme : themeId;
    }

    private static int readOverlayResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlay = a.getResourceId(0, 0);
        a.recycle();
        return overlay;
    }

    public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int overlay = readOverlayResourceId(context, attrs, defStyleAttr, defStyleRes);
        boolean wrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == overlay;
        if (overlay == 0 || wrapped) {
            return context;
        }
        Context wrapped2 = new ContextThemeWrapper(context, overlay);
        int theme = readThemeResourceId(context, attrs);
        if (theme != 0) {
            // force=true lets the view's own theme override values from the overlay.
            wrapped2.getTheme().applyStyle(theme, true);
        }
        return wrapped2;
    }
}
