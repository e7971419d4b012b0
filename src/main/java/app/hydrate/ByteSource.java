package app.hydrate;

import util.core.StreamException;

/**
 * A readable byte source with a known length and a position that can be moved.
 */
public interface ByteSource {

    /**
     * Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end.
     */
    int read(byte[] buffer, int offset, int length) throws StreamException;

    int getLength();

    int getPosition();

    /**
     * Moves to position pos and returns the new position.
     */
    int seek(int pos) throws StreamException;
}
