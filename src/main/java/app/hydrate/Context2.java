package app.hydrate;

import java.util.UUID;

/**
 * A lookup of the instance for a UUID while references are resolved: the handler that is asked sets
 * the instance, accepts the lookup or rejects it.
 */
public class Context2 {

    public final UUID id;
    private BaseStream instance;
    private boolean rejected;
    private boolean accepted;

    public Context2(UUID id) {
        this.id = id;
    }

    public BaseStream getInstance() {
        return instance;
    }

    public void setInstance(BaseStream instance) {
        this.instance = instance;
    }

    public void reject() {
        rejected = true;
        accepted = false;
    }

    public void accept() {
        accepted = true;
        rejected = false;
    }

    public boolean isRejected() {
        return rejected;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /**
     * Drops the instance, so that the lookup finds nothing.
     */
    public void release() {
        instance = null;
    }
}
