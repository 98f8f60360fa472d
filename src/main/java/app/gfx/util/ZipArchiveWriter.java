/*
 * Writes text entries into a zip stream, and finish reports whether anything failed along the way.
 * A missing or unopenable file, an IOException in addEntry, or one on close sets a failed flag
 * that is never cleared; errors are printed, not thrown. With no stream, addEntry does nothing and
 * finish returns false.
 */
package app.gfx.util;

import app.render.AppServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveWriter implements AppServices.Sentinel {
    private boolean failed;
    private ZipOutputStream zipStream;

    public ZipArchiveWriter(File file) {
        if (file == null) {
            failed=true;
        } else {
            try {
                zipStream=new ZipOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                failed=true;
                e.printStackTrace();
            }
        }
    }

    public ZipArchiveWriter(OutputStream stream) {
        zipStream=new ZipOutputStream(stream);
    }

    public void addEntry(String entryName, String entryData) {
        if (zipStream != null) {
            try {
                zipStream.putNextEntry(new ZipEntry(entryName));
                // getBytes encodes with the platform default charset.
                zipStream.write(entryData.getBytes());
                zipStream.closeEntry();
            } catch (IOException e) {
                failed=true;
                e.printStackTrace();
            }
        }
    }

    /**
     * @return false if the backing output stream could not be opened, if an error
     * occurred during some call to addEntry, or if closing the stream failed.
     */
    public boolean finish() {
        try {
            if (zipStream != null) {
                // Closing writes the zip's central directory and also closes the underlying
                // stream.
                zipStream.close();
            }
        } catch (IOException e) {
            failed=true;
            e.printStackTrace();
        }
        return !failed;
    }
}
