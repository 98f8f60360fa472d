package com.ml.planik.android.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pl.logic.houseplancreator.R;

/**
 * A swatch used for a single cell in the palette.
 */
public abstract class PickerSwatch<T> extends FrameLayout implements View.OnClickListener {

    /**
     * Passed back unchanged to the listener on click.
     */
    private T value;
    private SelectionListener<T> listener;
    private ImageView checkmark;
    protected ImageView swatchImage;

    /**
     * Interface definition for a callback to be invoked when a swatch is selected.
     */
    public interface SelectionListener<T> {

        /**
         * Called when a specific swatch has been selected.
         * @param value swatch value
         */
        void onSelected(T value);
    }

    /**
     * @param value swatch value
     * @param checked whether to show initial selection
     * @param listener listener to run when this swatch is clicked
     */
    public PickerSwatch(Context context, T value, boolean checked, SelectionListener<T> listener) {
        super(context);
        this.value = value;
        this.listener = listener;

        // The picker_swatch layout is inflated into this FrameLayout, so both image views below
        // are its children.
        LayoutInflater.from(context).inflate(R.layout.picker_swatch, this);

        swatchImage = (ImageView) findViewById(R.id.picker_swatch);
        checkmark = (ImageView) findViewById(R.id.picker_checkmark);

        // This is an abstract call made from the constructor. Subclass fields are not yet
        // initialised here, so setValue must rely only on the value and on swatchImage.
        setValue(value);
        setChecked(checked);

        setOnClickListener(this);
    }

    /**
     * Set the value of this swatch
     * @param value swatch value
     */
    protected abstract void setValue(T value);
    

    private void setChecked(boolean checked) {
        if (checked) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so an unchecked checkmark takes no layout space.
            checkmark.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A null listener makes the swatch display-only.
        if (listener != null) {
            listener.onSelected(value);
        }
    }
}
