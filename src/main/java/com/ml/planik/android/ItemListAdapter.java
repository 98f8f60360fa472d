package com.ml.planik.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing each item as a text with a leading icon.
 *
 */
public class ItemListAdapter<T> extends BaseAdapter {
	private Context context;

	private ArrayList<Item<T>> items = new ArrayList<Item<T>>();
	/**
	 * Shared minimum row height from the theme, falling back to 65 px when the attribute is
	 * missing.
	 */
	private int itemHeight;

	public static class Item<T> {
		public Item(T value, int textResId, int iconResId) {
			this(value, textResId, null, iconResId);
		}

		public Item(T value, int textResId, String text, int iconResId) {
			this.value = value;
			this.textResId = textResId;
			this.text = text;
			this.iconResId = iconResId;
		}

		final int textResId;
		final String text;
		public final T value;
		final int iconResId;
	}

	public ItemListAdapter(Context context) {
		this.context = context;
		final Resources.Theme theme = context.getTheme();
		TypedArray ta = theme.obtainStyledAttributes(new int[] { android.R.attr.listPreferredItemHeight });
		itemHeight = ta.getDimensionPixelSize(0, 65);
	}

	private float dpToPx(Resources resources, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	/**
	 * Items are kept in insertion order; notifyDataSetChanged is not called here, so add items
	 * before the adapter is attached.
	 */
	public void addItem(Item<T> item) {
		items.add(item);
	}

	@Override
	public Item<T> getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * All rows report id 0, so item ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item<T> item = getItem(position);
		final Resources resources = context.getResources();
		// Styling happens only for new views; recycled views keep it and get just text and icon
		// rebound below.
		if (convertView == null) {
			TextView textView = new TextView(context);
			convertView = textView;
			convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setPadding((int) dpToPx(resources, 15), 0, (int) dpToPx(resources, 15), 0);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			final Resources.Theme theme = context.getTheme();
			TypedValue v = new TypedValue();
			// Pre-Honeycomb themes lack the popup menu text appearance, so the inverse large style
			// stands in.
			int attr = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
					? android.R.attr.textAppearanceLargeInverse
					: android.R.attr.textAppearanceLargePopupMenu;
			if (theme.resolveAttribute(attr, v, true)) {
				textView.setTextAppearance(context, v.resourceId);
			}
			textView.setMinHeight(itemHeight);
			textView.setCompoundDrawablePadding((int) dpToPx(resources, 14));
		}
		TextView textView = (TextView) convertView;
		// With text set, textResId is a format string and text is its argument; otherwise
		// textResId is shown as is.
		final String text = item.text;
		if (text == null) {
			textView.setText(item.textResId);
		} else {
			textView.setText(context.getString(item.textResId, text));
		}
		textView.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
		return convertView;
	}

}
