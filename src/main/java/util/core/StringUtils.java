package util.core;

import java.util.Locale;

/**
 * Null-safe helpers for strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /** Equality of the text, where null counts as "". */
    public static boolean sameText(CharSequence a, CharSequence b) {
        return nullToEmpty(a == null ? null : a.toString()).equals(b == null ? "" : b.toString());
    }

    /** Null-safe equality that ignores case. */
    public static boolean equivalent(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True when s equals one of the candidates. */
    public static boolean equalsAny(String s, String... candidates) {
        for (String c : candidates) {
            if (equal(s, c)) return true;
        }
        return false;
    }

    /** Null-safe contains. */
    public static boolean contains(String s, String part) {
        return s != null && part != null && s.contains(part);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static int length(CharSequence s) {
        return s == null ? 0 : s.length();
    }

    /** Trims and collapses runs of whitespace into one space; null gives "". */
    public static String normalize(String s) {
        if (s == null) return "";
        return s.trim().replaceAll("\\s+", " ");
    }

    /** Replaces control characters with spaces and trims; null gives "". */
    public static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(Character.isISOControl(c) ? ' ' : c);
        }
        return b.toString().trim();
    }

    /** Index of the first '\r' or '\n', or the length when there is none. */
    public static int indexOfLineBreak(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r') return i;
        }
        return s.length();
    }

    /** The value of a "name=value" pair, without surrounding quotes; null when there is no '='. */
    public static String extractValue(String pair) {
        if (pair == null) return null;
        int pos = pair.indexOf('=');
        if (pos < 0) return null;
        String v = pair.substring(pos + 1).trim();
        int end = v.indexOf(';');
        if (end >= 0) v = v.substring(0, end).trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
        return v.isEmpty() ? null : v;
    }

    public static String join(String separator, Iterable<?> items) {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            if (b.length() > 0) b.append(separator);
            b.append(o);
        }
        return b.toString();
    }

    /** Text for a one-line display: line breaks and tabs become spaces. */
    public static String forDisplay(String s) {
        return s.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
    }

    /** Escapes text for HTML; line breaks become &lt;br&gt;. */
    public static String toHtml(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': break;
                case '\n': b.append("<br>"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static final String HTML_START = "<html";

    /** The plain text before an HTML part, or all of it when there is none. */
    public static String plainPart(String s) {
        if (s == null) return null;
        int pos = s.toLowerCase(Locale.ROOT).indexOf(HTML_START);
        return pos < 0 ? s : s.substring(0, pos).trim();
    }

    /** The HTML part starting at "&lt;html", or null when there is none. */
    public static String htmlPart(String s) {
        if (s == null) return null;
        int pos = s.toLowerCase(Locale.ROOT).indexOf(HTML_START);
        return pos < 0 ? null : s.substring(pos);
    }

    /** True when the tag is the expected one, ignoring case. */
    public static boolean ensureTag(String tag, String expected) {
        return expected.equalsIgnoreCase(tag);
    }
}
