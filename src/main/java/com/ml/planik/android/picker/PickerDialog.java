package com.ml.planik.android.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import pl.logic.houseplancreator.R;

/**
 * Shows a palette of T swatches in an AlertDialog. Subclasses supply the count, the swatch views
 * and the listener that acts on a selection.
 */
public abstract class PickerDialog<T> {

    /**
     * @param index position of swatch in the list
     * @param size desired size
     * @param listener listener for swatch click
     * @return view to show swatch
     */
    protected abstract View createSwatch(int index, int size, PickerSwatch.SelectionListener<T> listener);

    /**
     * @param dialog dismissable dialog
     * @return {@link com.ml.planik.android.picker.PickerSwatch.SelectionListener} for dialog
     */
    protected abstract PickerSwatch.SelectionListener<T> createListener(AlertDialog dialog);

    /**
     * @return amount of swatches to display
     */
    protected abstract int getItemCount();

    /**
     * Called when the picker is closed without selecting anything
     */
    protected abstract void onCancelled();

    /**
     * Builds the dialog before the palette because createListener() needs the dialog so it can
     * dismiss it. The palette is always laid out with 4 columns of small swatches.
     */
    public void show(Activity activity, int titleResource) {
        View view =
                LayoutInflater.from(activity).inflate(R.layout.picker_dialog, null);
        final PickerPalette palette = (PickerPalette) view.findViewById(R.id.pickerPalette);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleResource)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs only when the dialog is cancelled, by back or an outside touch;
                        // dismissing it after a selection does not call this.
                        onCancelled();
                    }
                })
                .create();

        final PickerSwatch.SelectionListener<T> listener = createListener(dialog);

        palette.configure(false, 4, new PickerPalette.SwatchProvider() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public View createView(int position, int size) {
                return createSwatch(position, size, listener);
            }
        });
        palette.populate();

        // Showing a dialog for an activity that is finishing can fail, so in that case the dialog
        // is built but not shown.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
