/*
 * Feeds a two-item library document through the SAX handler and checks that the listener gets each
 * entry's ids and unescaped body, each followed by a progress report.
 */
package com.ml.planik.android.activity.userlib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class ServiceNameResolverTest {
	@Test
	public void readsEachEntryWithItsIdsAndProgress() throws Exception {
		final List<String> seen = new ArrayList<>();
		String file = "<library count=\"2\"><item id=\"1\" originalId=\"7\">&lt;level a=\"1\"/&gt;</item>"
				+ "<item id=\"2\"><![CDATA[<level/>]]></item></library>";
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(file.getBytes("UTF-8")),
				new ServiceNameResolver(new ServiceNameResolver.Listener() {
					@Override
					public void onProgress(int percent) {
						seen.add(percent + "%");
					}

					@Override
					public void onEntry(String id, String originalId, String value) {
						seen.add(id + "/" + originalId + ":" + value);
					}
				}));
		// Item 2 has no originalId, so it gives null. With count="2", progress after entry 1 is
		// 50% and after entry 2 is 100%.
		assertEquals("[1/7:<level a=\"1\"/>, 50%, 2/null:<level/>, 100%]", seen.toString());
	}
}
