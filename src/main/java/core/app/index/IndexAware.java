package core.app.index;

/**
 * Marks a stream handler whose record belongs to a vault's index of pages.
 */
public interface IndexAware {
}
