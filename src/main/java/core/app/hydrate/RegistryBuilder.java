package core.app.hydrate;

import java.util.ArrayList;

import app.hydrate.Serializer;

/**
 * Collects what a TypeRegistry is built from: the model id (typeId), the current and the oldest
 * readable version, the options, and the types in registration order, each with its number (0 for
 * none) or a serializer of its own.
 */
public class RegistryBuilder {

    public int typeId;
    public int version = 1;
    public int minVersion = 1;
    public boolean checksums;
    public boolean compressed;
    /** Records are coded with a KeyedTransform. */
    public boolean encrypted;
    /** Records carry the version they were written with, so several versions can live in a file. */
    public boolean shortKeys;
    public BuildMode mode = BuildMode.PRODUCTION;

    final ArrayList<Class<?>> types = new ArrayList<>();
    final ArrayList<Integer> numbers = new ArrayList<>();
    final ArrayList<Serializer<?>> codecs = new ArrayList<>();

    private static RegistryBuilder defaultBuilder;

    /**
     * The builder of domains that name no registry: model 0, version 1, no types of their own.
     */
    public static synchronized RegistryBuilder getDefault() {
        if (defaultBuilder == null)
            defaultBuilder = new RegistryBuilder();
        return defaultBuilder;
    }

    public void register(Class<?> type) {
        register(type, 0);
    }

    /**
     * Registers type under number; a later registration of the same type replaces the earlier one.
     */
    public void register(Class<?> type, int number) {
        int ix = types.indexOf(type);
        if (ix >= 0) {
            numbers.set(ix, number);
            return;
        }
        types.add(type);
        numbers.add(number);
    }

    public void register(Serializer<?> codec) {
        if (codec != null && !codecs.contains(codec))
            codecs.add(codec);
    }
}
