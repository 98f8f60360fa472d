/*
 * Presents the user library as a list whose first two positions are fixed actions and whose
 * remaining positions are rows of a cursor over the library. The constructor loads the cursor
 * through invalidate, and invalidate can be called again to replace it. Tapping the add action
 * serializes the canvas's current layer to XML, renders it into a thumbnail and stores both under
 * a name the user enters, then asks the listener to refresh. The edit action starts the library
 * activity.
 */
package com.ml.planik.android.activity.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.command.CopyCommand;
import app.command.PlanController;
import app.command.PlanParser;
import app.floorplan.edge.Editable2;
import app.floorplan.edge.IdGenerator;
import app.floorplan.edge.Plan;
import app.floorplan.edge.XmlElement;
import app.symbol.category.ItemSource;
import app.symbol.category.NamedItem;
import app.symbol.category.PlanItem;
import app.symbol.category.ResourceItem;
import app.symbol.category.VisibilityListener;
import app.render.Actions;
import app.planner.core.ui.io.LineBuilder;
import app.render.AppServices;

import com.ml.planik.android.PlanStore;
import com.ml.planik.android.activity.userlib.UserLibActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;

import pl.logic.houseplancreator.R;

/**
 * Supplies the user library items, preceded by entries to add the current
 * selection to the library and to edit the library, as an {@link ItemSource}.
 */
public final class MenuAdapter implements ItemSource {
    private final PlanStore projectStore = PlanStore.getInstance();
    private final Context context;
    private final ResourceItem addItem;
    private final ResourceItem editItem;

    /**
     * Holds the library rows; each call to invalidate closes the old cursor and replaces it.
     */
    private Cursor cursor;

    /**
     * Set through setListener. The add action's save notifies it, so it is expected to be set
     * before a user saves an item.
     */
    private VisibilityListener listener;

    public MenuAdapter(final Activity activity) {
        this.context = activity;
        // Runs after context is assigned because invalidate opens the store with it.
        invalidate();

        addItem = new ResourceItem(null, 0) {
            @Override
            public boolean onTap(PlanController controller) {
                final Editable2 selected = controller.getCanvasHolder().getCanvas().getLayer();
                // The layer must be an XmlElement that CopyCommand accepts, since the save path
                // below casts it and writes it as XML.
                if ((!(selected instanceof XmlElement)) || !CopyCommand.isCopyable(selected)) {
                    controller.showMessage(R.string.symbol_category_user_add_empty, true);
                    return true;
                }
                // UserLibActivity reports how many more items may be added; with none left the
                // user is told and no dialog opens.
                if (UserLibActivity.getAvailableCount(activity) < 1){
                    UserLibActivity.showUnavailable(activity);
                    return true;
                }
                AppServices.codec.showRenameDialog(true, activity.getResources().getString(R.string.symbol_category_user_add_title), null, 0, null, new Actions.Callback<String>() {
                    @Override
                    public void onCancel() {
                        // Do nothing.
                    }

                    @Override
                    public void onResult(String name) {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        LineBuilder.writeElement((XmlElement) selected, new BufferedWriter(new OutputStreamWriter(baos)));

                        // The XML is parsed back into a separate, empty plan only to draw it for
                        // the thumbnail, so the canvas's own plan is untouched.
                        Plan ghost = new Plan();
                        final String xml = baos.toString();
                        PlanParser.parseLevelStream(new ByteArrayInputStream(xml.getBytes()), ghost, new IdGenerator());
                        String thumbnail = CategorySpinnerController.renderToBase64(ghost, activity);
                        // The store is opened for this one insert and closed right after.
                        projectStore.initDatabase(activity);
                        projectStore.addUserLibraryItem(xml, name, thumbnail);
                        projectStore.close();

                        listener.notifyDataSetChanged();
                    }
                }, true);
                return true;
            };

            @Override
            public int getIconResId() {
                return R.drawable.ic_add_big;
            }

            @Override
            public int getLabelResId() {
                return R.string.symbol_category_user_add;
            }
        };
        editItem = new ResourceItem(null, 0) {
            @Override
            public boolean onTap(PlanController controller) {
                // Opens the library editor with request code 1004, which the activity's result
                // handling can match.
                activity.startActivityForResult(new Intent(activity, UserLibActivity.class), 1004);
                return true;
            };

            @Override
            public int getIconResId() {
                return R.drawable.ic_edit_big;
            }

            @Override
            public int getLabelResId() {
                return R.string.symbol_category_user_edit;
            }
        };
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Two fixed entries are added to the row count, but a missing cursor hides them too; e.g.
        // 3 library rows give 5 entries.
        return cursor == null ? 0 : cursor.getCount() + 2;
    }

    @Override
    public PlanItem getItem(int i) {
        // Position 0 is the add action and 1 the edit action. Position i from 2 on maps to cursor
        // row i - 2, so position 4 reads row 2.
        if (i == 0) {
            return addItem;
        } else if (i == 1) {
            return editItem;
        } else if (i >= 2 && cursor != null && cursor.moveToPosition(i - 2)) {
            // Column 0 is read as a long and columns 1 to 3 as strings, in the order the NamedItem
            // constructor takes them.
            return new NamedItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
        }
        // Reached when the index is negative, there is no cursor or the row does not exist.
        return null;
    }

    @Override
    public void invalidate() {
        // Closes the previous cursor so reloading does not leave it open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // The store is opened only for the query and closed right after fetching the cursor.
        this.cursor = projectStore.open(context).getUserLibrary();
        projectStore.close();
    }
}
