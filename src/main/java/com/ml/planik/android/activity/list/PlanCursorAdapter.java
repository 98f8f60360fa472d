/*
 * Binds rows of a plan cursor to list_row views, showing the title, a formatted timestamp, a
 * lazily loaded preview and a sync icon. Each cursor comes from PlanStore.searchPlans with the
 * current filter, and the store is opened, queried and closed right away, both in the constructor
 * and in refresh. Previews load through an ImageLoader that uses the store's shared bitmap cache
 * and is keyed by plan id. Its callback first decodes a stored Base64 image. When that image is
 * missing or the wrong size, the callback parses the stored plan model, then renders and saves a
 * new preview.
 */
package com.ml.planik.android.activity.list;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.command.PlanParser;
import app.chart.shape.ShapePlot;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;

import com.ml.planik.android.ImageLoader;
import com.ml.planik.android.PlanStore;
import com.ml.planik.android.PlanikApplication;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.Date;

import pl.logic.houseplancreator.R;

/**
 * List adapter for plans.
 */
class PlanCursorAdapter extends CursorAdapter {

	/**
	 * Callback that ImageLoader runs to produce a plan's preview bitmap and to report a failed
	 * load.
	 */
	private final class PlanPreviewCallback implements ImageLoader.Callback<Long> {
		@Override
		public void onError(Exception ex) {
			// The crash report carries only ShapePlot's debug fields; the exception itself is not
			// passed on.
			PlanikApplication.reportCrash(
					"PlanCursorAdapter: " + ShapePlot.debugLabel + ";" + ShapePlot.debugTag + ";" + ShapePlot.debugKind, null);
		}

		@Override
		public Bitmap load(Long planId) {
			String imgStr = PlanStore.getInstance().getPlanImage(planId);
			Bitmap bmp = null;
			if (imgStr != null) {
				byte[] bytes;
				try {
					bytes = Base64.decode(imgStr, Base64.DEFAULT);
				} catch (IllegalArgumentException ex) {
                    throw new IllegalArgumentException("Illegal base64: " + imgStr);
                }
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // A stored preview is dropped and rebuilt when its width differs from previewSize
                // by more than 5 pixels; with previewSize 120, widths 115 to 125 are kept.
                if (bmp != null && Math.abs(bmp.getWidth() - previewSize) > 5) {
                    bmp = null;
                }
			}
			if (bmp == null) {
				String plan = null;
				try {
					// A model too large to read leaves plan null, so the row gets a 1x1 empty
					// bitmap instead of a rendered preview.
					plan = PlanStore.getInstance().initDatabase(context).getPlanModel(planId);
				} catch (SQLiteBlobTooBigException ex) {
				}
				if (plan == null) {
					return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}
				Plan planModel = new Plan();
				PlanParser.parseStream(new ByteArrayInputStream(Base64.decode(plan, Base64.DEFAULT)), planModel, new IdGenerator());
				// The parsed model is passed to the store with twice previewSize, and the bitmap
				// it returns is used directly. The store opened by initDatabase is closed
				// afterwards.
				bmp = PlanStore.getInstance().savePreviewImage(planModel, planId, previewSize * 2, context);
				PlanStore.getInstance().close();
			}
			return bmp;
		}
	}

	private final Context context;
	private final int previewSize;
	private final LayoutInflater inflater;
	private final ImageLoader<Long> previewLoader;

	/**
	 * The tag is set before showContextMenu is called, so it is already on the view while the
	 * context menu is being built.
	 */
	private final View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tag the view, then open its context menu.
			v.setTag("menu");
			v.showContextMenu();
		}
	};

	/**
	 * Filter passed to searchPlans. It is null until setFilter is called.
	 */
	private String filter = null;
	private final View.OnClickListener unsavedClickListener;

	// Date and time formatter.
	private java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);

	private final ImageLoader.Callback<Long> previewCallback = new PlanPreviewCallback();

	public PlanCursorAdapter(final ListActivity activity, LayoutInflater inflater) {
		// The first cursor uses a null filter. The store is closed as soon as the query returns.
		super(activity, PlanStore.getInstance().open(activity).searchPlans(null, activity), false);
		PlanStore.getInstance().close();

		this.context = activity;
		this.previewSize = activity.getResources().getDimensionPixelSize(R.dimen.previewSize);
		this.previewLoader = new ImageLoader<>(PlanStore.getInstance().bitmapCache);
		this.inflater = inflater;
		this.unsavedClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the plan id that bindView stored as the sync icon's tag.
				long id = (Long) v.getTag();
				activity.sync(id);
			}
		};
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Cursor columns read here: 0 id, 1 title, 2 timestamp in milliseconds, 3 local version, 4
		// saved version, 5 a flag. The sync icon is hidden only when the local version is not
		// newer than the saved one and column 5 is nonzero. For example, local 4, saved 4, flag 1
		// hides it, while local 5, saved 4 shows it.
		final long id = cursor.getLong(0);
		final long localVersion = cursor.getLong(3);
		final long savedVersion = cursor.getLong(4);
		((TextView) view.findViewById(R.id.text)).setText(cursor.getString(1));
		ImageView preview = (ImageView) view.findViewById(R.id.preview);
		// The plan id is used both as the cache key and as the value handed to the callback's
		// load.
		previewLoader.load(id, id, preview, previewCallback);
		((TextView) view.findViewById(R.id.textsmall)).setText(dateFormat.format(new Date(cursor.getLong(2))));
		View syncButton = view.findViewById(R.id.unsaved_icon);
		syncButton.setTag(id);
		syncButton.setVisibility(localVersion <= savedVersion && cursor.getLong(5) != 0 ? View.GONE : View.VISIBLE);
		syncButton.setOnClickListener(unsavedClickListener);
		view.findViewById(R.id.list_button_menu).setOnClickListener(menuClickListener);
	}

	/**
	 * Cancels all preview loads still pending in the loader.
	 */
	void cancelPreviews() {
		previewLoader.cancelAll();
	}

	public void refresh() {
		// changeCursor closes the previous cursor and swaps in a fresh query that uses the current
		// filter.
		changeCursor(PlanStore.getInstance().open(context).searchPlans(filter, context));
		PlanStore.getInstance().close();
	}

	/**
	 * The new filter takes effect at once, because refresh requeries immediately.
	 */
	public void setFilter(String s) {
		filter = s;
		refresh();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.list_row, parent, false);
	}
}
