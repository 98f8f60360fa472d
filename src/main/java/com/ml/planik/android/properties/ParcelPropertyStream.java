/*
 * Adapts an Android Parcel to the DataStream interface by sending each primitive or string read
 * and write straight to the matching Parcel call. It keeps no position or state of its own. Values
 * must therefore be read back in the same order and with the same types they were written in.
 */
package com.ml.planik.android.properties;

import android.os.Parcel;

import app.document.model.DataStream;

public class ParcelPropertyStream implements DataStream {
    private final Parcel parcel;

    public ParcelPropertyStream(Parcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void writeDouble(double value) {
        parcel.writeDouble(value);
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    @Override
    public long readLong() {
        return parcel.readLong();
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    @Override
    public void writeByte(byte value) {
        parcel.writeByte(value);
    }

    @Override
    public double readDouble() {
        return parcel.readDouble();
    }

    @Override
    public void writeLong(long value) {
        parcel.writeLong(value);
    }

    @Override
    public byte readByte() {
        return parcel.readByte();
    }
}
