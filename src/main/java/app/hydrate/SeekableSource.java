package app.hydrate;

/**
 * A SeekableInput under the name that the stream and token code use.
 */
public interface SeekableSource extends SeekableInput {
}
