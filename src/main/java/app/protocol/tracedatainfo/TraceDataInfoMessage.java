/*
 * Write-only holder for trace data information filled by TraceDataInfoDecoder; its values are
 * exposed only through toString.
 */
package app.protocol.tracedatainfo;

import app.protocol.Message2;

public class TraceDataInfoMessage implements Message2 {
    private int versionMajor;
    private int versionMinor;
    private int versionPatch;
    private int payloadSize;
    private int eraseCycles;
    private int crc32;

    public void setEraseCycles(int eraseCycles) {
        this.eraseCycles = eraseCycles;
    }

    public void setCrc32(int crc32) {
        this.crc32 = crc32;
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public void setVersionPatch(int versionPatch) {
        this.versionPatch = versionPatch;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    /**
     * Renders the version as major.minor.patch followed by payload size, erase cycles and CRC, all
     * in decimal; for example version 1, 4, 2 with payload size 512 reads "Trace Data Version =
     * 1.4.2; Payload Size = 512; ...". The CRC prints as a signed int, so a value with the top bit
     * set appears negative.
     */
    @Override
    public String toString() {
        return "Trace Data Version = "
               + versionMajor
               + "."
               + versionMinor
               + "."
               + versionPatch
               + "; Payload Size = "
               + payloadSize
               + "; Number of Erase Cycles = "
               + eraseCycles
               + "; CRC 32 of Complete Payload = "
               + crc32;
    }
}
