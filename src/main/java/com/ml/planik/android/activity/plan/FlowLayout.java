/*
 * Places visible children left to right, starting a new row when the next child would pass the
 * right edge. onMeasure measures every child and stores one row height, the tallest child plus its
 * vertical spacing, in lineHeight; onLayout then uses it as the step for every row, so layout
 * relies on an earlier measure. Children must carry FlowLayoutParams, because both passes cast to
 * it.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

	/**
	 * The largest row height of all children from the last measure, not a per-row value.
	 */
	private int lineHeight;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof FlowLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// The default parameters add 1 px of spacing in each direction.
		return new FlowLayoutParams(1, 1);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		// Wrapping here tests against the full width r - l, while onMeasure uses the width less
		// padding.
		int maxWidth = r - l;
		int x = getPaddingLeft();
		int y = getPaddingTop();


		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();
			final FlowLayoutParams lParams = (FlowLayoutParams) child.getLayoutParams();
			// wrap when at right edge
			if ((x + childw) > maxWidth) {
				x = getPaddingLeft();
				y += lineHeight;
			}
			child.layout(x, y, x + childw, y + childh);
			x += childw + lParams.horizontalSpacing;
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthAvailable =  MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int heightAvailable =  MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

		int count = getChildCount();
		int x = getPaddingLeft();
		int y = getPaddingTop();

		// Children get an AT_MOST height limit when this view has one; otherwise (EXACTLY or
		// UNSPECIFIED) they are unlimited.
		int heightAtMost = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? MeasureSpec.makeMeasureSpec(heightAvailable, MeasureSpec.AT_MOST) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int lineHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			FlowLayoutParams lParams = (FlowLayoutParams) child.getLayoutParams();

			child.measure(MeasureSpec.makeMeasureSpec(widthAvailable, MeasureSpec.AT_MOST), heightAtMost);
			int childw = child.getMeasuredWidth();
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lParams.verticalSpacing);

			// wrap when at right edge
			if ((x + childw) > widthAvailable) {
				x = getPaddingLeft();
				y += lineHeight;
			}

			x += childw + lParams.horizontalSpacing;
		}
		this.lineHeight = lineHeight;

		// Width is always the spec size less padding, whatever the mode.
		int width = widthAvailable;
		int height = heightAvailable;

		// UNSPECIFIED uses the content height, AT_MOST caps the content height at the space
		// available, and EXACTLY keeps that space.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = y + lineHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (y + lineHeight < heightAvailable) {
				height = y + lineHeight;
			} else {
				height = heightAvailable;
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Layout parameters.
	 */
	public static class FlowLayoutParams extends LayoutParams {

		/**
		 * Gap added after each child on its row; verticalSpacing is added to the row height.
		 */
		public final int horizontalSpacing;

		public final int verticalSpacing;

		public FlowLayoutParams(int hSpacing, int vSpacing) {
			// The width and height of 0 are ignored: onMeasure measures each child with an AT_MOST
			// limit set to the available width.
			super(0, 0);
			horizontalSpacing = hSpacing;
			verticalSpacing = vSpacing;
		}

	}

}
