package com.JalnoVo.MiniWeb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes text for a URL query (UTF-8, form encoding: a space becomes '+').
 */
public final class UrlCodec {
    private UrlCodec() {
    }

    public static String encode(String text) {
        if (text == null) return "";
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
