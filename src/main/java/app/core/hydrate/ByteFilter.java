package app.core.hydrate;

/**
 * A step that bytes pass through on their way out and back (a cipher, a counter).
 */
public interface ByteFilter {

    byte[] transform(byte[] buffer);
}
