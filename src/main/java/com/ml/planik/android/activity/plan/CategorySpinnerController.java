/*
 * Keeps the symbol toolbar's current category in step with a category spinner and a list of symbol
 * rows. The spinner's entries come from a feature-flag snapshot built from entitlements. Choosing
 * an entry switches the row adapter to that category's rows, which are built once and then cached
 * by category id, and then informs a change listener. The category survives recreation through
 * saveState and the constructor's saved bundle. createSymbolAdapter must run before
 * onSymbolSetChanged or refreshRows, which use the row adapter without a null check. A static
 * helper also renders a plan to a Base64 PNG whose proportions are clamped between 1:3 and 3:1.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.Entitlements;
import app.core.Geometry;
import app.drawing.BoundingBox;
import app.drawing.SymbolCache;
import app.symbol.category.ItemSource;
import app.symbol.category.MenuBuilder;
import app.symbol.category.PlanItem;
import app.symbol.category.SettingsSnapshot;
import app.symbol.category.SymbolCategory;
import app.symbol.category.VisibilityListener;
import app.drawing.RenderStyle.SizedStyle;
import app.editor.snap.Modifier;
import app.floorplan.edge.Plan;
import app.chart.shape.Furniture;
import app.render.Canvas2;

import com.ml.planik.android.AndroidGraphics;
import com.ml.planik.android.export.BitmapExporter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.logic.houseplancreator.R;

public final class CategorySpinnerController {

    /**
     * Called after the user picks a different category, once the rows have already been switched.
     */
    interface CategoryChangeListener {
        void onCategoryChanged();
    }

    private final Activity activity;
    private final Spinner spinner;
    /**
     * Snapshot of which optional symbol sets are enabled; it decides both the spinner entries and
     * the rows each category builds.
     */
    private final SettingsSnapshot featureFlags;
    private CategoryChangeListener changeListener;
    /**
     * Currently shown category; it starts as STRUCTURE when there is no saved state.
     */
    private SymbolCategory category;
    /**
     * Null until createSymbolAdapter is called; the selection listener checks for that, but the
     * other methods do not.
     */
    private SymbolRowAdapter rowAdapter;

    public CategorySpinnerController(Spinner spinner, Activity activity, Bundle savedInstanceState, Entitlements initialEntitlements) {
        this.activity = activity;
        this.spinner = spinner;
        if (savedInstanceState != null) {
            // The saved id is looked up again; STRUCTURE's id is the default when the key is
            // absent.
            category = SymbolCategory.fromId(savedInstanceState.getInt("toolbarCategory", SymbolCategory.STRUCTURE.categoryId));
        } else {
            category = SymbolCategory.STRUCTURE;
        }

        this.featureFlags = new SettingsSnapshot(initialEntitlements);
        // Runs after featureFlags is set, because the adapter reads the flags to decide its
        // entries.
        updateSpinnerAdapter();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id is the category id from getItemId, not the position. Re-selecting the
                // current category, as when updateSpinnerAdapter restores the selection, is
                // ignored, so rows are not rebuilt and the listener is not fired.
                if (category.categoryId == (int) id) {
                    return;
                }
                category = SymbolCategory.fromId((int) id);
                // Rows switch before the listener runs, so the listener sees the new category's
                // rows.
                if (rowAdapter != null) {
                    rowAdapter.selectCategory(category, featureFlags);
                }
                if (changeListener != null) {
                    changeListener.onCategoryChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Exports the plan through BitmapExporter into an in-memory stream and returns the PNG bytes
     * as Base64 without line breaks. An empty plan is treated as square.
     */
    public static String renderToBase64(Plan plan, Context context) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        BitmapExporter exporter = new BitmapExporter(context, output, plan, null, new SizedStyle(10.0), "0");
        BoundingBox bounds = exporter.bounds;
        double aspectRatio = bounds.isEmpty() ? 1 : bounds.ensureNonDegenerate().getAspectRatio();
        // The longer side is fixed; the aspect ratio is clamped to 1:3 .. 3:1
        int pictureWidth;
        int pictureHeight;
        // With the longer side L = SymbolCache.size * 2: a ratio of 2 gives L by L/2, a ratio of 5
        // is clamped to 3 and gives L by L/3, and a ratio of 0.1 is clamped to 0.333 and gives
        // about L/3 by L. The int casts truncate.
        if (aspectRatio > 1) {
            pictureWidth = SymbolCache.size * 2;
            pictureHeight = (int) (pictureWidth / (aspectRatio > 3 ? 3 : aspectRatio));
        } else {
            pictureHeight = SymbolCache.size * 2;
            pictureWidth = (int) (pictureHeight * (aspectRatio < 0.333 ? 0.333 : aspectRatio));
        }
        // The PNG lands in output, which is read only after this call returns.
        exporter.renderBitmap(pictureWidth, pictureHeight, Bitmap.CompressFormat.PNG, 100, null, true);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Replaces the spinner adapter so its entries match the current flags, then reselects the
     * current category by its index in the list. If the category is not in the new list, indexOf
     * gives -1 and the selection is left as the new adapter sets it.
     */
    private void updateSpinnerAdapter() {
        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(activity, featureFlags);
        spinner.setAdapter(adapter);
        int position = adapter.categories.indexOf(category);
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }

    /**
     * Creates the row adapter for the current category and stores the listener. It must be called
     * before onSymbolSetChanged or refreshRows. Calling it again replaces both, and the older
     * adapter gets no further updates.
     */
    public ArrayAdapter<String> createSymbolAdapter(View.OnTouchListener touchListener,
                                                    CategoryChangeListener categoryChangeListener,
                                                    SlidingContainer container) {
        changeListener = categoryChangeListener;
        rowAdapter = new SymbolRowAdapter(activity, touchListener, category, featureFlags, container);
        return rowAdapter;
    }

    void saveState(Bundle outState) {
        // Same key the constructor reads back.
        outState.putInt("toolbarCategory", category.categoryId);
    }

    /**
     * Acts only when updateFrom reports a change. The spinner gets a fresh entry list, and cached
     * rows of categories marked annotation are dropped so they are rebuilt with the new flags when
     * next selected.
     */
    void onSymbolSetChanged(Entitlements entitlements) {
        if (this.featureFlags.updateFrom(entitlements)) {
            updateSpinnerAdapter();
            rowAdapter.evictFlaggedCategories();
        }
    }

    /**
     * Redraws the rows; the row adapter invalidates its current row source first.
     */
    void refreshRows() {
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Spinner entries in a fixed order, where the optional sets are added only when their flag is
     * on. Positions index this list, and ids are category ids.
     */
    private final class CategorySpinnerAdapter extends BaseAdapter {

        private final Activity activity;
        private final List<SymbolCategory> categories = new ArrayList<>();

        public CategorySpinnerAdapter(Activity activity, SettingsSnapshot flags) {
            this.activity = activity;
            if (flags.hasOhs()) categories.add(SymbolCategory.OHS);
            if (flags.hasRtk()) categories.add(SymbolCategory.RTK);
            if (flags.hasHelitech()) categories.add(SymbolCategory.HELITECH);
            // STRUCTURE and every category after the optional groups are always listed.
            categories.add(SymbolCategory.STRUCTURE);
            if (flags.hasGuyminFluro()) {
                categories.add(SymbolCategory.GUYMIN_FLURO_SURFACE);
                categories.add(SymbolCategory.GUYMIN_FLURO_RECESSED);
                categories.add(SymbolCategory.GUYMIN_FLURO_OTHER);
            }
            categories.add(SymbolCategory.DOORS);
            categories.add(SymbolCategory.GENERAL);
            categories.add(SymbolCategory.LIVING);
            categories.add(SymbolCategory.BEDROOM);
            categories.add(SymbolCategory.KITCHEN);
            categories.add(SymbolCategory.BATHROOM);
            categories.add(SymbolCategory.OFFICE);
            categories.add(SymbolCategory.OUTDOOR);
            categories.add(SymbolCategory.ELECTRICAL);
            categories.add(SymbolCategory.FIRE);
            categories.add(SymbolCategory.ANNOTATION);
            categories.add(SymbolCategory.TOOLS);
            categories.add(SymbolCategory.USERLIB);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            SymbolCategory category = categories.get(position);
            TextView view = (TextView) convertView;
            view.setText(category.titleResId);
            // The currently selected category is shown in bold
            view.setTypeface(null, category == CategorySpinnerController.this.category ? Typeface.BOLD : Typeface.NORMAL);
            return convertView;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return categories.get(position).categoryId;
        }

        @Override
        public int getItemViewType(int position) {
            // Items marked with IGNORE_ITEM_VIEW_TYPE are not recycled by the framework.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the same symbol_spinner layout for every entry, and no
            // category data is bound to it.
            return convertView == null ? LayoutInflater.from(activity)
                    .inflate(R.layout.symbol_spinner, null) : convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are category ids, which do not depend on position.
            return true;
        }
    }

    /**
     * Symbol list adapter whose own ArrayAdapter string list stays empty. Count and views come
     * from the current ItemSource instead.
     */
    private static final class SymbolRowAdapter extends ArrayAdapter<String> implements VisibilityListener {

        private final Activity activity;
        private final View.OnTouchListener touchListener;
        private final SlidingContainer container;
        private final SymbolRowBinder renderer;
        /**
         * Row sources keyed by category id, so switching back to a category reuses its rows.
         */
        private final SparseArray<ItemSource> rowsCache = new SparseArray<ItemSource>();
        private ItemSource currentRows;

        public SymbolRowAdapter(Activity activity, View.OnTouchListener touchListener,
                                SymbolCategory category, SettingsSnapshot featureFlags,
                                SlidingContainer container) {
            super(activity, R.layout.symbol_row);
            this.activity = activity;
            this.touchListener = touchListener;
            this.renderer = new SymbolRowBinder(activity);
            this.container = container;
            selectCategory(category, featureFlags);
        }

        /**
         * Drops the cached rows of each category whose annotation flag is set; other categories
         * keep theirs.
         */
        private void evictFlaggedCategories() {
            for (SymbolCategory category : SymbolCategory.values()) {
                if (category.annotation) {
                    rowsCache.remove(category.categoryId);
                }
            }
        }

        /**
         * Reuses the cached source for the category or builds one. This adapter is passed as the
         * visibility listener, so the source can show or hide the sliding container.
         */
        private void selectCategory(SymbolCategory category, SettingsSnapshot featureFlags) {
            currentRows = rowsCache.get(category.categoryId);
            if (currentRows == null) {
                currentRows = category.createSymbols(featureFlags, this);
                rowsCache.put(category.categoryId, currentRows);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currentRows.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlanItem item = currentRows.getItem(position);
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.symbol_row, parent, false);
            }
            // One binder is shared by all rows, so it must point at this row before the item
            // writes its icon and label through it.
            renderer.bindView(rowView);
            item.addTo(renderer);
            // The row carries its item as its tag, and every row gets the same touch listener.
            rowView.setTag(item);
            rowView.setOnTouchListener(touchListener);
            return rowView;
        }

        @Override
        public void notifyDataSetChanged() {
            // The row source is invalidated before the list redraws.
            currentRows.invalidate();
            super.notifyDataSetChanged();
        }

        @Override
        public void setVisible(boolean visible) {
            this.container.setVisible(visible);
        }
    }

    /**
     * Receives the MenuBuilder callbacks an item makes in addTo and writes them into the bound
     * row's icon and label views; bindView must be called first.
     */
    private static final class SymbolRowBinder extends MenuBuilder {

        private final Context context;
        private View itemView;

        private SymbolRowBinder(Context context) {
            this.context = context;
        }

        private void bindView(View view) {
            this.itemView = view;
        }

        @Override
        public void addIcon(int icon) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.symbol_row_icon);
            imageView.setImageResource(icon);
        }

        @Override
        public void addPart(Furniture.FurnitureType furnitureType, Modifier modifier) {
            // The modifier's kind is appended so that each type and modifier pair gets its own
            // cache entry.
            String key = modifier == null ? furnitureType.key : furnitureType.key + modifier.kind();
            // Symbol icons are cached by key and rendered only on first use
            Canvas2.Bitmap2 bmp = SymbolCache.getCached(key);
            if (bmp == null) {
                bmp = SymbolCache.createSymbol(furnitureType, modifier,
                        new AndroidGraphics(new Paint(), null, context, null), key);
            }
            addStyle(bmp);
        }

        @Override
        public void addStyle(Canvas2.Bitmap2 style) {
            ImageView view = (ImageView) itemView.findViewById(R.id.symbol_row_icon);
            view.setImageBitmap(AndroidGraphics.bitmapOf(style));
        }

        @Override
        public void addText(String text, Modifier modifier) {
            // Keyed the same way as addPart, but on the text.
            String key = modifier == null ? text : text + modifier.kind();
            Canvas2.Bitmap2 style = SymbolCache.getCached(key);
            if (style == null) {
                AndroidGraphics dummyGraphics = new AndroidGraphics(new Paint(), null, context, null);
                style = SymbolCache.parseImage(text, modifier, dummyGraphics, key);
            }
            addStyle(style);
        }

        /**
         * Treats the string as Base64 image bytes, such as the PNG that renderToBase64 returns,
         * and shows the decoded bitmap.
         */
        @Override
        public void addTitle(String htmlRendered) {
            byte[] data;
            try {
                data = Base64.decode(htmlRendered, Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                // Rethrown with the offending input included in the message.
                throw new IllegalArgumentException("Illegal base64: " + htmlRendered);
            }
            android.graphics.Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            ImageView iv = (ImageView) itemView.findViewById(R.id.symbol_row_icon);
            iv.setImageBitmap(bmp);
        }

        @Override
        public void addLabel(int labelResourceId) {
            TextView tv = (TextView) itemView.findViewById(R.id.symbol_row_label);
            // Made visible explicitly because addToggle can hide the label.
            tv.setVisibility(View.VISIBLE);
            tv.setText(labelResourceId);
        }

        /**
         * When resource is set, the title names a string resource. Otherwise the title is shown as
         * is, and a blank title hides the label.
         */
        @Override
        public void addToggle(String title, boolean resource) {
            TextView tv = (TextView) itemView.findViewById(R.id.symbol_row_label);
            if (resource) {
                tv.setVisibility(View.VISIBLE);
                String resourceId = "command_stuff_" + title;
                // Dots become underscores for the lookup, so a title of a.b looks up
                // command_stuff_a_b. getIdentifier returns 0 when no such string exists, and then
                // the unreplaced name command_stuff_a.b is shown.
                int id = context.getResources().getIdentifier(resourceId.replace('.', '_'), "string", PlanMieszkaniaActivity.RESOURCE_PACKAGE);
                String localized = id > 0 ? context.getResources().getString(id) : resourceId;
                tv.setText(localized);
            } else {
                boolean empty = Geometry.isBlank(title);
                tv.setVisibility(empty ? View.GONE : View.VISIBLE);
                if (!empty) {
                    tv.setText(title);
                }
            }
        }
    }
}
