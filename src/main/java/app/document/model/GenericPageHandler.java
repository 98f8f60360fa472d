/*
 * Default page handler: bind stores the view and pushes the title and item list into it. After
 * that, setValue and getValue forward to the stored view, so calling them before bind finds no
 * view.
 */
package app.document.model;

import java.util.ArrayList;

class GenericPageHandler implements PageHandler {

	private final ArrayList<? extends FormField> items;
	private final int title;

	private DocumentWriter view;

	GenericPageHandler(ArrayList<? extends FormField> items, int title) {
		this.items = items;
		this.title = title;
	}

	@Override
	public void refresh(DocumentWriter view) {
		view.updateFields(view.getFields());
	}

	@Override
	public void setValue(String key, Object value) {
		this.view.setProperty(key, value);
	}

	@Override
	public Object getValue(String key) {
		return this.view.getProperty(key);
	}

	@Override
	public void onFieldChanged(String key, DocumentWriter view) {
		//NoOp
	}

	@Override
	public void bind(DocumentWriter view) {
		this.view = view;
		view.setTitle(this.title);
		view.setFields(this.items);
	}
}
