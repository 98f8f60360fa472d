package com.ml.planik.android.picker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import pl.logic.houseplancreator.R;

/**
 * A layout that arranges a set of PickerSwatch objects in a grid.
 */
public class PickerPalette extends TableLayout {
	/**
	 * Supplies swatches by position; getCount() is called once per populate() and createView()
	 * once for each index from 0 to count - 1.
	 */
	public interface SwatchProvider {

		/**
		 * @return amount of swatches
		 */
		int getCount();
		
		/**
		 * @param position
		 * @param size
		 * @return view for swatch at the position
		 */
		View createView(int position, int size);
	}

	/**
	 * Source of {@link PickerSwatch} for this layout.
	 */
	private SwatchProvider adapter;

	private int swatchSize;
	private int swatchMargin;
	private int columns;

	public PickerPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Odd rows are filled from right to left.
	private static void addToRow(TableRow row, View view, int rowNumber) {
		// Even rows append and odd rows insert at index 0, so with 4 columns row 1 shows items
		// 7,6,5,4 left to right, giving a snake order.
		if( rowNumber % 2 == 0)
			row.addView(view);
		else
			row.addView(view, 0);
	}
	/**
	 * Blank cell with the same size and margins as a real swatch, so a padded last row keeps the
	 * column widths.
	 */
	private ImageView createEmptySwatch() {
		ImageView swatch = new ImageView(getContext());
		TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
		lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
		swatch.setLayoutParams(lp);
		return swatch;
	}

    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

	/**
	 * Rebuilds the grid from the provider and must come after configure(), which sets adapter,
	 * columns and sizes. With a count of 0 it adds no rows.
	 */
	public void populate() {
		removeAllViews();

		int row = 0;
		int currentCol = 0;
		TableRow currentRow = createRow();

		int count = adapter.getCount();


        for (int n = 0; n < count; n++) {
			// Create the swatch view.
			View swatch = adapter.createView(n, swatchSize);
			// Size and margins of the swatch
			TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
			lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
			swatch.setLayoutParams(lp);
			// Passes the row index so that addToRow can flip the direction on odd rows.
			addToRow(currentRow, swatch, row);
			currentCol++;

			// If it's time to wrap to a new row, create the row.
			if (currentCol == columns) {
				// Add the row to this view, and create a new row for subsequent swatches.
				addView(currentRow);
				// A full row is added and a new one started at once, so a count that is an exact
				// multiple of columns leaves an empty current row that is never added.
				currentRow = createRow();
				currentCol = 0;
				row++;
			}
		}

		// Pad out the row with empty cells if necessary.
		if (currentCol > 0) {
			// Padding goes through addToRow too, so on an odd row the blanks end up on the left,
			// at the end of the snake. Example: 10 items in 4 columns gives row 2 with two
			// swatches and two blanks.
			while (currentCol != columns) {
				addToRow(currentRow, createEmptySwatch(), row);
				currentCol++;
			}
			addView(currentRow);
		}

	}

	/**
	 * Only stores settings and builds no views; call populate() afterwards. The large flag picks
	 * between the large and small dimension resources for the swatch size and margin.
	 */
	public void configure(boolean large, int columns, SwatchProvider adapter) {
		this.adapter = adapter;
		this.columns = columns;
		Resources res = getResources();

		if (large) {
			swatchSize = res.getDimensionPixelSize(R.dimen.picker_swatch_large);
			swatchMargin = res.getDimensionPixelSize(R.dimen.picker_swatch_margins_large);
		} else {
			swatchSize = res.getDimensionPixelSize(R.dimen.picker_swatch_small);
			swatchMargin = res.getDimensionPixelSize(R.dimen.picker_swatch_margins_small);
		}

	}

}
