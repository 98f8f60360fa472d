/*
 * Maps the shared codec onto Android Base64 without line wrapping: decode produces Base64 text
 * from bytes, and encode parses Base64 text into bytes.
 */
package com.ml.planik.android;

import app.render.AppServices;

public class Base64Codec implements AppServices.Codec {

    @Override
    public String decode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    @Override
    public byte[] encode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
    }
}
