package app.hydrate;

import util.core.StreamException;

/**
 * Reads the leading numbers of a record from a stream without loading the record.
 */
class HeaderReader {

    private final ByteSource source;

    HeaderReader(ByteSource source) {
        this.source = source;
    }

    short readShort() {
        byte[] b = new byte[2];
        int n = 0;
        try {
            while (n < 2) {
                int r = source.read(b, n, 2 - n);
                if (r <= 0)
                    throw new CorruptDataException("header");
                n += r;
            }
        } catch (StreamException ex) {
            throw new CorruptDataException("header");
        }
        return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
    }
}
