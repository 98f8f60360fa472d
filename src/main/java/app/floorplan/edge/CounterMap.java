/*
 * Keeps a counter and a level for each string key, with null as the default key. An instance
 * starts with only the null key, copies another instance, or is parsed from an "nco" or "ncg"
 * attribute. Callers then increment, release or reserve counts and change levels, and serialize
 * writes back the entries still worth keeping as "level:key" tokens. getCount, release, reserve
 * and setLevel read the entry without a null check, so the key must already have one.
 */
package app.floorplan.edge;

import app.core.Geometry;
import app.core.StringLists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CounterMap {

	/**
	 * Holds one key's running count and its level; the key is fixed once created.
	 */
	private static final class Entry {
		private final String key;
		private int count;
		private int level;

		private Entry(String key, int level) {
			this.key = key;
			this.level = level;
		}

		/**
		 * Used by the copying constructor so that the copy and the source never share a mutable
		 * entry.
		 */
		private Entry(Entry source) {
			this.key = source.key;
			this.count = source.count;
			this.level = source.level;
		}
	}

	private final Map<String, Entry> entries = new HashMap<>();

	CounterMap() {
		// Seeds the null key at level 0 with a zero count.
		entries.put(null, new Entry(null, 0));
	}

	/**
	 * Deep copy: each Entry is duplicated, so later changes to one map's counts or levels do not
	 * reach the other.
	 */
	CounterMap(CounterMap source) {
		for (String key : source.entries.keySet()) {
			entries.put(key, new Entry(source.entries.get(key)));
		}
	}

	/**
	 * "nco" takes precedence and only sets the null key's level; otherwise "ncg" is read as a list
	 * of "level:key" tokens, and with neither the map gets a bare null key.
	 */
	CounterMap(Map<String, String> attributes) {
		String nco = attributes.get("nco");
		if (nco != null) {
			entries.put(null, new Entry(null, Geometry.parseInt(nco)));
		} else {
			String ncg = attributes.get("ncg");
			if (ncg == null) {
				entries.put(null, new Entry(null, 0));
			} else {
				StringBuilder builder = new StringBuilder();
				for (String token : StringLists.split(ncg)) {
					// Only the first colon splits a token, since level is no longer negative after
					// it; later colons stay in the key. For "2:door" the level is 2 and the key is
					// "door". For "3:" the level is 3 and the key is null. A token with no colon
					// keeps level -1 and is used whole as the key.
					int level = -1;
					int length = token.length();
					for (int i = 0; i < length; i++) {
						char c = token.charAt(i);
						if (level < 0 && c == ':') {
							level = Integer.valueOf(builder.toString());
							builder.setLength(0);
						} else {
							builder.append(c);
						}
					}
					// Empty key text maps to the null default key.
					String key = builder.length() == 0 ? null : builder.toString();
					builder.setLength(0);
					entries.put(key, new Entry(key, level));
				}
			}
		}
	}

	public int getCount(String key) {
		return entries.get(key).count;
	}

	/**
	 * Unlike getCount, a missing key is tolerated and reports depth 0.
	 */
	public int getDepth(String key) {
		Entry entry = entries.get(key);
		return (entry == null) ? 0 : entry.level;
	}

	/**
	 * Creates a level-0 entry on first use and returns the count before it is raised. A new key
	 * returns 0 and leaves a count of 1.
	 */
	public int increment(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entries.put(key, entry = new Entry(key, 0));
		}
		return entry.count++;
	}

	/**
	 * An entry is dropped once its count falls to zero or below, but only while its level is 0.
	 * Entries with a nonzero level are kept as placeholders, and the null key can be dropped too.
	 */
	public void release(String key) {
		Entry entry = entries.get(key);
		entry.count--;
		if (entry.count <= 0 && entry.level == 0) {
			entries.remove(key);
		}
	}

	/**
	 * Raises the count to at least value + 1 and never lowers it. With value 4 and count 2 the
	 * count becomes 5, so the next increment returns 5.
	 */
	public void reserve(String key, int value) {
		Entry entry = entries.get(key);
		int current = value + 1;
		if (current > entry.count) {
			entry.count = current;
		}
	}

	String serialize() {
		// A map holding only the null key at level 0 carries nothing worth saving, so no attribute
		// text is produced.
		if (entries.size() == 1 && entries.get(null) != null && entries.get(null).level == 0) {
			return null;
		}
		List<String> tokens = new ArrayList<>(entries.size());
		StringBuilder builder = new StringBuilder();
		for (Entry entry : entries.values()) {
			// Entries with no count are skipped, except the null key with a nonzero level, which
			// must survive so its level is saved. Token order follows HashMap iteration.
			if (entry.count <= 0 && (entry.level == 0 || entry.key != null)) {
				continue;
			}
			builder.append(entry.level);
			builder.append(":");
			if (entry.key != null) {
				builder.append(entry.key);
			}
			tokens.add(builder.toString());
			builder.setLength(0);
		}
		return StringLists.join(tokens);
	}

	/**
	 * Reports whether the level actually changed, so callers can tell whether anything needs
	 * updating.
	 */
	public boolean setLevel(String key, int level) {
		Entry entry = entries.get(key);
		if (entry.level != level) {
			entry.level = level;
			return true;
		}
		return false;
	}
}
