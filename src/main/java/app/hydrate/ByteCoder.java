package app.hydrate;

/**
 * A reversible byte coding: whole buffers through transform, streams through wrap.
 * accepts tells whether a direction can run now (a locked key cannot decode).
 */
public interface ByteCoder {

    byte[] transform(byte[] data, boolean forward);

    boolean accepts(boolean forward);

    SeekableSource wrap(SeekableSource source, boolean forward);
}
