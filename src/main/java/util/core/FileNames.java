package util.core;

import java.util.Locale;
import java.util.UUID;

/**
 * Ids (UUIDs) and the names built from them: the nil id, null-safe checks and comparison, the
 * text forms, the compact request form, and file names.
 */
public final class FileNames {

    /** The nil id, standing for "none". */
    public static final UUID NIL = new UUID(0L, 0L);

    /** Alphabet of the compact form (RFC 4648 base32, lower case). */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    /** Length of the compact form: 26 characters of id and 2 check characters. */
    private static final int ENCODED_LENGTH = 28;

    private FileNames() {
    }

    /** True for null or the nil id. */
    public static boolean isNil(UUID id) {
        return id == null || NIL.equals(id);
    }

    /** Equality where null and the nil id are the same. */
    public static boolean sameUuid(UUID a, UUID b) {
        if (isNil(a)) return isNil(b);
        return a.equals(b);
    }

    /** A new random id. */
    public static UUID generateName() {
        return UUID.randomUUID();
    }

    /** The text form of an id, with dashes or as 32 hex digits; null gives "". */
    public static String format(UUID id, boolean dashes) {
        if (id == null) return "";
        String s = id.toString();
        return dashes ? s : s.replace("-", "");
    }

    /** Parses an id with or without dashes; null when the text is no id. */
    public static UUID parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.length() == 32 && s.indexOf('-') < 0) {
            s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-"
                    + s.substring(16, 20) + "-" + s.substring(20);
        }
        if (s.length() != 36) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The compact form of an id for request paths and codes: 28 characters of base32. */
    public static String encode(UUID id) {
        if (id == null) id = NIL;
        byte[] b = new byte[16];
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (hi >>> (56 - 8 * i));
            b[8 + i] = (byte) (lo >>> (56 - 8 * i));
        }
        StringBuilder out = new StringBuilder(ENCODED_LENGTH);
        int buffer = 0, bits = 0;
        for (byte x : b) {
            buffer = (buffer << 8) | (x & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((buffer >>> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        out.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        int check = checksum(b);
        out.append(ALPHABET.charAt(check >>> 5)).append(ALPHABET.charAt(check & 31));
        return out.toString();
    }

    /** Reads the compact form written by {@link #encode}; a wrong text throws. */
    public static UUID uuidFromString(String text) {
        if (text == null || text.length() != ENCODED_LENGTH)
            throw new IllegalArgumentException("bad id");
        String s = text.toLowerCase(Locale.ROOT);
        byte[] b = new byte[16];
        int buffer = 0, bits = 0, n = 0;
        for (int i = 0; i < 26; i++) {
            int v = ALPHABET.indexOf(s.charAt(i));
            if (v < 0) throw new IllegalArgumentException("bad id");
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8 && n < 16) {
                b[n++] = (byte) (buffer >>> (bits - 8));
                bits -= 8;
            }
        }
        int check = (ALPHABET.indexOf(s.charAt(26)) << 5) | ALPHABET.indexOf(s.charAt(27));
        if (ALPHABET.indexOf(s.charAt(26)) < 0 || ALPHABET.indexOf(s.charAt(27)) < 0 || check != checksum(b))
            throw new IllegalArgumentException("bad id");
        long hi = 0, lo = 0;
        for (int i = 0; i < 8; i++) {
            hi = (hi << 8) | (b[i] & 0xff);
            lo = (lo << 8) | (b[8 + i] & 0xff);
        }
        return new UUID(hi, lo);
    }

    /** A 10-bit check over the bytes, weighted by position. */
    private static int checksum(byte[] b) {
        int sum = 0;
        for (int i = 0; i < b.length; i++) sum += (i + 1) * (b[i] & 0xff);
        return sum & 1023;
    }

    /** A name usable as a file or folder name: characters a file system refuses become '_'. */
    public static String sanitize(String name) {
        if (name == null) return "";
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            b.append(c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return b.toString().trim();
    }

    /** The last part of a path without its extension. */
    public static String baseName(String path) {
        if (path == null) return "";
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
