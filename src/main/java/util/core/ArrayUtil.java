package util.core;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Helpers for byte arrays.
 */
public final class ArrayUtil {

    private static SecureRandom random;

    private ArrayUtil() {
    }

    /** Copies n elements from src at srcPos to dst at dstPos. */
    public static void copy(Object src, int srcPos, Object dst, int dstPos, int n) {
        System.arraycopy(src, srcPos, dst, dstPos, n);
    }

    /** A copy of the array; null stays null. */
    public static byte[] copyOf(byte[] data) {
        return data == null ? null : data.clone();
    }

    /** length bytes of src from offset; bytes past the end of src are zero. */
    public static byte[] copyRange(byte[] src, int offset, int length) {
        byte[] out = new byte[length];
        int n = Math.max(0, Math.min(length, src.length - offset));
        if (n > 0)
            System.arraycopy(src, offset, out, 0, n);
        return out;
    }

    /** Equality of content; two nulls are equal. */
    public static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Writes src into dst at offset, as much of it as fits (a fixed-size header takes the start of
     * what is written into it; null writes nothing), and returns the offset after it.
     */
    public static int write(byte[] src, byte[] dst, int offset) {
        if (src == null)
            return offset;
        int n = Math.max(0, Math.min(src.length, dst.length - offset));
        System.arraycopy(src, 0, dst, offset, n);
        return offset + n;
    }

    /** A new zero-filled array. */
    public static byte[] allocate(int length) {
        return new byte[length];
    }

    /** The arrays one after the other; null parts are skipped. */
    public static byte[] concat(byte[][] parts) {
        int n = 0;
        for (byte[] p : parts) n += p == null ? 0 : p.length;
        byte[] out = new byte[n];
        int off = 0;
        for (byte[] p : parts) {
            if (p != null) off = write(p, out, off);
        }
        return out;
    }

    /** length bytes from a secure random source. */
    public static synchronized byte[] randomBytes(int length) {
        if (random == null) random = new SecureRandom();
        byte[] out = new byte[length];
        random.nextBytes(out);
        return out;
    }

    /**
     * Folds src into the check array: each byte is XORed into check at the running position
     * (modulo its length). Returns the position after the last byte.
     */
    public static int xorChecksum(byte[] src, byte[] check, int position) {
        for (byte b : src) {
            check[position % check.length] ^= b;
            position++;
        }
        return position;
    }
}
