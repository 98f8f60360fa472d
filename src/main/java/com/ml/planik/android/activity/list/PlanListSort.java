/*
 * Backs the list screen's navigation drawer. Each DrawerItem constant is one row, in declaration
 * order, and carries its icon, label, divider flag and a DrawerAction that supplies its behaviour.
 * The sort rows share orderBy and ascending with this adapter. The constructor restores both from
 * default shared preferences, and choosing a sort row saves the new value, redraws the drawer and
 * reloads the project list. A clicked row marked immediate runs at once; any other row is held as
 * pendingItem until executePending is called. Static readers let other code get the saved sort
 * order without an adapter.
 */
package com.ml.planik.android.activity.list;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ml.planik.android.HelpActivity;
import com.ml.planik.android.SettingsActivity;
import com.ml.planik.android.ShopActivity;

import java.util.Calendar;

import pl.logic.houseplancreator.R;

import app.core.Entitlements.Feature;

/**
 * Adapter for the drawer list.
 */
public class PlanListSort extends BaseAdapter implements AdapterView.OnItemClickListener {
	

    /**
     * Rows of the drawer. getView and onItemClick index values() by position, so reordering these
     * constants reorders the drawer.
     */
    public enum DrawerItem {
        // Commands
        CLOUD(0, R.drawable.ic_action_collections_cloud_light, R.string.list_cloud, DrawerAction.CLOUD, false, false),
        VISIT_CLOUD(8, R.drawable.ic_cloud_done_light, R.string.list_cloud_visit, DrawerAction.VISIT_CLOUD, false, false),
        IMPORT(8, R.drawable.ic_action_import_light, R.string.menu_import, DrawerAction.IMPORT, false, false),
        // Items
        ORDERBY(1, R.drawable.ic_action_content_sort_light, R.string.list_menu_order_by, DrawerAction.NONE, true, true),
        /**
         * For the three sort-key rows, orderValue is the number saved under list_order_by and
         * matched by readOrderBy.
         */
        TITLE(1000, 0, R.string.list_menu_order_title, DrawerAction.ORDER_BY, true, false),
        CREATION(1001, 0, R.string.list_menu_order_creation, DrawerAction.ORDER_BY, true, false),
        MODIFICATION(1002, 0, R.string.list_menu_order_modification, DrawerAction.ORDER_BY, true, false),
        /**
         * DIRECTION tells these two rows apart by identity (item == ASC), not by orderValue.
         */
        ASC(2001, 0, R.string.list_menu_order_asc, DrawerAction.DIRECTION, true, true),
        DESC(2002, 0, R.string.list_menu_order_desc, DrawerAction.DIRECTION, true, false),
        // Commands
        USE_COUPON(5, R.drawable.ic_action_redeem_light, R.string.menu_coupon, DrawerAction.USE_COUPON, false, true),
        BUY(9, R.drawable.ic_shopping_cart, R.string.shop_header, DrawerAction.BUY, false, false),
        SETTINGS(3, R.drawable.ic_action_settings_light, R.string.menu_settings, DrawerAction.SETTINGS, false, true),
        EXPORT_BACKGROUNDS(4, R.drawable.ic_action_image_collections_light, R.string.menu_export_bg, DrawerAction.EXPORT_BACKGROUNDS, false, false),
        DELETE_BACKGROUNDS(4000, R.drawable.ic_delete_light, R.string.menu_delete_bg, DrawerAction.DELETE_BACKGROUNDS, false, false),
        HELP(6, R.drawable.ic_action_help_light, R.string.menu_help, DrawerAction.HELP, false, true),
        ABOUT(7, R.drawable.ic_action_info_outline_light, R.string.menu_about, DrawerAction.ABOUT, false, false)
        ;

        public final int orderValue;
        private final int iconRes;
        private final int textRes;
        private final DrawerAction action;
        /**
         * When true, a click runs the action at once; when false, the click only records the row
         * for executePending.
         */
        private final boolean immediate;
        private final boolean showDivider;

        DrawerItem(int orderValue, int iconRes, int textRes, DrawerAction action, boolean immediate, boolean showDivider) {
            this.orderValue = orderValue;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.action = action;
            this.immediate = immediate;
            this.showDivider = showDivider;
        }
    }

    private final ListActivity activity;
    private final LayoutInflater inflater;
    /**
     * orderValue of the selected sort key. It defaults to CREATION (1001) when nothing is saved.
     */
    private int orderBy;
    /**
     * Descending unless list_order_dir holds true.
     */
    private boolean ascending = false;
    /**
     * The last non-immediate row clicked. A later click overwrites it, so only the latest one
     * runs.
     */
    private DrawerItem pendingItem;

