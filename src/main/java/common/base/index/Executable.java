package common.base.index;

import app.hydrate.ObjectDomain;

/**
 * A message that carries out its work when a replication session replays it.
 * Like every Indexed value, it is handed back to the sender when it comes as a reply.
 */
public interface Executable extends app.index.Indexed {
    void onEvent(ObjectDomain.ReplicationSession session);
}
