package app.hydrate;

import java.util.Collection;
import java.util.Map;

import core.app.hydrate.TypeRegistry;

/**
 * The session of a store whose types stand under other keys than the registry's: reads map each
 * stored key to its type's serializer, and the moved keys are listed for migration.
 */
public class ChainedSession extends Session {

    private final Session base;
    private final Map<Short, Short> moved;
    private final boolean missing;

    public ChainedSession(TypeRegistry registry, int version, Session base, Map<Short, Short> moved,
            boolean missing) {
        super(registry, version, base.use);
        this.base = base;
        this.moved = moved;
        this.missing = missing;
    }

    @Override
    public Serializer<?> lookup(short key) {
        Short current = moved.get(key);
        return base.lookup(current == null ? key : current);
    }

    @Override
    public Serializer<?> findSerializer(Class<?> type) {
        return base.findSerializer(type);
    }

    @Override
    public Collection<Short> keys() {
        return base.keys();
    }

    /**
     * The stored keys whose records must be written again under their new keys.
     */
    public short[] getMigrationKeys() {
        short[] result = new short[moved.size()];
        int i = 0;
        for (short k : moved.keySet())
            result[i++] = k;
        return result;
    }

    /**
     * Invalid when a stored type is no longer registered, else Migrate.
     */
    public ObjectDomain.MigrationState getState() {
        return missing ? ObjectDomain.MigrationState.Invalid : ObjectDomain.MigrationState.Migrate;
    }
}
