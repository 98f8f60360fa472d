/*
 * Makes a FormField parcelable so that property lists can travel in Intent extras. Writing calls
 * FormField.write over a ParcelPropertyStream. The parcel constructor hands the same kind of
 * stream to FormField's stream constructor, so both directions rely on FormField reading fields in
 * the order it writes them.
 */
package com.ml.planik.android.properties;

import android.os.Parcel;
import android.os.Parcelable;

import app.document.model.FormField;

import java.util.ArrayList;
import java.util.List;

public class PropertyParcel extends FormField implements Parcelable {
    public static final Creator<PropertyParcel> CREATOR = new Creator<PropertyParcel>() {
        @Override public PropertyParcel createFromParcel(Parcel source) {
            return new PropertyParcel(source);
        }

        @Override public PropertyParcel[] newArray(int size) {
            return new PropertyParcel[size];
        }
    };

    /**
     * Called only by CREATOR when unparcelling.
     */
    protected PropertyParcel(Parcel in) {
        super(new ParcelPropertyStream(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        write(new ParcelPropertyStream(dest));
    }

    /**
     * @param p property class
     */
    public PropertyParcel(FormField p) {
        // Takes type, name, value, id and codec from the given field.
        super(p.type, p.name, p.value, p.id, p.codec);
    }

    /**
     * @return list of parcelable properties
     */
    public static ArrayList<PropertyParcel> toParcelList(List<FormField> old) {
        ArrayList<PropertyParcel> updated = new ArrayList<>(old.size());
        for(FormField p : old) {
            // Items that are already PropertyParcel are reused and the rest are wrapped, so the
            // list keeps its order and size.
            updated.add(p instanceof PropertyParcel ? (PropertyParcel)p : new PropertyParcel(p));
        }
        return updated;
    }
}
