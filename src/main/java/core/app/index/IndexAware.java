package core.app.index;

/**
 * Marks a stream handler whose record belongs to a vault's index of pages; like every Indexed
 * value, it is handed back to the sender when it comes as a reply.
 */
public interface IndexAware extends app.index.Indexed {
}
