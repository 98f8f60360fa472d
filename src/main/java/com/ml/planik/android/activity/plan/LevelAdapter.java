/*
 * Lists the plan's levels in reverse index order, so the highest index appears first. Each row
 * shows the level's text and its formatted floor area, and the current level is highlighted. Row
 * count and content are read from the plan every time, so the list follows the plan without a
 * separate copy.
 */
package com.ml.planik.android.activity.plan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.drawing.MapRenderer;
import app.drawing.RenderDefaults;

import pl.logic.houseplancreator.R;

/**
 * List adapter for the plan's levels, top level first.
 */
class LevelAdapter extends ArrayAdapter<String> {

    private Context context;
    private final Plan plan;
    private final MapRenderer renderOptions;

	LevelAdapter(Context context, Plan plan, MapRenderer renderOptions) {
		super(context, R.layout.level_row);
		this.context = context;
        this.plan = plan;
        this.renderOptions = renderOptions;
	}

    /**
     * Maps a list position to a level index, counted from the top.
     */
    private int levelIndex(int position) {
        // Reverses the order: with 3 levels, position 0 maps to index 2 and position 2 to index 0.
        return plan.getLevelCount() - 1 - position;
    }

	@Override public int getCount() {
		return plan.getLevelCount();
	}

    @Override public long getItemId(int position) {
        // The item id is the level's id.
        return plan.getLevels().get(levelIndex(position)).getId();
    }

	/**
	 * A recycled row view is reused when given; otherwise the row layout is inflated.
	 */
	@Override public View getView(int position, View cv, ViewGroup parent) {
		if (cv == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cv = inflater.inflate(R.layout.level_row, parent, false);
		}

        TextView label = (TextView) cv.findViewById(R.id.level_row_label);
        TextView areaLabel = (TextView) cv.findViewById(R.id.level_row_area);

		Level level = plan.getLevels().get(levelIndex(position));
		label.setText(level.getText());
        // The floor area is divided by 10000 before the default draw mode formats it.
        areaLabel.setText(RenderDefaults.drawMode.formatAreaDefault(level.getFloorArea() / 10000.0));

        // The background is set in both branches, because a recycled row may still carry the
        // highlight from another level.
        if (level.isCurrent()) {
            cv.setBackgroundResource(R.drawable.toolbar_background_selected);
        } else {
            cv.setBackgroundDrawable(null);
        }

		return cv;
	}
}
