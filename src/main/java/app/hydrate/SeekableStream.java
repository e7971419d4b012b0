package app.hydrate;

import util.core.StreamException;

/**
 * Base of the byte sources: seek and skip are done by reading forward.
 */
public abstract class SeekableStream implements ByteSource, SeekableSource {

    public int skip(int n) throws StreamException {
        byte[] buffer = new byte[Math.min(Math.max(n, 1), 8192)];
        int done = 0;
        while (done < n) {
            int r = read(buffer, 0, Math.min(buffer.length, n - done));
            if (r <= 0) break;
            done += r;
        }
        return done;
    }

    @Override
    public int seek(int pos) throws StreamException {
        int current = getPosition();
        if (pos < current) throw new StreamException("seek back");
        skip(pos - current);
        return getPosition();
    }

    @Override
    public int read2(byte[] b, int off, int n) throws StreamException {
        return read(b, off, n);
    }

    /**
     * Throws when offset and length do not fit into buffer; false when length is 0.
     */
    protected static boolean checkRange(byte[] buffer, int offset, int length) throws StreamException {
        return Streams.checkBounds(buffer, offset, length);
    }
}
