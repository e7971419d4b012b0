package util.core;

/**
 * A coding step that works on blocks: how many input bytes it needs and takes at a time, the block
 * size of its output, and the step itself, done in place.
 */
public interface BlockPolicy {

    /** The input block size needed when size bytes are at hand; 0 or less when none can be done. */
    int requireInputBlockSize(int size);

    /** The part of size bytes that can be passed on at once. */
    int limitInputBlockSize(int size);

    int requireOutputBlockSize();

    void process(byte[] b, int off, int len);
}
