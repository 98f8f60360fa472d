/*
 * Interface a page handler drives to show a form: it takes the title, the form fields and named
 * sections, and holds keyed properties that handlers read and write by name.
 */
package app.document.model;

import app.floorplan.edge.Plan;

import java.util.List;

public interface DocumentWriter {

	void setSections(List<Section> sections);

	void updateFields(List<? extends FormField> fields);

	void setProperty(String key, Object value);

	Object getProperty(String key);

	void setFields(List<? extends FormField> fields);

	void setFlag(String key, boolean value);

	void setLayout(Plan.LengthUnit layout);

	List<? extends FormField> getFields();

	void putField(String key, FieldValue value);

	void setTitle(CharSequence title);

	void setTitle(int id);

	/**
	 * Names a span from start to end; the constructor is package-private, so only this package
	 * creates sections.
	 */
	class Section {

		public final String name;
		public final int start;
		public final int end;

		Section(String name, int start, int end) {
			this.name = name;
			this.start = start;
			this.end = end;
		}
	}

}
