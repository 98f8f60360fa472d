/*
 * Writes an XML element as UTF-8 text through a deflate stream. It returns writeTo's count, or 0
 * when the stream is null or writeTo fails.
 */
package app.command;

import app.floorplan.edge.XmlElement;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.zip.DeflaterOutputStream;

public final class CompressedExporter {
	public static long writeCompressed(final XmlElement e, final OutputStream out1) {
		long n = 0;
		if (out1 != null) {
			BufferedWriter w = null;
			try {
				w = new BufferedWriter(new OutputStreamWriter(new DeflaterOutputStream(out1), "UTF-8"));
				n = e.writeTo(w);
				w.flush();
				// Closing finishes the deflate data and closes the given stream as well.
				w.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				if (w != null) {
					try {
						w.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
		}
		return n;
	}
}
