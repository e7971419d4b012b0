package app.hydrate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import util.core.StreamException;

/**
 * Codes the records of an encrypted domain: each byte is XORed with a key stream made from the
 * 11-byte header (SHA-256 over header and block number), so coding and decoding are the same step
 * and keep the length.
 */
public class KeyedTransform {

    public static final int HEADER_SIZE = 11;
    private final byte[] header;

    public KeyedTransform(byte[] header) {
        if (header == null || header.length != HEADER_SIZE)
            throw new CorruptDataException("transform header");
        this.header = header.clone();
    }

    public static byte[] generateHeader(Random random) {
        byte[] header = new byte[HEADER_SIZE];
        random.nextBytes(header);
        return header;
    }

    public byte[] getHeader() {
        return header.clone();
    }

    private byte[] block(long index) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(header);
            for (int i = 7; i >= 0; i--)
                md.update((byte) (index >> (8 * i)));
            return md.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * XORs data[offset..offset+length) with the key stream from stream position pos.
     */
    void apply(byte[] data, int offset, int length, long pos) {
        long blockIndex = -1;
        byte[] key = null;
        for (int i = 0; i < length; i++, pos++) {
            if (pos / 32 != blockIndex) {
                blockIndex = pos / 32;
                key = block(blockIndex);
            }
            data[offset + i] ^= key[(int) (pos % 32)];
        }
    }

    /**
     * Codes (forward) or decodes data in place.
     */
    public void apply(byte[] data, boolean forward) {
        if (data != null)
            apply(data, 0, data.length, 0);
    }

    /**
     * A view of source that codes or decodes while it is read.
     */
    public ByteSource wrap(final ByteSource source, boolean forward) {
        if (source == null)
            return null;
        return new DelegatingStream(source) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws StreamException {
                int pos = source.getPosition();
                int n = source.read(buffer, offset, length);
                if (n > 0)
                    apply(buffer, offset, n, pos);
                return n;
            }
        };
    }
}
