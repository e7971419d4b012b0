package common.base.index;

import app.hydrate.ObjectDomain;

/**
 * A message that carries out its work when a replication session replays it.
 */
public interface Executable {
    void onEvent(ObjectDomain.ReplicationSession session);
}