	/**
	 * Actions run by drawer items.
	 */
	private static enum DrawerAction {

		/**
		 * Each constant overrides only the hooks it needs. The defaults further down do nothing,
		 * return the row's own icon and clear the background.
		 */
		NONE() {
			@Override
			void highlight(View v, DrawerItem row, PlanListSort adapter) {
				v.setBackgroundColor(0xFFFFFFFF);
			}
		},

		CLOUD() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				// Passes -1L to sync, whereas a row's sync icon passes that plan's id.
				activity.sync(-1L);
			}
		},

		VISIT_CLOUD() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://plans.example/gallery"));
				// Both when no app can handle the intent and when the launch is refused, a toast
				// is shown and nothing else happens.
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "Cannot open plans.example/gallery - please install internet browser.", Toast.LENGTH_LONG)
							.show();
					return;
				} catch (SecurityException ex) {
					Toast.makeText(activity, "Cannot open plans.example/gallery - please visit it in your internet browser app.",
							Toast.LENGTH_LONG)
							.show();
					return;
				}
			}
		},

		BUY() {
            @Override
            void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
                // Opens the shop for the BASIC feature, passing -1 as the last argument.
                ShopActivity.startShop(activity, Feature.BASIC, -1);
            }
		},

		ORDER_BY() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				// The field is updated and the drawer redrawn so the check mark moves. The value
				// is then saved with apply, which updates the in-memory preferences at once, so
				// the reload that follows can already read the new order through readOrderBy.
				adapter.orderBy = item.orderValue;
				adapter.notifyDataSetChanged();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("list_order_by", item.orderValue);
				edit.apply();
				activity.reloadProjects();
			}

			@Override
			int getIcon(DrawerItem item, PlanListSort adapter) {
				// Only the selected sort key shows a check mark; the other sort rows get 0,
				// meaning no icon.
				return adapter.orderBy == item.orderValue ? R.drawable.ic_action_navigation_check_light : 0;
			}

			@Override
			void restore(SharedPreferences prefs, PlanListSort adapter) {
				// Uses the same default as readOrderBy, so the drawer and the list agree when
				// nothing is saved.
				adapter.orderBy = prefs.getInt("list_order_by", DrawerItem.CREATION.orderValue);
			}

			@Override
			void highlight(View v, DrawerItem row, PlanListSort adapter) {
				// Translucent grey on the selected key, transparent on the others.
				v.setBackgroundColor(row.orderValue == adapter.orderBy ? 0x80DDDDDD : 0);
			}
		},

		DIRECTION() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				// Any DIRECTION row other than ASC means descending.
				adapter.ascending = item == DrawerItem.ASC;
				adapter.notifyDataSetChanged();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("list_order_dir", adapter.ascending);
				edit.apply();
				activity.reloadProjects();
			}

			@Override
			int getIcon(DrawerItem item, PlanListSort adapter) {
				DrawerItem activeItem = adapter.ascending ? DrawerItem.ASC : DrawerItem.DESC;
				return activeItem == item ? R.drawable.ic_action_navigation_check_light : 0;
			}

			@Override
			void restore(SharedPreferences prefs, PlanListSort adapter) {
				adapter.ascending = prefs.getBoolean("list_order_dir", false);
			}

			@Override
			void highlight(View v, DrawerItem row, PlanListSort adapter) {
				DrawerItem selectedItem = adapter.ascending ? DrawerItem.ASC : DrawerItem.DESC;
				v.setBackgroundColor(row == selectedItem ? 0x80DDDDDD : 0);
			}
		},

		IMPORT() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				activity.importProject();
			}
		},

		SETTINGS() { 
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				activity.startActivity(new Intent(activity, SettingsActivity.class));
			}
		},

		EXPORT_BACKGROUNDS() { 
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				activity.shareBackgrounds();
			}
		},

		DELETE_BACKGROUNDS() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				// Runs CacheCleanupTask as a background task.
				new CacheCleanupTask(activity).execute();
			}
		},

		HELP() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				// Opens help at the list section. CLEAR_TOP brings back an existing help screen
				// instead of stacking a new one.
				Intent intent = new Intent(activity, HelpActivity.class)
						.putExtra("page", "quickstart.html#list")
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				activity.startActivity(intent);
			}
		},

		ABOUT() {
			@Override
			void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
				showAbout(activity);
			}
		},

        USE_COUPON() {
            @Override
            void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
                activity.showCouponDialog();
            }
        },

        ;

		/**
		 * @param item Item to execute.
		 * @param activity Activity to run in.
		 * @param adapter Adapter to call for callbacks.
		 */
		void execute(DrawerItem item, ListActivity activity, PlanListSort adapter) {
		}

		/**
		 * @param item Item to get icon for.
		 * @param adapter Adapter to call for callbacks.
		 * @return Icon for item.
		 */
		int getIcon(DrawerItem item, PlanListSort adapter) {
			// Rows with iconRes 0 get no image.
			return item.iconRes;
		}

		/**
		 * Restore preference values.
		 *
		 * @param prefs Prefs to load.
		 * @param adapter Adapter to restore data into.
		 */
		void restore(SharedPreferences prefs, PlanListSort adapter) {
		}

		/**
		 * Decide whether to highlight item or not.
		 *
		 * @param v View to change properties of.
		 * @param item Item to decide for.
		 * @param adapter Adapter to call.
		 */
		void highlight(View v, DrawerItem item, PlanListSort adapter) {
			// Each row's background is set explicitly, so a recycled view does not keep a
			// highlight left over from another row.
			v.setBackgroundColor(0);
		}
	}

	PlanListSort(ListActivity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// restore is called on every action, but only ORDER_BY and DIRECTION load anything.
		for (DrawerAction item : DrawerAction.values()) {
			item.restore(prefs, this);
		}
	}

	@Override
	public Integer getItem(int position) {
		// The item is the position itself; callers map it to a row through DrawerItem.values().
		return position;
	}

	@Override
	public int getCount() {
		return DrawerItem.values().length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused, and all of its fields are overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_drawer_row, parent, false);
		}
		DrawerItem row = DrawerItem.values()[position];
		((ImageView) convertView.findViewById(R.id.list_drawer_icon)).setImageResource(row.action.getIcon(row, this));
		((TextView) convertView.findViewById(R.id.list_drawer_text)).setText(row.textRes);
		row.action.highlight(convertView, row, this);
		// Divider rows get a dark translucent line, and the others a transparent one.
		convertView.findViewById(R.id.list_drawer_divider).setBackgroundColor(row.showDivider ? 0x80555555 : 0);
		return convertView;
	}

	/**
	 * Runs the held row once and clears it; does nothing when no row is held.
	 */
	void executePending() {
		if (pendingItem != null) {
			pendingItem.action.execute(pendingItem, activity, this);
			pendingItem = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DrawerItem item = DrawerItem.values()[position];
		// Clicks on the header row return before the drawer is refreshed.
		if (item.action == DrawerAction.NONE) {
			return;
		}
		if (item.immediate) {
			item.action.execute(item, activity, this);
		} else {
			pendingItem = item;
		}
		// The drawer is refreshed whether the action ran at once or was deferred.
		activity.refreshLeftDrawer();
	}

	public static DrawerItem readOrderBy(SharedPreferences prefs) {
		// The first constant in declaration order whose orderValue matches wins. A saved value
		// that matches none falls back to CREATION.
		int order = prefs.getInt("list_order_by", DrawerItem.CREATION.orderValue);
		for (DrawerItem item : DrawerItem.values()) {
			if (item.orderValue == order) {
				return item;
			}
		}
		return DrawerItem.CREATION;
	}

	public static boolean readAscending(SharedPreferences prefs) {
		return prefs.getBoolean("list_order_dir", false);
	}

	/**
	 * Show "about" application dialog.
	 */
	private static void showAbout(final Context context) {
		// Turns 20 density-independent pixels into pixels; a density of 2.0 gives 40 pixels of
		// padding.
		int padding = (int) (context.getResources().getDisplayMetrics().density * 20);
		TextView msg = new TextView(context);
		msg.setPadding(padding, padding, padding, padding);
		// Fills about_message with the app's version string and the current year.
		msg.setText(context.getResources().getString(R.string.about_message, "3.5.7",
				String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		Linkify.addLinks(msg, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.about_head)
				.setView(msg)
				.setPositiveButton(android.R.string.ok, null);
		// Dismisses the about dialog, then opens a second dialog whose WebView loads the bundled
		// licenses.html asset.
		builder.setNeutralButton(R.string.list_licenses,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						WebView view = (WebView) LayoutInflater.from(context).inflate(R.layout.licenses, null);
						view.loadUrl("file:///android_asset/licenses.html");
						new AlertDialog.Builder(context)
								.setTitle(R.string.list_licenses)
								.setView(view)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				});
		builder.show();
	}
}
