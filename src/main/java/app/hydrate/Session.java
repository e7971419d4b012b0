package app.hydrate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import core.app.hydrate.TypeRegistry;

/**
 * The serializers of one version and use (0 storage, 1 and up replication) of a registry, by key
 * and by type.
 */
public class Session {

    public final int version;
    public final byte use;
    private final TypeRegistry registry;
    private final HashMap<Short, Serializer<?>> byKey = new HashMap<>();
    private final HashMap<Class<?>, Serializer<?>> byType = new HashMap<>();
    private final ArrayList<Short> keys = new ArrayList<>();
    Serializer<?> typedArrayHydrator;
    Serializer<?> objectArrayHydrator;

    public Session(TypeRegistry registry, int version, byte use) {
        this.registry = registry;
        this.version = version;
        this.use = use;
        HydratorRegistry.writeAll(this);
    }

    public TypeRegistry getRegistry() {
        return registry;
    }

    /**
     * Registers serializer under key; its type, when set, maps to it too.
     */
    public void register(Serializer<?> serializer, short key) {
        if (serializer == null)
            return;
        if (serializer.session == null)
            serializer.session = this;
        if (!byKey.containsKey(key))
            keys.add(key);
        byKey.put(key, serializer);
        if (serializer.getType() != null)
            byType.put(serializer.getType(), serializer);
    }

    /**
     * Replications resolve references by UUID, storage by key.
     */
    public boolean usesReferences() {
        return use > 0;
    }

    public Serializer<?> lookup(short key) {
        return byKey.get(key);
    }

    /**
     * The serializer registered for exactly this type, else the array serializers for arrays.
     */
    public Serializer<?> findSerializer(Class<?> type) {
        if (type == null)
            return null;
        Serializer<?> s = byType.get(type);
        if (s != null || !type.isArray() || type.getComponentType().isPrimitive())
            return s;
        return java.lang.reflect.Modifier.isFinal(type.getComponentType().getModifiers())
                ? typedArrayHydrator : objectArrayHydrator;
    }

    public Serializer<?> lookupFor(byte use, Class<?> type) {
        if (use == this.use || registry == null)
            return findSerializer(type);
        return registry.lookupWith((short) version, use, type);
    }

    public Serializer<?> lookupFor(byte use, short key) {
        if (use == this.use || registry == null)
            return lookup(key);
        return registry.lookupWith((short) version, use, key);
    }

    public Collection<Short> keys() {
        return keys;
    }
}
