/*
 * Backs the side drawer list. The first four rows are fixed actions (share, export, reset,
 * controls), built from parallel arrays of titles, icons and click listeners. Every row after them
 * is a checkbox for one plan level, listed from the last level in the plan to the first. Checking
 * a box enables or disables that level's layer in the shared scene, keyed by the level id stored
 * in the checkbox tag. Two view types let the list recycle action rows and level rows separately.
 */
package com.ml.planik.android.activity.tour3d;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.floorplan.edge.Level;
import app.floorplan.edge.Plan;
import app.render.mesh.GlContext;

import pl.logic.houseplancreator.R;

/**
 * The right hand side drawer list adapter.
 */
class Tour3dDrawerAdapter extends BaseAdapter {
    private final GlContext scene;
    private final LayoutInflater inflater;
    private final Tour3dActivity activity;
    private final Plan plan;
    /**
     * 10dp converted to pixels for the current display, used as the gap between an action row's
     * icon and its text.
     */
    private final int iconPadding;
    /**
     * Reads the level id that getView stored in the tag and toggles that layer in the scene.
     */
    private final android.widget.CompoundButton.OnCheckedChangeListener checkListener = new android.widget.CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int layer = (Integer) buttonView.getTag();
            scene.setEnabled(layer, isChecked);
        }
    };
    /**
     * Indexed by row position, as are actionTitles and actionIcons, so all three must keep the
     * same order and length; positions 0 and 1 both open the export dialog, with false and true.
     */
    private final View.OnClickListener[] actionListeners = {
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showExportDialog(false);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showExportDialog(true);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showPlanDrawer();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showControlsDialog();
                        }
                    },
    };
    private final int actionTitles[] = {R.string.tour3d_share, R.string.tour3d_export, R.string.tour3d_reset, R.string.tour3d_controls};
    private final int actionIcons[] = {R.drawable.ic_action_share_light, R.drawable.ic_action_sd_card_light, R.drawable.ic_action_aspect_ratio_light, R.drawable.ic_action_gamepad_light};

    Tour3dDrawerAdapter(Tour3dActivity activity, Plan plan, GlContext scene) {
            this.activity = activity;
            this.plan = plan;
            this.scene = scene;
            inflater = LayoutInflater.from(activity);
            iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
        }

        /**
         * Maps a row position to a level in reverse plan order: with four actions and three
         * levels, position 4 gives index 3-1-0 = 2 and position 6 gives index 0.
         */
        private Level levelAt(int position) {
            return plan.getLevels().get(plan.getLevelCount() - 1 - (position - actionListeners.length));
        }

        /**
         * The item is just the position; callers resolve it with levelAt or the action arrays.
         */
        @Override
        public Integer getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return actionListeners.length + plan.getLevelCount();
        }

        /**
         * Action rows use their position as id, and level rows use the level id.
         */
        @Override
        public long getItemId(int position) {
            return position >= actionListeners.length ? levelAt(position).getId() : position;
        }

        @Override
        public int getItemViewType(int position) {
            return position < actionListeners.length ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int type = getItemViewType(position);
            // Inflates only when there is no view to reuse; a recycled convertView has the same
            // view type because of getItemViewType and getViewTypeCount.
            if (convertView == null) {
                view = inflater.inflate(type == 0 ? R.layout.tour3d_drawer_action_row : R.layout.tour3d_drawer_level_row, parent, false);
            } else {
                view = convertView;
            }
            if (type == 0) {
                TextView textView = (TextView) view.findViewById(R.id.tour3d_drawer_text);
                textView.setText(actionTitles[position]);
                textView.setOnClickListener(actionListeners[position]);
                textView.setCompoundDrawablesWithIntrinsicBounds(actionIcons[position], 0, 0, 0);
                textView.setCompoundDrawablePadding(iconPadding);
            } else {
                Level level = levelAt(position);
                CheckBox check = (CheckBox) view.findViewById(R.id.tour3d_drawer_checkbox);
                check.setText(level.getText());
                check.setTag(level.getId());
                // The listener is detached before setChecked so that restoring a recycled
                // checkbox's state neither fires the previous level's toggle nor resends the
                // current state to the scene.
                check.setOnCheckedChangeListener(null);
                check.setChecked(scene.isEnabled(level.getId()));
                check.setOnCheckedChangeListener(checkListener);
            }
            return view;
        }

        /**
         * Must match the two values, 0 and 1, returned by getItemViewType.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
