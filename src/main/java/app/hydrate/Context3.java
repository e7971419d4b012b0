package app.hydrate;

/**
 * The context of a read: serializers hand it to the constructors that they call while a record is
 * read. Reads that resolve references (replication, copies) pass a resolving context.
 */
public interface Context3 {
}
