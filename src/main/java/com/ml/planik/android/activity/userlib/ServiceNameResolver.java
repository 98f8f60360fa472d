package com.ml.planik.android.activity.userlib;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a user library file: {@code <library count="n">} holding one {@code <item id=".." originalId="..">}
 * per entry, whose text is the entry's level XML. Each entry and the progress in percent go to the
 * listener.
 */
public class ServiceNameResolver extends DefaultHandler {

	public interface Listener {
		void onProgress(int percent);

		void onEntry(String id, String originalId, String value);
	}

	private final Listener listener;
	private final StringBuilder value = new StringBuilder();
	private int count;
	private int read;
	private boolean inItem;
	private String id;
	private String originalId;

	public ServiceNameResolver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("library".equals(qName)) {
			String countText = attributes.getValue("count");
			count = countText == null ? 0 : Integer.parseInt(countText);
			read = 0;
		} else if ("item".equals(qName)) {
			id = attributes.getValue("id");
			originalId = attributes.getValue("originalId");
			value.setLength(0);
			inItem = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (inItem) {
			value.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("item".equals(qName)) {
			listener.onEntry(id, originalId, value.toString());
			inItem = false;
			read++;
			if (count > 0) {
				listener.onProgress(100 * read / count);
			}
		}
	}
}
