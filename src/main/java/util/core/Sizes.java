package util.core;

/**
 * Sizes of cipher material: key and seed lengths in whole AES blocks.
 */
public final class Sizes {

    public static final int BLOCK = 16;

    private Sizes() {}

    /** size rounded up to whole blocks of 16 bytes. */
    public static int roundUp(int size) {
        return (size + BLOCK - 1) / BLOCK * BLOCK;
    }

    /** The largest AES key length (32, 24 or 16) that fits in room bytes; less room gives room itself. */
    public static int seedSize(int room) {
        if (room >= 32) return 32;
        if (room >= 24) return 24;
        if (room >= 16) return 16;
        return Math.max(room, 0);
    }
}
