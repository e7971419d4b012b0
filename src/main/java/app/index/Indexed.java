package app.index;

/**
 * A value that a replication hands back to its sender as a result.
 */
public interface Indexed {
}
