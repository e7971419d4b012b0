package app.hydrate;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Conversions between values and their stored form: numbers are stored big-endian, floating point
 * values by their bits, strings as UTF-8 and UUIDs as 16 bytes (most significant half first).
 */
public final class Primitives {

    private Primitives() {
    }

    public static short encodeShort(short value) {
        return value;
    }

    public static int encodeInt(int value) {
        return value;
    }

    public static long encodeLong(long value) {
        return value;
    }

    public static int encodeFloat(float value) {
        return Float.floatToIntBits(value);
    }

    public static long encodeDouble(double value) {
        return Double.doubleToLongBits(value);
    }

    public static float decodeFloat(byte[] bytes) {
        return Float.intBitsToFloat((int) decodeNumber(bytes, 4));
    }

    public static double decodeDouble(byte[] bytes) {
        return Double.longBitsToDouble(decodeNumber(bytes, 8));
    }

    private static long decodeNumber(byte[] bytes, int length) {
        long v = 0;
        for (int i = 0; i < length; i++)
            v = (v << 8) | (bytes[i] & 0xff);
        return v;
    }

    public static byte[] encodeString(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] toBytes(String s) {
        return encodeString(s);
    }

    public static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The int in the first 4 bytes, most significant first.
     */
    public static int toInt(byte[] bytes) {
        return (int) decodeNumber(bytes, 4);
    }

    public static byte[] toBytes(UUID uuid) {
        byte[] result = new byte[16];
        if (uuid == null)
            return result;
        long hi = uuid.getMostSignificantBits();
        long lo = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (hi >> (56 - 8 * i));
            result[8 + i] = (byte) (lo >> (56 - 8 * i));
        }
        return result;
    }

    public static UUID uuidFromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 16)
            return null;
        return new UUID(decodeNumber(bytes, 8), decodeNumber(java.util.Arrays.copyOfRange(bytes, 8, 16), 8));
    }
}
