package app.hydrate;

import util.core.StreamException;

/**
 * A plain source of bytes read front to back; read returns -1 at the end.
 */
public interface InputSource {
    int read(byte[] buffer, int offset, int length) throws StreamException;
}
