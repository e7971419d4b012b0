package com.JalnoVo.MiniWeb;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;

/** The parameters of a request's query ("?a=1&b=x"), decoded; a name without '=' has "". */
public class QueryParameters {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public QueryParameters(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) return;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            // the first value of a name counts
            if (!values.containsKey(name)) values.put(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            return text;
        }
    }

    /** The value of name, null when the query lacks it. */
    public String get(String name) {
        return values.get(name);
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }
}
