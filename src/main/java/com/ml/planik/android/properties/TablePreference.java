/*
 * Shows rows of strings in a horizontally scrollable table under a header of string resources, and
 * each data row reacts to clicks. onCreateView builds the scroll view and an empty TableLayout.
 * onBindView then rebuilds every row from the data given to setData. setData must therefore be
 * called before the view binds, and later changes appear only on the next bind.
 */
package com.ml.planik.android.properties;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.render.ExportWriter;

import pl.logic.houseplancreator.R;

/**
 * A Preference displaying a table.
 */
public class TablePreference extends Preference {

	private final Context context;
	private TableLayout table;
	/**
	 * Receives the zero-based index of the clicked data row; the header row has no listener.
	 */
	private ExportWriter.IntVisitor clickListener;
	private int[] headerResIds;
	private String rows[][];

	public TablePreference(final Context context) {
		super(context, null);
		this.context = context;
	}

	void setData(final int[] headerResIds, final String rows[][], final ExportWriter.IntVisitor clickListener) {
		this.headerResIds = headerResIds;
		this.rows = rows;
		this.clickListener = clickListener;
	}

	@Override
	protected void onBindView(final View v) {
		super.onBindView(v);
		final View.OnClickListener clickListenerAdaptor = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The tag is the row index set during binding, so the cast to Integer always
				// holds.
				clickListener.visit((Integer) v.getTag());
			}

		};

		// Clearing first keeps repeated binds from stacking duplicate rows.
		table.removeAllViews();
		// Cell padding is one tenth of the dip100 dimension in pixels.
		final int pad = context.getResources().getDimensionPixelSize(R.dimen.dip100) / 10;

		// Margin as cell "spacing"
		final TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, 0, 2, 0);
		int rowN = 0;

		final TableRow headerRow = new TableRow(context);
		for (final int columnNameId : headerResIds) {
			final LinearLayout cell = new LinearLayout(context);
			cell.setBackgroundColor(0xFFB2EBF2);
			cell.setLayoutParams(rowParams);
			final TextView cellLabel = new TextView(context);
			cellLabel.setText(columnNameId);
			cellLabel.setPadding(pad, pad, pad, pad);
			cell.addView(cellLabel);
			headerRow.addView(cell);
		}
		table.addView(headerRow);
		for (final String[] dataRow : rows) {
			final TableRow row = new TableRow(context);
			// Even row indexes get the first colour and odd ones the second, counting from the
			// first data row.
			row.setBackgroundColor(rowN % 2 == 0 ? 0xFFECEFF1 : 0xFFCFD8DC);
			for (final String dataItem : dataRow) {
				final LinearLayout cell = new LinearLayout(context);
				cell.setLayoutParams(rowParams);
				final TextView cellValue = new TextView(context);
				cellValue.setText(dataItem);
				cellValue.setPadding(pad, pad, pad, pad);
				cell.addView(cellValue);
				row.addView(cell);
			}
			table.addView(row);
			row.setTag(rowN);
			row.setOnClickListener(clickListenerAdaptor);
			rowN++;
		}
		// Columns are counted from the header, so any extra cells in a data row are not made
		// stretchable.
		for (int i = 0; i < headerResIds.length; i++) {
			table.setColumnStretchable(i, true);
		}
	}

	@Override
	protected View onCreateView(final ViewGroup parent) {
		super.onCreateView(parent);
		final HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.setFillViewport(true);
		// The table is created here and used by onBindView, which relies on this method having run
		// first.
		table = new TableLayout(context);
		scrollView.addView(table);

		return scrollView;
	}

}
