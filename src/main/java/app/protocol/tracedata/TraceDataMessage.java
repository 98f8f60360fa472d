/*
 * Holds raw trace bytes and renders them as a length plus lowercase hex.
 */
package app.protocol.tracedata;

import app.protocol.Message2;

public class TraceDataMessage implements Message2 {
    private byte[] rawData;

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * setRawData must have been called with a non-null array first. Each byte becomes two hex
     * digits with negatives shown unsigned, so bytes {10, -1} give "0aff".
     */
    @Override
    public String toString() {

        String result = "Raw Data Length = " + rawData.length + " Raw Data: ";

        StringBuilder rawDataHex = new StringBuilder(rawData.length * 2);
        for (byte b : rawData) {
            rawDataHex.append(String.format("%02x", b));
        }

        result = result + rawDataHex.toString();

        return result;
    }
}
