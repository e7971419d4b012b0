package app.hydrate;

public interface StreamHandler {

	/**
	 * Creates the stream for the given refs, modulus and context.
	 */
	BaseStream create(References refs, int modulus, Context2 context);
	
	void onEvent(References.ReplicationSession event);

	void dispose(References references);

	/**
	 * Tells whether this handler takes the entry at index.
	 */
	boolean accepts(References pu, int index, Context2 canonicalPartitionMap);
}
