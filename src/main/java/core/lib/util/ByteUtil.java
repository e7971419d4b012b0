package core.lib.util;

/**
 * Folding and mixing of hash bytes.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** XORs the first count bytes of data into size bytes, going round. */
    public static byte[] fold(byte[] data, int size, int count) {
        byte[] out = new byte[size];
        for (int i = 0; i < Math.min(count, data.length); i++) out[i % size] ^= data[i];
        return out;
    }

    /** Mixes every byte into the ones after it, so each output byte depends on all before it. */
    public static byte[] scramble(byte[] data) {
        byte[] out = data.clone();
        int carry = 0x5a;
        for (int i = 0; i < out.length; i++) {
            carry = ((carry * 31) + (out[i] & 0xff)) & 0xff;
            out[i] = (byte) carry;
        }
        return out;
    }
}
