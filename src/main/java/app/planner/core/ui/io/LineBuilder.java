/*
 * Sends one XmlElement through its own writeTo into a caller-owned BufferedWriter, then flushes
 * it, so the element reaches the underlying output before the method returns.
 */
package app.planner.core.ui.io;

import app.floorplan.edge.XmlElement;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes one element as plain, uncompressed XML.
 */
public final class LineBuilder {
	/**
	 * Flushes the writer after the element; a write failure is printed, not thrown.
	 */
	public static void writeElement(final XmlElement element, final BufferedWriter writer) {
		try {
			element.writeTo(writer);
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
