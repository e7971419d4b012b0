/*
 * Adapts any ByteSource to the SeekableStream type by forwarding read, length, position and seek
 * calls unchanged, so the stream keeps no cursor of its own.
 */
package app.hydrate;

import util.core.StreamException;

/**
 * The stream enables creation of readable streams from
 * any instance of an input source.
 */
public class DelegatingStream extends SeekableStream {
    /**
     * Public, so callers may read from the source directly, which also moves this stream's
     * position.
     */
    public final ByteSource source;
    
    public DelegatingStream(final ByteSource source) {
        this.source=source;
    }
    
    @Override
    public int read(byte[] buffer, int offset, int l)
    throws StreamException {
        return source.read(buffer, offset, l);
    }

    @Override
    public int getLength() {
        return source.getLength();
    }

    @Override
    public int getPosition() {
        return source.getPosition();
    }

    @Override
    public int seek(int pos) throws StreamException {
        return source.seek(pos);
    }
}
