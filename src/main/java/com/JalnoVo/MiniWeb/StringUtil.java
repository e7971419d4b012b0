package com.JalnoVo.MiniWeb;

import android.text.TextUtils;

/**
 * String helpers of the web server: null-safe tests and trimming of a given character.
 */
final class StringUtil {
    private StringUtil() {
    }

    static boolean isNullOrEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    static boolean areEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /** Drops c from both ends, e.g. trim("/a/b/", '/') gives "a/b". */
    static String trim(String s, char c) {
        return trimEnd(trimStart(s, c), c);
    }

    static String trimStart(String s, char c) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == c) i++;
        return s.substring(i);
    }

    static String trimEnd(String s, char c) {
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == c) i--;
        return s.substring(0, i);
    }
}
