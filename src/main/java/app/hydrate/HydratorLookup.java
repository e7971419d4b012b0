package app.hydrate;

/**
 * While lockDepth is above 0, CachedStream writes and reads its state without its block and chunk
 * lists.
 */
final class HydratorLookup {

    static int lockDepth;

    private HydratorLookup() {
    }
}
