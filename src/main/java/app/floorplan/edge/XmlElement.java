/*
 * Base for elements saved to XML. A subclass fills a map of attributes, which must include a
 * "name" used as the tag, and a map of named child collections. writeTo streams these as one tag
 * with a wrapper tag around each child collection, recursing into the children, and returns a
 * 31-based hash folded from the type, the attribute pairs and the child hashes. An element named
 * "selected", and any "selected" attribute, are left out of the hash. needsUpdate starts true and
 * is set again by invalidate.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.core.Visitable;
import lib.collections.CoordinateList;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class XmlElement {

	/**
	 * Names that writeTo leaves out of the hash, whether as the element's type or as an attribute
	 * key.
	 */
	private static final Set<String> SELECTED_ATTRIBUTES = new HashSet();

	/**
	 * Marks any XmlElement it visits dirty and always returns false from matches; a target that is
	 * not an XmlElement fails the cast.
	 */
	private static final Visitable dirtyMarker = new Visitable() {
		@Override
		public boolean matches(Object target) {
			((XmlElement)target).invalidate();
			return false;
		}
	};
	private final int id;
	protected boolean needsUpdate = true;

	public XmlElement(int id) {
		this.id = id;
	}
	/**
	 * A zero value leaves the hash unchanged, so null strings and excluded parts add nothing.
	 * mixHash(0x11, 5) is 17 * 31 + 5 = 532.
	 */
	private static long mixHash(long hash, long value) {
		return value != 0 ? hash * 31l + value : hash;
	}
	public static void registerListener(Visitable.Visitor listener) {
		dirtyMarker.accept(listener);
	}
	public static void invalidateAll(Iterable<? extends XmlElement> elements) {
		for (XmlElement element : elements) {
			element.invalidate();
		}
	}
	/**
	 * Comma-separated with no spaces, each value formatted by Geometry.formatDouble; an empty list
	 * gives "".
	 */
	public static String joinNumbers(CoordinateList numbers) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < numbers.size(); i++) {
			if (i > 0) {
				builder.append(",");
			}
			builder.append(Geometry.formatDouble(numbers.get(i)));
		}
		return builder.toString();
	}
	/**
	 * The builder is created only at the first character that needs escaping, so text needing no
	 * escapes is returned as the same instance. A carriage return skips a following newline and
	 * falls through into the newline case, so "a\r\nb" becomes "a&#10;b".
	 */
	public static String escapeXml(String value) {
		StringBuilder builder = null;
		int length = value.length();
		for (int i = 0; i < length; i++) {
			switch (value.charAt(i)) {
				case '\r':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					if (i + 1 < length && value.charAt(i + 1) == '\n') {
						i = i + 1;
					}
				case '\n':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					builder.append("&#10;");
					break;
				case '<':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					builder.append("&lt;");
					break;
				case '>':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					builder.append("&gt;");
					break;
				case '&':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					builder.append("&amp;");
					break;
				case '"':
					if (builder == null) {
						builder = new StringBuilder(value.substring(0, i));
					}
					builder.append("&quot;");
					break;
				default:
					if (builder != null) {
						builder.append(value.charAt(i));
					}
			}
		}
		return (builder != null) ? builder.toString() : value;
	}

	private static long hashString(String value) {
		return (value == null) ? 0 : value.hashCode();
	}

	/**
	 * Reads the "id" attribute and returns whatever the generator reserves for it.
	 */
	protected static final int parseId(Map<String, String> attributes, IdGenerator generator) {
		return generator.reserve(Geometry.parseInt(attributes.get("id")));
	}
	static {
		SELECTED_ATTRIBUTES.add("selected");
	}

	public void invalidate() {
		needsUpdate = true;
	}

	public abstract void readAttributes(Map<String, String> attributes);

	public abstract void readChildren(Map<String, Collection<? extends XmlElement>> children);

	public boolean isDirty() {
		return needsUpdate;
	}

	public long writeTo(BufferedWriter writer) throws IOException {
		Map<String, String> attributes = new HashMap<>();
		// Both maps are filled fresh on every call, so the written output always reflects the
		// current state.
		readAttributes(attributes);
		Map<String, Collection<? extends XmlElement>> children = new HashMap<>();
		readChildren(children);
		if (attributes.isEmpty() && children.isEmpty()) {
			// With nothing to write, no text is emitted and the returned hash is the seed, 0x11.
			return 0x11;
		}
		String type = attributes.get("name");
		if (type == null) {
			throw new IllegalStateException("Name not provided " + this);
		}
		// The type becomes the tag name, so it is removed from the map and not also written as an
		// attribute.
		attributes.remove("name");
		boolean excluded = SELECTED_ATTRIBUTES.contains(type);
		long hash = mixHash(0x11l, excluded ? 0 : hashString(type));
		writer.append("<").append(type);
		// The id is written only when positive and never feeds the hash.
		if (id > 0) {
			writer.append(" id=\"").append(String.valueOf(id));
			writer.append("\"");
		}
		for (String key : attributes.keySet()) {
			String value = attributes.get(key);
			// Null or empty values are not written but still feed the hash through their key.
			if (value != null && value.length() > 0) {
				writer.append(" ").append(key).append("=\"").append(escapeXml(value)).append("\"");
			}
			hash = mixHash(hash, excluded || SELECTED_ATTRIBUTES.contains(key) ? 0 : mixHash(hashString(key), hashString(value)));
		}
		// A childless element is self-closed. Empty child collections get no wrapper tag at all.
		if (children.isEmpty()) {
			writer.append("/>");
		} else {
			writer.append(">");
			for (String key : children.keySet()) {
				Collection<? extends XmlElement> collection = children.get(key);
				if (!collection.isEmpty()) {
					writer.append("<").append(key).append(">");
					for (XmlElement child : collection) {
						long childHash = child.writeTo(writer);
						// Inside an excluded element, children are still written but add nothing
						// to the hash.
						if (excluded) {
							childHash = 0;
						}
						hash = mixHash(hash, childHash);
					}
					writer.append("</").append(key).append(">");
				}
			}
			writer.append("</").append(type).append(">");
		}
		return hash;
	}

	public int getId() {
		return id;
	}

}
