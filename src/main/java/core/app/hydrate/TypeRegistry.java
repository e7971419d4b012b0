package core.app.hydrate;

import java.util.ArrayList;
import java.util.HashMap;

import app.hydrate.ChainedSession;
import app.hydrate.ExtraSection;
import app.hydrate.HydratorException;
import app.hydrate.Serializer;
import app.hydrate.Session;
import app.hydrate.TypeBinding;

/**
 * The registered types of a model and their keys. A type registered with a number keeps it as its
 * key; the others get keys from 1000 on, in registration order, and the header of a store lists
 * them (the extra section), so a store written under another order is read and migrated. Sessions
 * exist for every version from minVersion to version; a field marked with a later version than a
 * session's is not written or read in that session.
 */
public class TypeRegistry {

    public static final int FIRST_FREE_KEY = 1000;

    /**
     * What a store header records about the registry.
     */
    public static class Info {
        public int model;
        public int currentVersion;
        public int minVersion;
        public boolean shortKeys;
        public boolean encrypted;
        public KeyTable keyTable;
    }

    /**
     * The keys of the types whose written form differs between two versions.
     */
    public class KeyTable {
        public short[] resolve(int from, int to) {
            int lo = Math.min(from, to), hi = Math.max(from, to);
            ArrayList<Short> keys = new ArrayList<>();
            for (TypeBinding b : bindings) {
                for (int v : b.versions()) {
                    if (v > lo && v <= hi) {
                        keys.add(b.key);
                        break;
                    }
                }
            }
            short[] result = new short[keys.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = keys.get(i);
            return result;
        }
    }

    private final Info info = new Info();
    private final BuildMode mode;
    private final ArrayList<TypeBinding> bindings = new ArrayList<>();
    private final HashMap<Integer, Session> sessions = new HashMap<>();
    private short nextKey = FIRST_FREE_KEY;

    public TypeRegistry(RegistryBuilder builder) {
        info.model = builder.typeId;
        info.currentVersion = builder.version;
        info.minVersion = Math.min(builder.minVersion, builder.version);
        info.shortKeys = builder.shortKeys;
        info.encrypted = builder.encrypted;
        info.keyTable = new KeyTable();
        mode = builder.mode;
        for (int i = 0; i < builder.types.size(); i++)
            add(new TypeBinding.ForClass(builder.types.get(i)), builder.numbers.get(i));
        for (Serializer<?> codec : builder.codecs)
            add(new TypeBinding.ForCodec(codec), 0);
        if (mode == BuildMode.DEBUG)
            currentSession();
    }

    private void add(TypeBinding binding, int number) {
        for (TypeBinding b : bindings)
            if (b.type == binding.type)
                return;
        binding.key = number > 0 ? (short) number : nextKey++;
        bindings.add(binding);
        sessions.clear();
        for (Class<?> sub : binding.memberTypes())
            add(new TypeBinding.ForClass(sub), 0);
    }

    /**
     * Adds a type that is not registered yet, under the next free key.
     */
    public synchronized void register(TypeBinding binding) {
        add(binding, 0);
    }

    public Info getInfo() {
        return info;
    }

    public short getVersion() {
        return (short) info.currentVersion;
    }

    /**
     * The storage session of the current version.
     */
    public Session defaultSession() {
        return session(info.currentVersion, (byte) 0);
    }

    public Session currentSession() {
        return defaultSession();
    }

    /**
     * The replication session of the current version.
     */
    public Session getSession() {
        return session(info.currentVersion, (byte) 1);
    }

    /**
     * The storage session of a stored version, or null when that version cannot be read. With an
     * extra section whose keys differ from the current ones, the session reads the stored keys
     * and lists them for migration.
     */
    public Session open(short version, ExtraSection extra) {
        if (version < info.minVersion || version > info.currentVersion)
            return null;
        Session base = session(version, (byte) 0);
        if (extra == null)
            return base;
        HashMap<Short, Short> moved = new HashMap<>();
        boolean missing = false;
        for (int i = 0; i < extra.size(); i++) {
            TypeBinding b = find(extra.nameAt(i));
            if (b == null)
                missing = true;
            else if (b.key != extra.keyAt(i))
                moved.put(extra.keyAt(i), b.key);
        }
        if (moved.isEmpty() && !missing)
            return base;
        return new ChainedSession(this, version, base, moved, missing);
    }

    public ExtraSection getExtra() {
        ExtraSection extra = new ExtraSection();
        for (TypeBinding b : bindings)
            if (b.key >= FIRST_FREE_KEY)
                extra.add(b.key, b.type.getName());
        return extra.size() == 0 ? null : extra;
    }

    private TypeBinding find(String name) {
        for (TypeBinding b : bindings)
            if (b.type.getName().equals(name))
                return b;
        return null;
    }

    public Serializer<?> lookupWith(int version, byte use, Class<?> type) {
        Session s = session(version, use);
        return s == null ? null : s.findSerializer(type);
    }

    public Serializer<?> lookupWith(int version, byte use, short key) {
        Session s = session(version, use);
        return s == null ? null : s.lookup(key);
    }

    /**
     * A word over the model and every type's key and name; two registries that write alike give
     * the same word. With all set, the version is included.
     */
    public int checkWord(boolean all) {
        int h = info.model;
        for (TypeBinding b : bindings)
            h = h * 31 + b.key * 17 + b.type.getName().hashCode();
        if (all)
            h = h * 31 + info.currentVersion;
        return h;
    }

    /**
     * The session of version and use, built on first use.
     */
    public synchronized Session session(int version, byte use) {
        if (version < info.minVersion || version > info.currentVersion)
            return null;
        int id = version * 16 + use;
        Session s = sessions.get(id);
        if (s != null)
            return s;
        s = new Session(this, version, use);
        for (TypeBinding b : bindings) {
            Serializer<?> serializer = b.create(s);
            if (serializer == null)
                throw new HydratorException("no serializer for %s", b.type.getName());
            serializer.setKey(b.key);
            s.register(serializer, b.key);
        }
        sessions.put(id, s);
        return s;
    }
}
