/*
 * Contract a page presenter follows against a DocumentWriter, plus HandlerType, which maps a
 * numeric type id to the factory that builds a handler from a page's fields and title.
 */
package app.document.model;

import app.core.Entitlements;

import java.util.ArrayList;

public interface PageHandler {

	void refresh(DocumentWriter view);

	void setValue(String key, Object value);

	Object getValue(String key);

	void onFieldChanged(String key, DocumentWriter view);

	void bind(DocumentWriter view);

	enum HandlerType {
		GENERIC(0) {
			@Override
			public PageHandler create(ArrayList<? extends FormField> items, int title) {
				return new GenericPageHandler(items, title);
			}
		},

		MEASUREMENT_POINT(1) {
			@Override
			public PageHandler create(ArrayList<? extends FormField> items, int title) {
				return new MoisturePointPresenter(items);
			}

			@Override
			protected boolean matches(int typeId, Entitlements entitlements) {
				return this.typeId == typeId && entitlements.getPolygon();
			}
		};

		/**
		 * Checks constants in declaration order and returns the first match. Id 1 maps to
		 * MEASUREMENT_POINT only when entitlements.getPolygon() is true; otherwise it maps to
		 * GENERIC, as any unknown id does.
		 */
		public static HandlerType forTypeId(int typeId, Entitlements entitlements) {
			for (HandlerType handler : HandlerType.values()) {
				if (handler.matches(typeId, entitlements)) {
					return handler;
				}
			}
			return HandlerType.GENERIC;
		}

		public final int typeId;

		HandlerType(int typeId) {
			this.typeId = typeId;
		}

		public abstract PageHandler create(ArrayList<? extends FormField> items, int title);

		protected boolean matches(int typeId, Entitlements entitlements) {
			return this.typeId == typeId;
		}

	}

}
