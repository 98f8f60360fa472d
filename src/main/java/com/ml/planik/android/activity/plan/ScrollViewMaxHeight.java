package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * <p>
 * A ScrollView with a configurable maximum height.
 * </p>
 * <p>
 * If <b>maxHeight</b> is not set, the scrollview will expand to fill up available space
 * </p>
 *
 */
public class ScrollViewMaxHeight extends ScrollView {

	/** To be set for undefined <strong>maxHeight</strong> */
	public static int UNSET_MAX_HEIGHT = -1;

	private int maxHeight = UNSET_MAX_HEIGHT;

	public ScrollViewMaxHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// we use a try-finally block here to make sure that the call to
		// super.onMeasure() will *always* be executed.
		try {
			int height = MeasureSpec.getSize(heightMeasureSpec);
			// The max height caps the height the parent offers.
			if (maxHeight != UNSET_MAX_HEIGHT && height > maxHeight) {
				height = maxHeight;
			}
			// AT_MOST lets the ScrollView stay shorter than the cap when its content is small.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
			ViewGroup.LayoutParams params = getLayoutParams();
			// Writing the capped height into the layout params also fixes the height for later
			// layout passes. If there are no params, this throws and the catch skips it.
			params.height = height;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// the call of super.onMeasure() has to be done as the last thing in here,
			// as we do need the possible changes of heightMeasureSpec done just above
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

}
