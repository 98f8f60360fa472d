package com.ml.planik.android.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ml.planik.android.PlanStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class VectorExportTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static int count(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	@Test
	public void pdfIsOneLandscapePageWithThePlansLines() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PdfExporter(context, out, PlanStore.createDefaultPlan()).export();
		String pdf = out.toString("ISO-8859-1");

		// the cross-reference table and every object stand at the offsets the file gives
		Matcher end = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(pdf);
		assertTrue(end.find());
		int xref = Integer.parseInt(end.group(1));
		assertTrue(pdf.startsWith("xref\n0 6\n", xref));
		String[] rows = pdf.substring(xref).split("\n");
		for (int i = 1; i <= 5; i++)
			assertTrue(pdf.startsWith(i + " 0 obj", Integer.parseInt(rows[2 + i].substring(0, 10))));
		Matcher stream = Pattern.compile("/Length (\\d+) >>\nstream\n").matcher(pdf);
		assertTrue(stream.find());
		int length = Integer.parseInt(stream.group(1));
		assertTrue(pdf.startsWith("\nendstream", stream.end() + length));

		// the sample plan is wider than tall, so the page turns to landscape
		assertTrue(pdf.contains("/Count 1") && pdf.contains("/MediaBox [0 0 842 595]"));
		String content = pdf.substring(stream.end(), stream.end() + length);
		assertTrue(count(content, " l [^Q]* S Q") > 50);
		assertTrue(content.contains("(Kitchen) Tj"));
	}

	@Test
	public void svgParsesWithThePlansShapes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PreviewExporter(context, out, PlanStore.createDefaultPlan()).export();
		Document svg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray()));

		assertEquals("svg", svg.getDocumentElement().getTagName());
		assertTrue(svg.getElementsByTagName("path").getLength() > 100);
		assertTrue(out.toString("UTF-8").contains(">Kitchen</text>"));
	}

	@Test
	public void dxfFillsTheTemplateWithTheWalls() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DxfExporter(context, out, PlanStore.createDefaultPlan()).export();
		String dxf = out.toString("ISO-8859-1");

		assertFalse(dxf.contains("#{"));
		assertTrue(dxf.matches("(?s)999\n.*\n2\nHEADER\n.*\n2\nTABLES\n.*\n2\nBLOCKS\n.*\n2\nENTITIES\n.*\n0\nEOF\n"));
		assertTrue(count(dxf, "\n0\nLWPOLYLINE\n5\n\\w+\n100\nAcDbEntity\n8\nWALLS\n") > 0);
	}
}
