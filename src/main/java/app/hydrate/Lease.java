package app.hydrate;

/**
 * A hold on a stream that is given back with release; force gives it back even when it is pinned.
 */
public interface Lease<T extends BaseStream> {
    boolean release(boolean force);
}
