/*
 * Value object with setters only: DevInfoDecoder writes the fields and they are read back solely
 * through toString, which renders both version triples in major.minor.patch form.
 */
package app.protocol.devinfo;

import app.protocol.Message2;

/**
 * Device identity and version data filled field by field by DevInfoDecoder.
 */
public class DevInfoMessage implements Message2
{
    /**
     * Four characters, one per date-code byte, decoded with ISO-8859-1.
     */
    private String dateCode;
    private int serialNumber;
    private int swRevision;
    private int swVersionMajor;
    private int swVersionMinor;
    private int swVersionPatch;
    private int hwVersionMajor;
    private int hwVersionMinor;
    private int hwVersionPatch;
    /**
     * Four characters built from the four TTNr bytes.
     */
    private String ttNr;

    public void setDateCode(String dateCode) {
        this.dateCode = dateCode;
    }

    public void setTtNr(String ttNr) {
        this.ttNr = ttNr;
    }

    public void setHwVersionPatch(int hwVersionPatch) {
        this.hwVersionPatch = hwVersionPatch;
    }

    public void setHwVersionMinor(int hwVersionMinor) {
        this.hwVersionMinor = hwVersionMinor;
    }

    public void setHwVersionMajor(int hwVersionMajor) {
        this.hwVersionMajor = hwVersionMajor;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSwRevision(int swRevision) {
        this.swRevision = swRevision;
    }

    public void setSwVersionPatch(int swVersionPatch) {
        this.swVersionPatch = swVersionPatch;
    }

    public void setSwVersionMajor(int swVersionMajor) {
        this.swVersionMajor = swVersionMajor;
    }

    public void setSwVersionMinor(int swVersionMinor) {
        this.swVersionMinor = swVersionMinor;
    }

    /**
     * Produces one semicolon-separated line; for example software major 2, minor 10, patch 0
     * appears as "SW Version = 2.10.0". Int fields never set show as 0, and dateCode or ttNr show
     * as null, because Java string concatenation prints a null reference as "null".
     */
    @Override
    public String toString() {
        return "Date Code = "
               + dateCode
               + "; Serial Number = "
               + serialNumber
               + "; SW Revision = "
               + swRevision
               + "; SW Version = "
               + swVersionMajor
               + "."
               + swVersionMinor
               + "."
               + swVersionPatch
               + "; HW Version = "
               + hwVersionMajor
               + "."
               + hwVersionMinor
               + "."
               + hwVersionPatch
               + "; "
               + "TTNr = "
               + ttNr;
    }
}
