/*
 * Packs a list of strings into one text and back. join escapes backslashes before commas so the
 * two escapes don't mix. split takes the character after any backslash literally and cuts at every
 * other comma.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings in one comma-separated string; commas and backslashes inside a string are
 * escaped with a backslash.
 */
public final class StringLists {
    private StringLists() {
    }

    public static String join(List<String> strings) {
        StringBuilder out = new StringBuilder();
        for (String s : strings) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(s.replace("\\", "\\\\").replace(",", "\\,"));
        }
        return out.toString();
    }

    public static List<String> split(String joined) {
        List<String> strings = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < joined.length(); i++) {
            char c = joined.charAt(i);
            // A backslash at the very end has nothing to escape and is kept as a plain character.
            if (c == '\\' && i + 1 < joined.length()) {
                current.append(joined.charAt(++i));
            } else if (c == ',') {
                strings.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // Empty text gives an empty list. Any other text ends with one last string, even after a
        // trailing comma: "a," splits into "a" and an empty string.
        if (joined.length() > 0) {
            strings.add(current.toString());
        }
        return strings;
    }
}
