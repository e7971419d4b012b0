/*
 * Declares a handler contract that creates a BaseStream for an ObjectDomain, receives its
 * replication sessions, disposes of it, and tests acceptance.
 */
package app.hydrate;

public interface StreamHandler {

	BaseStream create(ObjectDomain refs, int modulus, Context2 context);
	
	void onEvent(ObjectDomain.ReplicationSession event);

	void dispose(ObjectDomain references);

	boolean accepts(ObjectDomain pu, int index, Context2 canonicalPartitionMap);
}
