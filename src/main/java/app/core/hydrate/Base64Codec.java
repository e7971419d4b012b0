package app.core.hydrate;

import java.util.Base64;

/** Base64 text of bytes (RFC 4648 alphabet); decoding skips line breaks and blanks. */
public class Base64Codec {

    public static String encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /** The bytes of a Base64 text; IllegalArgumentException when it is not Base64. */
    public static byte[] decode(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text.trim());
    }
}
