package com.JalnoVo.Parole.Android.Html;

import java.util.Locale;

/**
 * Helpers for HTML text that is placed into another HTML document.
 */
public final class HtmlText {

    private HtmlText() {
    }

    /**
     * The content of the document's body (the whole text when it has none), without the html,
     * head and body tags, wrapped in a tag of the given name instead.
     */
    public static String bodyAs(String html, String tag) {
        if (html == null) {
            return null;
        }
        String lower = html.toLowerCase(Locale.ROOT);
        String content = html;
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            int end = lower.lastIndexOf("</body");
            if (start >= 0) {
                content = html.substring(start + 1, end > start ? end : html.length());
            }
        } else {
            int head = lower.indexOf("</head>");
            if (head >= 0) {
                content = html.substring(head + "</head>".length());
            }
            content = content.replaceAll("(?i)</?html[^>]*>", "");
        }
        return "<" + tag + ">" + content + "</" + tag + ">";
    }
}
