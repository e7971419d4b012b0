/*
 * Keeps a graph of BaseStream objects in a HostContext store, one serialized object per integer
 * slot, and loads each one lazily through a shared Entry per key that Ref handles point at. Slot 0
 * holds a header that HydratorHolder.writeRoot writes and attach parses. It records the root key,
 * the session version, feature bits, the model, the keys of the UUID map and class index, an
 * optional default version, an optional encryption header and an optional extra section. Entries
 * are written with a type short, optionally followed by a version short, and are encrypted in
 * place when the store is encrypted. doFlush, saveDirty and the Entry methods do this writing
 * under one lock object. For replication, ReplicationBuilder writes typed StreamHandler values
 * into a sealed message and passes it to a ByteTransform sink; a receiving domain's process reads
 * it, lets each value act through onEvent and returns a reply that the builder parses back.
 */
package app.hydrate;

import android.util.Log;
import android.util.SparseArray;

import app.index.Indexed;
import app.index.RedirectException;
import app.threads.TaskManager;
import core.app.hydrate.HostContext;
import core.app.hydrate.RegistryBuilder;
import core.app.hydrate.TypeRegistry;
import util.core.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.UUID;

/**
 * Implements ByteTransform so that one domain can act as the sink of another domain's
 * ReplicationBuilder: process takes an incoming replication message and returns the reply bytes.
 */
public class ObjectDomain implements ByteTransform {
    /**
     * One Entry per key. Ref constructors and newEntry add to it, and evictAll clears it. Every
     * access happens while lock is held, including in the private eviction helpers, whose callers
     * take the lock.
     */
    private SparseArray<Entry> cache = new SparseArray<>();
    /**
     * Shared source for the per-message header salt, new encryption headers and the random fields
     * of an invalid reply header.
     */
    private static final Random random = new Random();
    /**
     * Session version assumed for a stored entry whose type short carries no version flag; read
     * and saveDirty fall back to it.
     */
    private short defaultKey;
    /**
     * Null until attach reads a root key or getRoot/getRootKey create one; after that it stays
     * non-null, even when it refers to key 0.
     */
    private Ref<BaseStream> root;
    protected HydratorHolder config;
    private CachedStream.ChunkProvider handles;
    private HostContext store;
    /**
     * Guards cache, each Entry's loaded instance and keyMaterial; isLocked reports whether the
     * current thread holds it.
     */
    private Object lock = new Object();
    /**
     * Key 0 means the UUID map or class index does not exist yet; getIdMap and getMeta create one
     * on demand, and writeRoot stores both keys in slot 0.
     */
    private Ref<UuidMap> idMapRef;
    private Ref<ClassIndex> metaRef;
    /**
     * Null unless the store is encrypted; it transforms entry bytes in place after serializing and
     * before deserializing.
     */
    private KeyedTransform encryptor;
    /**
     * Whether stored entries may carry their own version short; it comes from bit 2 of the header,
     * or from the registry for a new store.
     */
    private boolean useShortKeys = false;
    /**
     * Hook: ReplicationBuilder.commit calls it with true after each commit, and
     * ReplicationSink.process calls it with false after each message, whether or not that message
     * succeeded.
     */
    protected void onSaved(boolean evicting) {
    }

    /**
     * Writes a reference as its raw int key, with 0 for null, and reads it back as a Ref in the
     * reading Input's domain; KeyedHydrator reuses its serializer key.
     */
    static final Serializer<Ref<BaseStream>> entryHydrator = new Serializer<Ref<BaseStream>>() {
        {
            setMode(ReferenceMode.VALUE);
            setType(Ref.class);
        }

        @Override
        public void write(ObjectWriter out, Ref<BaseStream> value) {
            out.writeInt(value == null ? 0 : value.getKey());
        }

        @Override
        protected Ref<BaseStream> read(Input in) {
            // Creates the inner Ref through the Input's domain, so the reference binds to
            // whichever domain is reading rather than to a static owner.
            return in.domain.new Ref<BaseStream>(in.readInt());
        }

        @Override
        protected void afterRead(Input in, Ref<BaseStream> instance) {
        }
    };

    /**
     * Default UUID-based reference serializer at level 0. At that level RefResolver.resolve never
     * supplies an instance, because it needs a level above 0.
     */
    static final Serializer<Ref<BaseStream>> refHydrator = new UuidRefHydrator();

    public ObjectDomain(HostContext store) throws IOException {
        this(store, null);
    }

    /**
     * A null builder falls back to the default registry configuration. The holder must exist
     * before attach, because attach reads versions and flags through config.
     */
    public ObjectDomain(HostContext store, RegistryBuilder confing) throws IOException {
        if (confing == null)
            confing = RegistryBuilder.getDefault();
        config = new HydratorHolder(createHydrators(confing));
        // Registers a binding for the runtime class, so a subclass is bound under its own type
        // rather than ObjectDomain.
        config.hydrators.register(new TypeBinding.ForClass(getClass()));
        attach(store);
    }

    /**
     * Subclasses may return a different registry; the constructor wraps whatever comes back in a
     * HydratorHolder, which rejects null.
     */
    protected TypeRegistry createHydrators(RegistryBuilder confing) {
        return new TypeRegistry(confing);
    }

    /**
     * Claims the store and then either sets up an empty store or parses the slot 0 header. The
     * parsed fields must be read in the same order that writeRoot writes them.
     */
    private final void attach(HostContext store) throws IOException {
        if (store == null)
            throw new NullPointerException();
        // A store may belong to only one domain, so attaching the same domain again is allowed and
        // attaching a second domain fails.
        if (store.owner != null && store.owner != this)
            throw new IllegalArgumentException("Store attached to other Domain");
        this.store = store;
        store.owner = this;

        // Empty store: no header exists, so the domain takes its short-key, version and encryption
        // settings from the registry and defaults from reset().
        if (store.count() < 1) {
            config.reset();

            // Its result is discarded. getEntry rejects any key at or above store.count(), so the
            // refTo(0) calls below need the store to report at least one slot by this point.
            store.slotCount();
            idMapRef = refTo(0);
            metaRef = refTo(0);
            useShortKeys = config.usesShortKeys();
            defaultKey = config.getCurrentVersion();
            // A new store gets a fresh random encryption header, which writeRoot later saves into
            // slot 0 so that the same key can be rebuilt on reopen.
            if (config.isEncrypted())
                encryptor = new KeyedTransform(KeyedTransform.generateHeader(random));

            return;
        }

        // Header layout: int root key, short session version, short feature bits, int model, then
        // the optional fields that the feature bits select.
        Input in = new Input(this, store.read(0));
        root = refTo(in.readInt());
        int id = in.readShort();
        int version = in.readShort();
        int model = in.readInt();

        // Only the low four feature bits are known: 1 means the map and index keys follow, 2 means
        // an extra section, 4 means short keys and 8 means encryption. For example, 0x0D passes
        // and 0x10 is rejected as corrupt.
        if ((version & ~15) != 0)
            throw new CorruptDataException("features");

        // Without bit 0 the header holds no UUID map or class index keys, so both start empty and
        // are created on first use.
        if ((version & 1) != 0) {
            idMapRef = refTo(in.readInt());
            metaRef = refTo(in.readInt());
        } else {
            idMapRef = refTo(0);
            metaRef = refTo(0);
        }

        useShortKeys = (version & (1 << 2)) != 0;
        if (useShortKeys)
            defaultKey = in.readShort();

        // The encryption header comes after the default version short and before the extra
        // section, matching writeRoot's order.
        boolean encrypted = (version & 1 << 3) != 0;
        if (encrypted) {
            encryptor = new KeyedTransform(in.readBytes());
        }

        ExtraSection extra = null;
        if ((version & 1 << 1) != 0) {
            extra = new ExtraSection();
            extra.read(in);
        }


        // Resets both sessions to the registry default before the model check and the session
        // selection that follow.
        config.reset();

        // A model that differs from the registry's means the store was written for a different set
        // of types, and attach fails before selecting any session.
        if (model != config.getModel())
            throw new HydratorFormatException("model");


        // Reconciles store and registry. Take a store without short keys whose header session is
        // 3, opened by a short-key registry whose current version is 5: defaultKey becomes 3,
        // short keys are switched on and session 5 is selected. A short-key store keeps its own
        // defaultKey in either branch.
        if (config.usesShortKeys()) {
            if (!useShortKeys) {
                defaultKey = (short) id;
                useShortKeys = true;
            }
            id = config.getCurrentVersion();
        } else {
            if (!useShortKeys) {
                defaultKey = (short) id;
            }
        }

        // Selects the stored session; an unknown id makes HydratorHolder.select throw
        // CorruptDataException, which also ends attach.
        config.select((short) id, extra);


        // When entries must be rewritten, the store is asked to flush. An IOException is printed
        // and ignored, so the domain still opens.
        if (needsMigration()) {
            try {
                store.flushStore();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when a rewrite is due and at least one type key actually needs migrating;
     * saveDirty rewrites only entries with those keys.
     */
    public boolean needsMigration() {
        return needsFlush() && config.getMigrationKeys().length > 0;
    }

    /**
     * A store written with short keys and opened by a registry without them always needs
     * rewriting; otherwise it depends on whether select found migration keys.
     */
    public boolean needsFlush() {
        if (useShortKeys && !config.usesShortKeys()) {
            return true;
        }

        return config.isMigrating();
    }

    public static String getPath(ObjectDomain domain) {
        return domain == null ? null : domain.getStore().getPath();
    }

    /**
     * Resolves the stored map. If the ref is empty or its data is gone, a new map is created and
     * its key is kept, so the next writeRoot records it.
     */
    private final UuidMap getIdMap() {
        UuidMap store = resolve(idMapRef);
        if (store != null)
            return store;
        store = new UuidMap(this);
        idMapRef = store.ref();
        return store;
    }

    /**
     * Unlike loadMeta, this never swallows load errors and creates a fresh index only when the ref
     * is empty.
     */
    private final ClassIndex getMeta() {
        if (!isEmptyRef(metaRef))
            return metaRef.get();
        ClassIndex meta = new ClassIndex(this);
        metaRef = meta.ref();
        return meta;
    }

    /**
     * createRoot is called at most once. If it returns null, root becomes an empty key 0 ref, and
     * later calls load nothing through it and return null.
     */
    public final BaseStream getRoot() {
        if (root != null)
            return root.get();
        BaseStream t = createRoot();
        root = refFor(t);
        return t;
    }


    /**
     * Returns the file name without its last extension: "/x/notes.db" gives "notes" and "archive"
     * gives "archive", while ".hidden" gives an empty string, because the emptiness check runs
     * before the dot is cut.
     */
    public static String getBaseName(ObjectDomain domain) {
        String path = getPath(domain);
        if (StringUtils.isEmpty(path))
            return null;
        File file = new File(path);
        path = file.getName();
        if (StringUtils.isEmpty(path))
            return null;
        // lastIndexOf keeps earlier dots, so "a.b.c" becomes "a.b".
        int ix = path.lastIndexOf('.');
        if (ix >= 0)
            path = path.substring(0, ix);
        return path;
    }

    protected BaseStream createRoot() {
        return null;
    }

    protected void beforeSave() {

    }

    /**
     * Each message gets a new ReplicationSink, and with it a new ReplicationSession and reply
     * writer, so no reply state carries over between messages.
     */
    @Override
    public final byte[] process(byte[] data) {
        ReplicationSink session = new ReplicationSink(this);
        return session.process(data);
    }

    public CachedStream.ChunkProvider getDefaultHandle() {
        return handles;
    }

    protected void onEvict(CachedStream chunks) {

    }

    public void setRoot(BaseStream value) {
        root = refFor(value);
    }

    public UUID getOrCreateUuid(int key) {
        return lookupUuid(key, true);
    }

    public UUID getUuid(int key) {
        return lookupUuid(key, false);
    }

    /**
     * Null and the UUID whose two halves are both zero both count as no id; every UUID lookup here
     * treats them alike.
     */
    public static boolean isNilUuid(UUID uid) {
        return uid == null || uid.getMostSignificantBits() == 0L
                && uid.getLeastSignificantBits() == 0L;
    }

    /**
     * Overwrites any existing binding for the key without checking whether the UUID already
     * belongs to another key; tryBindUuid is the checked form. Key 0 and a nil UUID are refused
     * with false.
     */
    public boolean setUuid(int key, UUID uuid) {
        if (key == 0)
            return false;
        if (isNilUuid(uuid))
            return false;
        UuidMap store = getIdMap();
        if (store == null)
            throw new HydratorException("IdMap missing");
        store.put(key, uuid);
        return true;
    }

    /**
     * Takes the class index's capacity as the next key when it is positive. Otherwise, or when
     * there is no readable index, it falls back to the store's slot count. Callers hold lock.
     */
    private int allocateKey() {
        ClassIndex classIndex = loadMeta();
        if (classIndex == null)
            return store.slotCount();
        int id = classIndex.capacity();
        if (id <= 0)
            id = store.slotCount();
        return id;
    }

    /**
     * Goes through getEntry, so every Ref to one key in this domain shares the same Entry and sees
     * the same loaded instance.
     */
    public <T extends BaseStream> Ref<T> refTo(int key) {
        return new Ref<T>(key);
    }

    /**
     * A null stream yields a ref to key 0 rather than null; refOf returns null instead.
     */
    public <T extends BaseStream> Ref<T> refFor(T stream) {
        int l = stream == null ? 0 : stream.getKey();
        return new Ref<T>(l);
    }

    /** The same reference, seen as a reference to another stream type. */
    @SuppressWarnings("unchecked")
    public static <T extends BaseStream> Ref<T> castRef(Ref<? extends BaseStream> ref) {
        return (Ref<T>) ref;
    }

    /**
     * Returns the stream's own ref, so its Entry is whatever the stream is attached to now, which
     * may be a detached entry after eviction.
     */
    public static <T extends BaseStream> Ref<T> refOf(T stream) {
        if (stream == null)
            return null;

        return stream.ref();
    }

    public static <T extends BaseStream> T resolve(Ref<T> instance) {
        return instance == null ? null : instance.get();
    }

    public static <T extends BaseStream> boolean tryClean(Ref<T> ref) {
        return ref == null ? false : ref.clean();
    }

    /**
     * A null stream matches a null or empty ref; a non-null stream never matches a null ref.
     */
    public static <P extends BaseStream> boolean refersTo(P stream, Ref<?> ref) {
        if (stream == null)
            return ref == null || ref.isEmpty();
        if (ref == null)
            return false;
        return ref.refersTo(stream);
    }

    /**
     * Builds a new Ref over the same key in the source ref's domain; it shares the Entry through
     * getEntry, so only the static type changes.
     */
    public static <P extends BaseStream, T extends P> Ref<P> toBaseRef(Ref<T> ref) {
        if (ref == null)
            return null;
        return ref.getDomain().<P>refTo(ref.getKey());
    }

    public static <T extends BaseStream> boolean releaseRef(Lease<T> holder, boolean force) {
        return holder == null ? false : holder.release(force);
    }

    /**
     * Keyed by stream key and changed only under lock by setKey; a null material removes the
     * entry.
     */
    private final java.util.HashMap<Integer, Object> keyMaterial = new java.util.HashMap<Integer, Object>();

    /**
     * Registers key material (another stream's key, or a key's text) under a stream's key, for
     * this session of the domain.
     */
    public void setKey(int key, Object material) {
        synchronized (lock) {
            if (material == null)
                keyMaterial.remove(key);
            else
                keyMaterial.put(key, material);
        }
    }

    /**
     * True while the calling thread holds the domain's lock, that is while it loads, evicts or
     * writes entries.
     */
    public boolean isLocked() {
        return Thread.holdsLock(lock);
    }

    public boolean hasRoot() {
        return root != null;
    }

    /**
     * Key allocation and cache registration happen under one lock, so two concurrent callers
     * cannot receive the same key from allocateKey.
     */
    Entry newEntry(BaseStream entry) {
        synchronized (lock) {
            int key = allocateKey();
            Entry e = new Entry(this, entry, key);
            cache.put(key, e);
            return e;
        }
    }

    /**
     * Returns the cached Entry for a key, or creates and caches an unloaded one. Key 0 therefore
     * has one shared entry, which is marked deleted after its first load attempt.
     */
    private Entry getEntry(int key) {
        // The bound check runs before the lock is taken and uses store.count(), so a key handed
        // out by allocateKey beyond the current count fails here until the store grows.
        if (key >= store.count())
            throw new HydratorFormatException("key " + key + " nicht im Store");
        synchronized (lock) {
            int index = cache.indexOfKey(key);
            if (index >= 0)
                return cache.valueAt(index);
            Entry entry = new Entry(this, key);
            cache.put(key, entry);
            return entry;
        }
    }

    public static int refKey(Ref<?> ref) {
        return ref == null ? 0 : ref.getKey();
    }

    /**
     * Key 0 always gives null. With create set, a missing or nil binding is replaced by a random
     * UUID, which is stored in the map at once.
     */
    public UUID lookupUuid(int key, boolean create) {
        if (key == 0)
            return null;
        UuidMap store = getIdMap();
        if (store == null)
            throw new HydratorException("IdMap missing");
        UUID uuid = store.uuidAt(key);
        if (isNilUuid(uuid) && create) {
            uuid = UUID.randomUUID();
            store.put(key, uuid);
        }
        return uuid;
    }

    public static boolean isEmptyRef(Ref<?> ref) {
        return ref == null || ref.isEmpty();
    }

    /**
     * Binds only when both sides are free. If key 7 already has a UUID, the result is true only
     * when it is the same UUID; if key 7 is unbound but the UUID already sits at key 3, the result
     * is false.
     */
    public boolean tryBindUuid(int key, UUID uuid) {
        if (key == 0)
            return false;
        if (isNilUuid(uuid))
            return false;
        UuidMap store = getIdMap();
        if (store == null)
            throw new HydratorException("IdMap missing");
        UUID old = store.uuidAt(key);
        if (!isNilUuid(old)) {
            return old.equals(uuid);
        } else {
            // An index of 0 is treated as not found, so only a positive index counts as a clash
            // with another key.
            if (store.indexOf(uuid) > 0)
                return false;
            store.put(key, uuid);
            return true;
        }
    }

    /**
     * A nil or unknown UUID gives null; a known UUID loads the stream through an ordinary Ref,
     * which may read it from the store.
     */
    public final BaseStream findByUuid(UUID uuid) {
        if (isNilUuid(uuid))
            return null;

        int k = getIdMap().indexOf(uuid);
        if (k == 0)
            return null;

        Ref<BaseStream> ref = refTo(k);
        return ref.get();
    }

    /**
     * Only compacts the UUID map when it exists; it does not touch cached entries.
     */
    public void evict() {
        if (isEmptyRef(idMapRef))
            return;
        resolve(idMapRef).compact();
    }

    /**
     * Detaches every loaded instance and then empties the cache, so later refs build fresh entries
     * that reload from the store. The caller holds lock.
     */
    private void evictAll() {
        for (int i = 0, j = cache.size(); i < j; i++) {
            Entry e = cache.valueAt(i);

            if (e.getLoaded() == null) {
                // evicted state already
                continue;
            }

            e.unload();
        }

        cache.clear();
    }

    /**
     * Unloads only BaseStream.Holder instances that are not modified. Modified or other instances
     * stay in memory, and their entries stay cached.
     */
    private void evictUnchanged() {
        for (int i = 0, j = cache.size(); i < j; i++) {
            Entry e = cache.valueAt(i);
            BaseStream ins = e.getLoaded();
            if (ins == null) {
                // evicted state already
                continue;
            }
            // Instances that are not BaseStream.Holder are skipped even when unchanged, so this
            // pass never evicts them.
            if (!(ins instanceof BaseStream.Holder))
                continue;
            if (ins.isModified())
                continue;

            e.unload();
        }
    }

    /**
     * A class index that fails to load is forgotten: metaRef is reset to key 0, and allocateKey
     * then falls back to the slot count.
     */
    private ClassIndex loadMeta() {
        if (isEmptyRef(metaRef))
            return null;
        try {
            return metaRef.get();
        } catch (Exception ex) {
            metaRef = refTo(0);
            return null;
        }
    }

    /**
     * Drops only the UUID binding for a key. Key 0, negative keys and a missing map are silently
     * ignored, and the map is never created here.
     */
    private void releaseKey(int key) {
        if (key <= 0)
            return;
        if (isEmptyRef(idMapRef))
            return;
        UuidMap store = resolve(idMapRef);
        if (store == null)
            return;
        store.remove(key);
    }

    /**
     * Rebuilds the header from the current settings and overwrites slot 0; doFlush and saveDirty
     * call it before or after writing entries.
     */
    private void saveRoot() throws IOException {
        ObjectWriter out = new ObjectWriter();
        config.writeRoot(out);
        store.write(0, out.toBytes());
    }

    public short getModelVersion() {
        return config.hydrators.getVersion();
    }

    /**
     * Any Throwable during loading, including a failed cast or a bad key from getEntry, turns into
     * null.
     */
    public final <T extends BaseStream> T loadAs(int key) {
        if (key == 0)
            return null;
        try {
            return this.<T>refTo(key).get();
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean sameRef(Ref<?> a, Ref<?> b) {
        return a == null ? b == null : a.sameAs(b);
    }

    public HostContext getStore() {
        return store;
    }

    /**
     * The copy runs under lock because HydratorHolder.copy allocates a new entry for managed
     * instances.
     */
    public <T> T copyOf(T instance, byte use) {
        if (instance == null)
            return null;
        synchronized (lock) {
            return config.copy(instance, use);
        }
    }

    private boolean containsShort(short value, short[] all) {
        boolean found = false;
        for (int i = 0, j = all.length; i < j; i++) {
            if (all[i] == value) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Normal message header: the registry's check word, the model and no flags.
     */
    private void writeHeader(ObjectWriter out) {
        writeSealedHeader(out, config.hydrators.checkWord(false), config.getModel(), (byte) 0);
    }

    /**
     * Layout: a random salt short s, a flag byte, then (c ^ s), (m ^ s) and, for a model above 16
     * bits, (m2 ^ s), so that identical headers differ from message to message. Bit 0 of the flags
     * announces the high model short.
     */
    private void writeSealedHeader(ObjectWriter out, int check, int model, byte flags) {
        int s = random.nextInt() & 0xffff;
        // Folds the 32-bit check into 16 bits: a check of 0x00120034 gives 0x0034 ^ 0x0012 =
        // 0x0026.
        int c = (check ^ (check >> 16)) & 0xffff;
        int m = model & 0xffff;
        int m2 = model >> 16;
        // A model such as 0x00010002 has a non-zero high half, so bit 0 is set and a third masked
        // short follows.
        if (m2 != 0)
            flags |= (byte) 1;
        out.writeShort((short) s);
        out.writeByte(flags);
        out.writeShort((short) (c ^ s));
        out.writeShort((short) (m ^ s));
        if (m2 != 0)
            out.writeShort((short) (m2 ^ s));
    }

    /**
     * Flag 2 marks a redirect. The check argument is not used as the check word; it is appended as
     * a plain int, which checkHeader raises as a RedirectException carrying that number.
     */
    private void writeRefHeader(ObjectWriter out, int check) {
        writeSealedHeader(out, config.hydrators.checkWord(false), config.getModel(), (byte) 2);
        out.writeInt(check);
    }

    /**
     * Checks a header written by writeSealedHeader against this domain's registry and throws
     * CorruptDataException on any mismatch. It throws RedirectException when flag bit 1 is set, so
     * a caller learns of an error reply only through these exceptions.
     */
    private void checkHeader(Input in) {
        int check = config.hydrators.checkWord(false);
        int model = config.getModel();

        // The salt is masked to 16 bits so that XOR with each following sign-extended short can be
        // compared after masking to 0xFFFF.
        int s = in.readShort() & 0xffff;
        int flags = in.readByte();

        int c0 = in.readShort();
        c0 = (c0 ^ s) & 0xFFFF;
        int check2 = (check ^ (check >> 16)) & 0xFFFF;
        if (c0 != check2)
            throw new CorruptDataException("");

        // Bit 7 is what writeInvalidHeader sets, so an invalid reply fails here even if its check
        // and model happened to match.
        if ((flags & 0x80) != 0)
            throw new CorruptDataException("");

        // Bits 2 to 6 are unused, and any of them being set counts as corruption.
        if ((flags & 0x7C) != 0)
            throw new CorruptDataException("");

        boolean hi = (flags & 1) != 0;

        int m0 = in.readShort();
        m0 = (m0 ^ s) & 0xFFFF;
        if (m0 != (model & 0xFFFF))
            throw new CorruptDataException("");

        int m = (model >> 16);
        // A high model short that is announced while the local model has no high half is rejected
        // before any further read.
        if (m == 0 && hi)
            throw new CorruptDataException("");

        if (hi) {
            int m2 = in.readShort();
            m2 = (m2 ^ s) & 0xFFFF;
            if ((m & 0xFFFF) != m2)
                throw new CorruptDataException("");
        }

        // The redirect int is read only after the check and model have passed, so a reply from a
        // foreign model fails as corrupt rather than as a redirect.
        if ((flags & 2) != 0) {
            int key = in.readInt();
            throw new RedirectException(key);
        }
    }

    /**
     * Handles an incoming message: the header is checked first, the reply header is written only
     * after it passes, and each item is then read as a type short followed by its value, whose
     * onEvent can write into the reply session.
     */
    private final void replicate(byte[] data, ReplicationSession session) {
        if (data == null)
            return;
        // The registry must provide a replication session; without one, any message is refused.
        Session sess = config.hydrators.getSession();
        if (sess == null) {
            throw new UnsupportedOperationException("replication");
        }
        RefResolver resolver = new RefResolver(null);
        Input in = new Input(this, data, resolver);
        // Items are read with the current version and use 1, the same use that the sending side's
        // writer targets.
        in.setKey(config.getCurrentVersion(), (byte) 1);
        checkHeader(in);

        session.setResolver(resolver);
        // Written only after checkHeader succeeds, so a message that fails the check leaves the
        // reply writer empty for ReplicationSink to fill with an error header.
        session.writeHeader();

        for (; ; ) {
            boolean ended = in.atEnd();
            if (ended)
                break;

            // A type of 0 stands for a null item, as ReplicationSession.write emits, and is
            // skipped.
            short k = in.readShort();
            if (k == 0) {
                continue;
            }

            Serializer<?> h = sess.lookup(k);
            if (h == null)
                throw new HydratorException("ReplicationHydrator not found %d", k);

            StreamHandler obj = (StreamHandler) h.readValue(in);
            obj.onEvent(session);

            // The resolver's handler is set by the first handler of an item and cleared here, so
            // each item resolves references only through its own handler.
            resolver.clearHandler();
        }
    }

    public static String getPath(BaseStream ins) {
        return ins == null ? null : getPath(ins.getDomain());
    }

    /**
     * Writes what changed, as flush does; a failure is logged and answered with false, for
     * callers that go on either way.
     */
    public boolean checkpoint() {
        try {
            flush();
            return true;
        } catch (IOException ex) {
            Log.e("domain", "checkpoint", ex);
            return false;
        }
    }

    /**
     * Writes modified loaded entries, evicts unchanged holders and keeps the store attached.
     */
    public void flush() throws IOException {
        doFlush(false, false);
    }

    public MigrationState getMigrationState() {
        return config.getMigrationState();
    }

    /**
     * The argument becomes doFlush's aggressive flag, not its unload flag, so the store stays
     * attached whatever is passed.
     */
    public void save(boolean unload) throws IOException {
        doFlush(false, unload);
    }

    /**
     * Snapshot of the cache's keys taken under lock, because beforeWrite calls in doFlush can add
     * entries while the cache is being walked.
     */
    private final int[] keys() {
        int[] keys = new int[cache.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = cache.keyAt(i);
        }
        return keys;
    }

    /**
     * Same lazy creation as getRoot; with no root it returns 0 after a single createRoot call.
     * writeRoot relies on it, so saving can create the root.
     */
    public final int getRootKey() {
        if (root != null)
            return root.getKey();
        BaseStream t = createRoot();
        root = refFor(t);
        return root.getKey();
    }

    /**
     * Writes changes, closes the store with unload, evicts every entry and drops the store
     * reference; the domain then has no store.
     */
    public void unloadAll() throws IOException {
        doFlush(true, false);
    }

    public void writeAll(boolean unloading) throws IOException {
        doFlush(true, unloading);
    }

    /**
     * Two retries on OutOfMemoryError: first after a GC, then after unloading every unmodified
     * loaded entry except the value itself. A third failure propagates to the caller.
     */
    private byte[] serialize(BaseStream value) {
        try {
            return config.serialize(value);
        } catch (OutOfMemoryError oome) {
            System.gc();
            Log.e("domain", "flush1", oome);
            try {
                return config.serialize(value);
            } catch (OutOfMemoryError oome2) {
                for (int i = 0; i < cache.size(); i++) {
                    Entry entry = cache.valueAt(i);
                    BaseStream x = entry.getLoaded();
                    if (x != null && !x.isModified() && x != value) {
                        entry.unload();
                    }
                }
                System.gc();
                Log.e("domain", "flush2", oome2);
                return config.serialize(value);
            }
        }
    }

    /**
     * A read-only store silently skips the write, leaving the value marked as modified. markSaved
     * runs only after a successful write.
     */
    private void writeEntry(BaseStream value) throws IOException {
        if (store.isReadOnly())
            return;
        byte[] data = serialize(value);
        // Encrypts the serialized bytes in place, so data is not reused in plain form after this
        // step.
        if (encryptor != null)
            encryptor.apply(data, true);
        store.write(value.getKey(), data);
        value.markSaved();
    }

    /**
     * A key below 1, a detached store or missing data gives null, which Entry.load records by
     * marking the entry deleted.
     */
    private BaseStream loadEntry(int key) throws IOException {
        if (key < 1)
            return null;
        HostContext current = store;
        if (current == null)
            return null;
        byte[] data = current.read(key);
        if (data == null)
            return null;
        KeyedTransform transform = encryptor;
        if (transform != null)
            transform.apply(data, false);
        return config.read(this, data);
    }

    protected void onReplicate(int length, ReplicationSession session) {

    }


    /**
     * Returns 0 for a nil UUID and -1 for an unknown one, so callers such as UuidRefHydrator treat
     * only a positive result as a key.
     */
    public int keyOf(UUID refId) {
        if (isNilUuid(refId)) {
            return 0;
        }
        UuidMap ids = getIdMap();
        if (ids == null)
            throw new HydratorException("IdMap missing");
        int a = ids.indexOf(refId);
        return a <= 0 ? -1 : a;
    }

    /**
     * Rewrites stored entries whose type key is among the migration keys, using the current
     * session, without keeping them loaded. It then selects the current version as the stored one
     * and rewrites the header.
     */
    public void saveDirty(TaskManager.Span span) throws IOException {
        if (!needsFlush())
            return;
        // reserve is called even for a read-only store; only after it does the read-only check
        // stop the rewrite.
        store.reserve();
        if (store.isReadOnly())
            return;

        synchronized (lock) {
            int count = store.count();
            short[] oldShorts = config.getMigrationKeys();
            if (oldShorts.length > 0) {
                if (span != null) {
                    span.startRun(count, (byte) 0);
                }

                // Slot 0 is the header and is never rewritten here; the span receives one progress
                // unit per key from 1 upward.
                for (int i = 1; i < count; i++) {
                    Entry entry = cache.get(i);
                    if (span != null) {
                        span.addProgress(1L);
                    }

                    // Loaded entries are left to doFlush, and deleted entries have nothing to
                    // rewrite; only cached-but-unloaded and uncached keys are read here.
                    if (entry != null) {
                        if (entry.getLoaded() != null || entry.isDeleted())
                            continue;
                    }

                    ByteSource data = store.openStream(i);
                    if (data == null)
                        continue;
                    if (encryptor != null) {
                        data = encryptor.wrap(data, false);
                    }

                    // Only the first short or two of the raw, decrypted stream are read to decide
                    // the type and version, so entries that do not need migrating are never
                    // deserialized.
                    HeaderReader reader = new HeaderReader(data);
                    short num = reader.readShort();

                    short entryKey = defaultKey;
                    // A version short follows when bits 15 and 14 of the type differ. serialize
                    // flips bit 14 of a non-negative key, so key 5 is stored as 0x4005 and read
                    // back as 5; a key stored bare has equal bits and uses defaultKey.
                    if (useShortKeys && (num >> 1 & 1 << 14) != (num & 1 << 14)) {
                        num ^= 1 << 14;
                        entryKey = reader.readShort();
                    }

                    // With short keys, only entries written under the current version are
                    // candidates; entries of any other version are left alone.
                    if (useShortKeys && entryKey != config.getCurrentVersion())
                        continue;

                    if (!containsShort(num, oldShorts))
                        continue;

                    // Loads through a fresh Ref, so the instance gets a cached Entry that the
                    // release below unloads again.
                    BaseStream stream = new Ref<BaseStream>(i).get();
                    if (stream == null)
                        continue;

                    stream.touch();
                    stream.beforeWrite();
                    byte[] data2 = config.serialize(stream);
                    if (encryptor != null)
                        encryptor.apply(data2, true);
                    store.write(i, data2);
                    // Action 0 is ACTION_EVICT, which leaves a pinned instance loaded.
                    stream.release((byte) 0);
                }
            }
            // The current session becomes the stored one, and select recomputes the migration keys
            // so that needsFlush reflects the rewrite.
            config.select(config.getCurrentVersion(), null);
            if (!useShortKeys)
                defaultKey = config.getStoredVersion();
            saveRoot();
        }
    }

    /**
     * First calls beforeWrite on every loaded value, then writes the chosen values with a fresh
     * header in slot 0, then either evicts unchanged holders and closes the store or closes it
     * with unload and drops every entry.
     */
    private void doFlush(boolean unload, boolean aggressive) throws IOException {
        // A read-only store writes nothing; it is only closed, and then either trimmed to its
        // modified and non-holder instances or detached.
        if (store.isReadOnly()) {
            store.close(unload);
            if (!unload)
                evictSync();
            else
                store = null;
            return;
        }
        beforeSave();

        synchronized (lock) {
            SparseArray<Entry> entries2 = new SparseArray<>();

            // beforeWrite may create new entries, so keys are collected again until every cached
            // key has been visited once.
            while (entries2.size() < cache.size()) {
                int[] keys = keys();
                for (int k : keys) {
                    if (entries2.get(k) != null)
                        continue;
                    Entry e2 = cache.get(k);
                    entries2.put(k, e2);
                    BaseStream value = e2.getLoaded();
                    if (value != null)
                        value.beforeWrite();
                }
            }

            // none holds modified values seen before the first pinned value while the aggressive
            // flag is still set.
            ArrayList<BaseStream> none = new ArrayList<>();
            ArrayList<BaseStream> list = new ArrayList<>();

            int[] keys = keys();
            boolean dirty = false;
            for (int k : keys) {
                Entry entry = cache.get(k);
                BaseStream value = entry.getLoaded();
                if (value == null)
                {
                    continue;
                }

                // Aggressive mode writes nothing until it meets a pinned value. With A modified, B
                // pinned and C modified, all three are written; with only A and C modified and
                // nothing pinned, nothing is written. The pinned value is written even when
                // unchanged.
                if (aggressive) {
                    if (value.isPinned()) {
                        list.addAll(none);
                        list.add(value);
                        aggressive = false;
                    } else if (value.isModified())
                        none.add(value);
                } else if (value.isModified())
                    list.add(value);
            }

            // The header is rewritten only when at least one entry is written, and dirty records
            // the store's state from before those writes.
            if (list.size() > 0) {
                dirty = store.isDirty();
                saveRoot();
                for (BaseStream instance : list) {
                    writeEntry(instance);
                }
            }

            // Compaction follows only when the store was dirty before or after the writes.
            if (!unload) {
                evictUnchanged();

                dirty |= store.isDirty();
                store.close(unload);
                if (dirty)
                    store.compact();
            } else {
                // The store is closed before entries are evicted, and the reference is dropped
                // afterwards, so the domain has no store once this returns.
                store.close(unload);
                evictAll();
                store = null;
            }
        }

        // Called outside the lock, once per doFlush on a writable store; the read-only branch
        // returns before reaching it.
        onClosed(unload);
    }

    protected void onClosed(boolean unloading) {

    }

    /**
     * Serializes a reference together with the object it points to. It writes a UUID (none for key
     * 0), then the type key found for the given use, then the value. Reading either refreshes the
     * instance already known by that UUID or creates and attaches a new one.
     */
    static class KeyedHydrator extends Serializer<Ref<BaseStream>> {
        private byte use;
        private int level;

        public KeyedHydrator(byte use, int level) {
            setMode(ReferenceMode.VALUE);
            this.use = use;
            this.level = level;
            // Shares entryHydrator's key, so both serializers are registered under the same type
            // key.
            setKey(entryHydrator.getKey());
        }

        @Override
        public void write(ObjectWriter out, Ref<BaseStream> value) {
            int key = value == null ? 0 : value.getKey();
            boolean nil = key == 0;

            // For key 0, getOrCreateUuid returns null, which is written as the nil marker and ends
            // the record; any other key gets a UUID minted if it has none.
            UUID refId = out.domain.getOrCreateUuid(key);
            HydratorRegistry.uuidHydrator.write(out, refId);
            if (nil)
                return;

            // The object must load; a reference to a deleted key cannot be written in this form.
            BaseStream ins = value.get();
            if (ins == null)
                throw new HydratorException("instance null");

            Serializer h = session.lookupFor(use, ins.getClass());
            if (h == null)
                throw new HydratorException("Hydrator in Verschlag: %1$s; Version %2$d; Use: %3$d",
                        ins.getClass(), session.version, use);
            ins.beforeWrite();

            short type = h.getKey();
            out.writeShort(type);

            h.writeValue(out, ins);
        }

        /**
         * A nil UUID becomes an empty ref without reading a type. Otherwise the type short is read
         * and checked before any instance lookup.
         */
        @Override
        protected Ref<BaseStream> read(Input in) {
            UUID uid = HydratorRegistry.uuidHydrator.readValue(in);
            if (isNilUuid(uid))
                return in.domain.<BaseStream>refTo(0);

            boolean readInto = true, bind = false;
            short type = in.readShort();
            Serializer h = session.lookupFor(use, type);
            if (h == null)
                throw new HydratorException("Hydrator in Verschlag Key %d; Use %d", type, use);

            // Lookup order: the UUID map first, then the RefResolver's handler if the Input
            // carries one. Only then is a new instance deserialized.
            BaseStream ins = in.domain.findByUuid(uid);
            if (ins == null) {
                if (in.context instanceof RefResolver) {
                    Context2 holder = new Context2(uid);
                    ((RefResolver) in.context).resolve(in.domain, level, holder);
                    if (holder.isRejected()) {
                        throw new HydratorException("instance darf nicht null sein id %s ", uid);
                    }
                    ins = holder.getInstance();
                }

                // A new instance is read whole, gets a newly allocated key through newEntry, and
                // is announced through onAttached and the domain's onAttach hook.
                if (ins == null) {
                    ins = (BaseStream) h.readValue(in);
                    ins.setEntry(in.domain.newEntry(ins));
                    ins.onAttached();

                    in.domain.onAttach(ins, in.context);
                    readInto = false;
                    bind = true;
                } else {
                    // A resolver-supplied instance may be unbound or bound to the same UUID; a
                    // different existing binding is an error.
                    UUID oldId = in.domain.getUuid(ins.getKey());
                    if (!uid.equals(oldId)) {
                        if (!isNilUuid(oldId))
                            throw new HydratorException("instance Key %d hat id %s statt %s", ins.getKey(),
                                    oldId, uid);
                        bind = true;
                    }
                }
            }

            // Known instances are overwritten in place, and the serializer's type must equal the
            // instance's exact class, not a superclass.
            if (readInto) {
                if (h.getType() != ins.getClass())
                    throw new HydratorException("Instance uid %s Key %s falscher Type", uid, ins.getKey());
                h.readInto(in, ins);
            }

            // Binding happens after reading, so the UUID is mapped only to an instance that read
            // completely.
            if (bind)
                in.domain.getIdMap().put(ins.getKey(), uid);

            ins.touch();

            return ins.<BaseStream>ref();
        }

        @Override
        protected void afterRead(Input in, Ref<BaseStream> instance) {
        }
    }

    /**
     * Serializes a reference as its UUID only. Reading finds the key through the UUID map, or else
     * asks a RefResolver context; without one, an unknown UUID is an error.
     */
    static class UuidRefHydrator extends Serializer<Ref<BaseStream>> {

        {
            setMode(ReferenceMode.VALUE);
            setType(Ref.class);
        }

        private int level;

        public UuidRefHydrator() {
            this(0);
        }

        public UuidRefHydrator(int level) {
            this.level = level;
        }

        @Override
        public void write(ObjectWriter out, Ref<BaseStream> value) {
            // A null ref writes a null UUID. A ref to key 0 also writes null, because lookupUuid
            // returns null for key 0.
            UUID id = value != null ? out.domain.getOrCreateUuid(value.getKey()) : null;
            HydratorRegistry.uuidHydrator.write(out, id);
        }

        @Override
        protected Ref<BaseStream> read(Input in) {
            UUID id = HydratorRegistry.uuidHydrator.readValue(in);
            if (isNilUuid(id))
                return in.domain.refTo(0);

            // keyOf returns -1 for unknown UUIDs, so only a positive key is a hit.
            int k = in.domain.keyOf(id);
            if (k > 0)
                return in.domain.refTo(k);

            // Outside replication, the Input context is not a RefResolver, and a UUID missing from
            // the map fails here.
            if (!(in.context instanceof RefResolver))
                throw new HydratorException("Keine Instanz mit id %s vorhanden", id);
            RefResolver holder = (RefResolver) in.context;

            Context2 hold = new Context2(id);
            holder.resolve(in.domain, this.level, hold);
            BaseStream ins = hold.getInstance();

            // When the instance is not rejected: a found instance is bound to the UUID unless it
            // already has a different one. A forced resolver without an instance returns null, not
            // an empty ref. Otherwise create must accept, and the result is then refOf(null), i.e.
            // null. A rejected lookup skips all of this.
            if (!hold.isRejected()) {
                if (ins != null || holder.isForced()) {
                    if (ins == null)
                        return null;
                    UUID oldId = in.domain.getUuid(ins.getKey());
                    if (isNilUuid(oldId))
                        in.domain.getIdMap().put(ins.getKey(), id);
                    else if (!id.equals(oldId))
                        throw new HydratorException("instance Key %s hat id %s statt %s", ins.getKey(),
                                oldId, id);
                } else if (!holder.create(in.domain, this.level, hold)) {
                    throw new HydratorException("Keine Instanz mit id %s vorhanden", id);
                }
            }

            return refOf(ins);
        }

        @Override
        protected void afterRead(Input in, Ref<BaseStream> instance) {
        }
    }

    public static String getBaseName(BaseStream ins) {
        return ins == null ? null : getBaseName(ins.getDomain());
    }

    /**
     * Per-key record shared by all Refs to that key. A null instance means not loaded, and deleted
     * means known absent or released with a delete action. Detached copies, built with a null
     * owner, are handed to evicted instances so they no longer reach the domain's cache.
     */
    static class Entry {
        /**
         * Ordered so that release can treat any action at or above ACTION_DELETE as a delete.
         */
        public static final byte ACTION_EVICT = 0, ACTION_SAVE = 1, ACTION_DELETE = 2,
                ACTION_DELETE_KEY = 3;
        private boolean deleted;
        private BaseStream instance;
        private int key;
        private final ObjectDomain domain;

        Entry(ObjectDomain owner, BaseStream value, int key) {
            this.deleted = false;
            this.instance = value;
            this.key = key;
            domain = owner;
            // A null owner marks the entry deleted and keeps it out of any cache, which is how
            // unload detaches an evicted instance.
            if (owner == null)
                deleted = true;
            else
                domain.cache.put(this.key, this);
        }

        Entry(ObjectDomain owner, int key) {
            this(owner, null, key);
        }

        /**
         * The instance keeps its key through a detached entry but loses its link to this one, so
         * the next load reads a fresh copy from the store.
         */
        private final void unload() {
            if (instance == null)
                return;
            instance.setEntry(new Entry(null, this.key));
            instance = null;
        }

        public final boolean matches(int key, ObjectDomain domain) {
            return this.key == key && this.domain == domain;
        }

        public final ObjectDomain getDomain() {
            return domain;
        }

        public UUID getUuid() {
            return deleted || key == 0 ? null : domain.getUuid(key);
        }

        public UUID getOrCreateUuid() {
            return deleted || key == 0 ? null : domain.getOrCreateUuid(key);
        }

        /**
         * Two empty entries are equal whatever their keys or domains; otherwise the key and the
         * domain must both match.
         */
        public final boolean sameAs(Entry other) {
            if (this.isEmpty())
                return other.isEmpty();
            return other.getKey() == this.key && other.getDomain() == domain;
        }

        /**
         * Under the domain lock: a loaded instance is returned, a deleted entry gives null, and
         * otherwise the stream is read. A failed read marks the entry deleted, so the store is not
         * read again for it.
         */
        public final BaseStream load() throws IOException {
            if (domain == null)
                return null;
            synchronized (domain.lock) {
                if (instance != null)
                    return instance;

                if (deleted) {
                    return null;
                }

                instance = domain.loadEntry(key);
                // setEntry must come before onLoaded so that the instance can already reach its
                // key and domain in that callback.
                if (instance == null) {
                    deleted = true;
                } else {
                    instance.setEntry(this);
                    instance.onLoaded();
                }
                return instance;
            }
        }

        public final int getKey() {
            return key;
        }

        /**
         * Never reads the store; a detached entry always reports null.
         */
        public final BaseStream getLoaded() {
            if (domain == null)
                return null;
            synchronized (domain.lock) {
                return instance;
            }
        }

        final ObjectDomain getLiveDomain() {
            return deleted ? null : domain;
        }

        final boolean isEmpty() {
            return deleted || key == 0;
        }

        final boolean isDeleted() {
            return deleted;
        }

        /**
         * A null other matches only key 0. While loaded, identity decides; otherwise key and
         * domain are compared, so a detached instance with the same key still matches.
         */
        public final boolean refersTo(BaseStream other) {
            if (other == null)
                return this.key == 0;

            if (domain == null)
                return false;
            synchronized (domain.lock) {
                if (instance != null)
                    return other == instance;
            }

            return other.getKey() == this.key && other.getDomain() == this.getDomain();
        }

        /**
         * Writes only a loaded, live entry that is still modified after beforeWrite. IO errors are
         * logged and the instance stays loaded.
         */
        final void save() {
            if (domain == null)
                return;
            synchronized (domain.lock) {
                if (deleted || key <= 0) {
                    return;
                }
                if (instance == null)
                    return;
                instance.beforeWrite();
                if (!instance.isModified())
                    return;
                try {
                    domain.writeEntry(instance);
                } catch (IOException ex) {
                    Log.e("store", "save", ex);
                }
            }
        }

        /**
         * EVICT leaves a pinned instance loaded. SAVE writes a modified instance first and keeps
         * it loaded if the write fails. Both delete actions drop the instance without saving and
         * remove the stored data, and DELETE_KEY also frees the key in the class index and drops
         * its UUID.
         */
        public final void release(byte action) {
            if (domain == null)
                return;

            // ACTION_DELETE and ACTION_DELETE_KEY both count as deletes, and any larger byte would
            // as well.
            boolean delete = action >= Entry.ACTION_DELETE;
            synchronized (domain.lock) {
                if (deleted || key <= 0) {
                    return;
                }

                if (!delete) {
                    if (instance == null)
                        return;

                    if (action == Entry.ACTION_SAVE) {
                        instance.beforeWrite();
                        if (instance.isModified()) {
                            try {
                                domain.writeEntry(instance);
                            } catch (IOException ex) {
                                Log.e("store", "save", ex);
                                return;
                            }
                        }
                    } else if (action == Entry.ACTION_EVICT && instance.isPinned()) {
                        return;
                    }
                }
                if (instance != null) {
                    instance.setEntry(new Entry(null, key));
                    instance = null;
                }
                if (delete)
                    deleted = true;
            }
            // The store delete runs outside the lock, after the entry is already marked deleted,
            // so concurrent loads see null rather than half-removed data.
            if (delete) {
                try {
                    domain.store.delete(key);
                    // getMeta creates a class index if none exists, so freeing a key can create
                    // one.
                    if (action == ACTION_DELETE_KEY) {
                        synchronized (domain.lock) {
                            domain.getMeta().freeKey(key);
                        }
                        domain.releaseKey(key);
                    }
                } catch (IOException ex) {
                    Log.e("store", "delete", ex);
                }
            }
        }

        /**
         * Marks an unloaded, unreferenced entry deleted without removing its stored data. It
         * returns false while the entry is loaded or still referenced in the store, and true at
         * once for empty or detached entries.
         */
        final boolean clean() throws IOException {
            if (isEmpty()) {
                return true;
            }
            if (domain == null)
                return true;
            synchronized (domain.lock) {
                if (this.instance != null) {
                    return false;
                }
                // A key that the store still reports as referenced keeps its entry alive.
                if (domain.store.isReferenced(key)) {
                    return false;
                }
                deleted = true;
                return true;
            }
        }
    }

    /**
     * Handle to a key in the enclosing domain. It holds the shared Entry, and clean or release may
     * swap that for the key 0 entry.
     */
    public class Ref<T extends BaseStream> {
        private Entry entry;

        public Ref(int key) {
            entry = getEntry(key);
        }

        /**
         * Shares the entry without a cache lookup, so copy skips getEntry's bound check.
         */
        private Ref(Entry entry) {
            this.entry = entry;
        }

        public final boolean matches(int key, ObjectDomain domain) {
            return entry.matches(key, domain);
        }

        public final Ref<T> copy() {
            return new Ref<T>(entry);
        }

        public final void save() {
            entry.save();
        }

        public final ObjectDomain getDomain() {
            return ObjectDomain.this;
        }

        public final UUID getUuid() {
            return entry.getUuid();
        }

        public final UUID getOrCreateUuid() {
            return entry.getOrCreateUuid();
        }

        /**
         * Loads on demand; an IOException is logged and reported as null, and the cast is
         * unchecked.
         */
        public final T get() {
            try {
                return (T) entry.load();
            } catch (IOException ex) {
                Log.e("domain", "hydrate", ex);
                return null;
            }
        }

        public final int getKey() {
            return entry.getKey();
        }

        public final T getLoaded() {
            return (T) entry.getLoaded();
        }

        public final boolean isEmpty() {
            return entry.isEmpty();
        }

        public final boolean refersTo(BaseStream instance) {
            return entry.refersTo(instance);
        }

        public final boolean sameAs(Ref<?> other) {
            if (other == null)
                return entry.isEmpty();
            return entry.sameAs(other.entry);
        }

        public final boolean isSame(Ref<?> other) {
            if (other == null)
                return isEmpty();
            return entry.sameAs(other.entry);
        }

        /**
         * On success, this ref moves to the key 0 entry, so it reads as empty with key 0.
         */
        public final boolean clean() {
            try {
                if (!this.entry.clean())
                    return false;
                // getEntry(0) needs a store that reports at least one slot.
                entry = getEntry(0);
                return true;
            } catch (IOException ex) {
                Log.e("domain", "clean", ex);
                return false;
            }
        }

        /**
         * Releases through the shared entry, so every Ref to that key sees the unload or delete.
         */
        public final void release(byte action) {
            this.entry.release(action);
            // After a delete, the entry is empty but still carries its key, so this ref moves to
            // key 0; other refs keep the deleted entry.
            if (this.entry.isEmpty() && getKey() != 0)
                entry = getEntry(0);
        }
    }

    /**
     * Opens the raw stored bytes of a key as a stream, decrypting them through a wrapping stream
     * and skipping the value header. An IO error gives null.
     */
    ByteSource readSnapshot(int key) {
        try {
            ByteSource data = store.openStream(key);
            if (data == null)
                return null;
            if (encryptor != null) {
                data = encryptor.wrap(data, false);
            }
            data = ByteArrayValue.withHeaderSkipped(data);
            return data;
        } catch (IOException ex) {
            return null;
        }
    }

    public static ByteSource openSnapshot(Ref<ByteArrayValue> ref) {
        if (ref == null)
            return null;
        // Saves pending changes first, so the snapshot matches the in-memory value.
        ref.save();
        ObjectDomain d = ref.getDomain();
        return d == null ? null : d.readSnapshot(ref.getKey());
    }

    public void saveDirty() throws IOException {
        saveDirty(null);
    }

    /**
     * The same trimming as flush, without writing anything; it only takes the lock.
     */
    public void evictSync() {
        synchronized (lock) {
            evictUnchanged();
        }
    }

    /**
     * Hook that KeyedHydrator calls for each instance it newly creates, with the Input's context.
     */
    protected void onAttach(BaseStream value, Context3 holder) {
    }

    public TypeRegistry getHydrators() {
        return config.hydrators;
    }

    /**
     * Resolution context for one replication message. It keeps the first StreamHandler set since
     * the last clearHandler and lets that handler supply or accept instances for unknown UUIDs;
     * the forced flag and the sink's token ride along.
     */
    static class RefResolver implements ResolvingContext, TokenProvider {
        private StreamHandler handler;
        private boolean forced;
        private Token token;

        public RefResolver(Token token) {
            this.token = token;
        }

        /**
         * Does nothing unless a handler is set and the level is above 0, and it never replaces an
         * instance that the lookup already holds.
         */
        public void resolve(ObjectDomain domain, int level, Context2 lookup) {
            StreamHandler current = handler;
            if (current != null && level > 0) {
                BaseStream instance = current.create(domain, level, lookup);
                if (instance != null && lookup.getInstance() == null)
                    lookup.setInstance(instance);
            }
        }

        /**
         * Asks the current handler whether it accepts an id that could not be resolved; with no
         * handler the answer is false.
         */
        public boolean create(ObjectDomain domain, int level, Context2 lookup) {
            StreamHandler current = handler;
            return current != null && current.accepts(domain, level, lookup);
        }

        public void clearHandler() {
            handler = null;
        }

        public boolean isForced() {
            return forced;
        }

        /**
         * The first handler wins until clearHandler, so nested values cannot take over resolution
         * for their item.
         */
        public void setHandler(StreamHandler value) {
            if (handler == null && value != null)
                handler = value;
        }

        @Override
        public Token getToken() {
            return token;
        }

        void setToken(Token token) {
            this.token = token;
        }

        void setForced(boolean forced) {
            this.forced = forced;
        }
    }

    /**
     * Collects StreamHandler values into one sealed message, sends it through a sink and turns the
     * reply into Indexed results. The writer, the count and the commit counter are its only state
     * between calls.
     */
    public static class ReplicationBuilder {
        public final ObjectDomain domain;
        private ObjectWriter writer;
        public final ByteTransform sink;
        private int count;
        private Session session;
        private int commits;

        /**
         * Local form: it writes into the source session's own writer and has no sink, so commit
         * sends nothing and returns an empty array.
         */
        public ReplicationBuilder(ReplicationSession source) {
            domain = source.getDomain();
            sink = null;
            session = source.session;
            writer = source.getWriter();
        }

        protected Token getToken() {
            return null;
        }

        /**
         * Sink form: it needs the registry's replication session; the writer is created on the
         * first add.
         */
        public ReplicationBuilder(ObjectDomain domain, ByteTransform sink) {
            if (domain == null)
                throw new NullPointerException("domain");
            if (sink == null)
                throw new NullPointerException("sink");
            this.domain = domain;
            this.sink = sink;
            session = domain.config.hydrators.getSession();
            if (session == null) {
                throw new UnsupportedOperationException("replication");
            }
        }

        /**
         * Appends one value as its type short plus data. The first call creates the writer, with a
         * resolver carrying the sink's token, and writes the message header.
         */
        public ReplicationBuilder add(StreamHandler value) {
            if (value == null)
                throw new NullPointerException("value");

            Serializer h = session.findSerializer(value.getClass());
            if (h == null)
                throw new HydratorException("ReplicationHydrator not found %s", value.getClass());

            // dispose runs before anything is written, so it runs even if writing this value later
            // fails.
            value.dispose(domain);
            short type = h.getKey();
            if (writer == null) {
                Token t = sink instanceof TokenProvider ? ((TokenProvider) sink).getToken() : null;
                writer = new ObjectWriter(domain, new RefResolver(t));
                domain.writeHeader(writer);
            }
            if (value instanceof BaseStream) {
                BaseStream ins = (BaseStream) value;
                ins.beforeWrite();
            }

            writer.writeShort(type);
            h.writeValue(writer, value);
            count++;
            return this;
        }

        /**
         * Skips the exchange when nothing was added; commit would also run its finally steps.
         */
        public final Object[] commitPending() {
            return count > 0 ? commit() : new Object[0];
        }

        public int getCommitCount() {
            return commits;
        }

        public int getCount() {
            return count;
        }

        public long getSize() {
            return writer == null ? 0 : writer.size();
        }

        public boolean isEmpty() {
            return count < 1;
        }

        public boolean hasSink() {
            return sink != null;
        }

        public boolean isLocal() {
            return sink == null;
        }

        private Object[] clear() {
            writer = null;
            count = 0;
            return new Object[0];
        }

        /**
         * Any exception is logged and answered with null, which callers can tell apart from the
         * empty array of an empty reply.
         */
        public final Object[] tryCommit() {
            try {
                return commit();
            } catch (Exception ex) {
                Log.e("domain", "commit", ex);
                return null;
            }
        }

        public final Object[] tryCommitPending() {
            return count > 0 ? tryCommit() : new Object[0];
        }

        public <T> T commitFor(Class<?> type) {
            return firstOf(commit(), type);
        }

        public <T> T tryCommitFor(Class<?> type) {
            try {
                return firstOf(commit(), type);
            } catch (Exception ex) {
                Log.e("replicate", "commit", ex);
                return null;
            }
        }

        /**
         * Returns the first non-null item whose class is assignable to type, with null meaning any
         * type. For [null, "a", 3] and Integer.class the result is 3.
         */
        public <T> T firstOf(Object[] result, Class<?> type) {
            if (result == null || result.length < 1)
                return null;
            if (type == null)
                type = Object.class;
            for (Object obj : result) {
                if (obj == null)
                    continue;
                if (type.isAssignableFrom(obj.getClass()))
                    return (T) obj;
            }
            return null;
        }

        /**
         * The finally steps run even when the exchange throws. Because writer and count are then
         * left unchanged, a later commit resends the same message.
         */
        public Object[] commit() {
            try {
                return exchange();
            } finally {
                commits++;
                domain.evictSync();
                domain.onSaved(true);
            }
        }

        /**
         * Sends the message and parses the reply. An empty reply just resets the builder.
         * Otherwise each reply item may act through onEvent, and Indexed items, together with
         * anything handlers write to the read-only session, come back as the result.
         */
        private Object[] exchange() {
            if (writer == null || sink == null)
                return new Object[0];
            byte[] data = sink.process(writer.toBytes());

            // An empty reply discards the sent message and returns no items.
            if (data == null || data.length < 1)
                return clear();

            ArrayList<Object> items = new ArrayList<>();
            // The collecting session adds written values to items, so handlers can add to the
            // result as well as Indexed values can.
            ReplicationSession replication = domain.new ReplicationSession(items);
            RefResolver resolver = new RefResolver(getToken());
            Input in = new Input(domain, data, resolver);
            in.setKey(domain.getModelVersion(), (byte) 1);
            // A reply written by ReplicationSink after a failure surfaces here: an invalid header
            // as CorruptDataException, and an error header as RedirectException with 1 for a
            // hydrator error or 0 for any other.
            domain.checkHeader(in);

            for (; ; ) {
                boolean ended = in.atEnd();
                if (ended)
                    break;
                short k = in.readShort();
                if (k == 0)
                    continue;

                Serializer<?> h = session.lookup(k);
                if (h == null)
                    throw new HydratorException("ReplicationHydrator not found {0}", k);

                Object value = h.readValue(in);
                // A value can be both a handler and Indexed; it then acts first and is collected
                // after.
                if (value instanceof StreamHandler) {
                    StreamHandler obj = (StreamHandler) value;
                    obj.onEvent(replication);
                }
                if (value instanceof Indexed) {
                    items.add(value);
                }

                resolver.clearHandler();
            }
            writer = null;
            count = 0;
            return items.toArray(new Object[items.size()]);
        }
    }

    /**
     * getMigrationState returns OK when nothing needs rewriting and Migrate when migration keys
     * exist; a ChainedSession can report any of the four values.
     */
    public enum MigrationState {
        OK, Migrate, MigrateLate, Invalid
    }

    /**
     * Holds two sessions: stored, used to read the store's entries, and current, used to write.
     * reset sets both to the registry default, and select changes only stored. Migration keys are
     * computed once per select.
     */
    protected class HydratorHolder {
        public TypeRegistry hydrators;
        private boolean migrate;
        private short[] migrationKeys;
        private Session stored, current;

        public HydratorHolder(TypeRegistry hydrators) {
            if (hydrators == null)
                throw new NullPointerException("hydrators");
            this.hydrators = hydrators;
        }

        public short getCurrentVersion() {
            return (short) current.version;
        }

        /**
         * Also invalidates nothing: the cached migration keys stay until the next select.
         */
        public void reset() {
            stored = hydrators.defaultSession();
            current = stored;
        }

        public int getModel() {
            return hydrators.getInfo().model;
        }

        public boolean usesShortKeys() {
            return hydrators.getInfo().shortKeys;
        }

        boolean isMigrating() {
            return migrate;
        }

        public short getStoredVersion() {
            return (short) stored.version;
        }

        public boolean isEncrypted() {
            return hydrators.getInfo().encrypted;
        }

        /**
         * Without migration the state is OK. A ChainedSession decides for itself. With short keys
         * on both sides the state is OK; otherwise it depends on whether any keys need migrating.
         */
        public MigrationState getMigrationState() {
            if (!isMigrating())
                return MigrationState.OK;

            if (stored instanceof ChainedSession)
                return ((ChainedSession) stored).getState();

            if (useShortKeys && usesShortKeys())
                return MigrationState.OK;

            short[] shorts = computeShorts();
            if (shorts.length > 0)
                return MigrationState.Migrate;
            return MigrationState.OK;
        }

        /**
         * Chooses which stored type keys need rewriting. If stored is the registry's current
         * session, the key table maps stored to current, with none under short keys. If stored has
         * the registry's current version, only a ChainedSession supplies keys. Otherwise every
         * positive key of stored is returned, again none under short keys.
         */
        private short[] computeShorts() {
            Session session = this.stored;
            Session w = hydrators.currentSession();
            boolean floating = w == this.stored;
            // Here stored and current may still differ in version, so the key table resolves the
            // keys that change between them.
            if (floating) {
                if (useShortKeys)
                    return new short[0];
                return hydrators.getInfo().keyTable.resolve(this.stored.version, current.version);
            }
            // floating is reused to mean that stored is at a version other than the registry's
            // current one.
            floating = session.version != hydrators.getInfo().currentVersion;
            if (!floating) {
                if (session instanceof ChainedSession) {
                    ChainedSession chain = (ChainedSession) this.stored;
                    return chain.getMigrationKeys();
                }
                return new short[0];
            }

            if (useShortKeys)
                return new short[0];

            // Counting first sizes the array exactly: keys {-2, 0, 3, 7} give [3, 7].
            Collection<Short> keys = session.keys();
            int j = 0;
            for (short s : keys) {
                if (s > 0)
                    j++;
            }
            short[] sh = new short[j];
            j = 0;
            for (short s : keys) {
                if (s > 0)
                    sh[j++] = s;
            }

            return sh;
        }

        /**
         * Opening an unknown version throws CorruptDataException. The migration keys are
         * recomputed for the new stored session, and migrate is true when any exist.
         */
        public void select(short k, ExtraSection s) {
            stored = hydrators.open(k, s);
            if (stored == null)
                throw new CorruptDataException(k, true);
            migrationKeys = null;
            migrate = getMigrationKeys().length > 0;
        }

        /**
         * Reads the type short, plus a version short when bits 15 and 14 differ, otherwise using
         * defaultKey. The stored session is used when the version matches, otherwise the
         * registry's lookup for that version with use 0.
         */
        public BaseStream read(ObjectDomain domain, byte[] data) {
            Input in = new Input(domain, data);

            short version = defaultKey;
            short type = in.readShort();
            // Same test as in saveDirty: 0x4005 has bit 14 set and bit 15 clear, so a version
            // follows and the type becomes 5.
            if ((type >> 1 & 1 << 14) != (type & 1 << 14)) {
                version = in.readShort();
                type ^= 1 << 14;
            }

            Serializer<?> handler;
            if (version == stored.version) {
                handler = stored.lookup(type);
            } else {
                handler = hydrators.lookupWith(version, (byte) 0, type);
            }
            if (handler == null)
                throw new HydratorException(
                        "Hydrator mit Key %1$d in Verschlag", type);

            in.setKey(version, (byte) 0);
            BaseStream result = (BaseStream) handler.readValue(in);
            // While migrating, every loaded result is touched, the same call saveDirty makes
            // before rewriting.
            if (migrate && result != null)
                result.touch();

            return result;
        }

        /**
         * Always writes with the current session's serializer, so a saved entry is in the newest
         * format whatever version it was read with.
         */
        public byte[] serialize(BaseStream type) {
            // get hydrator
            Serializer handler = findSerializer(type.getClass());
            if (handler == null)
                throw new HydratorException("Hydrator f\u00fcr Type %1$s in Verschlag", type.getClass());

            ObjectWriter out = new ObjectWriter();
            short select = handler.getKey();
            // Only non-negative keys can carry a version: key 5 under version 9 is written as the
            // shorts 0x4005 and 9. Negative keys are written bare and are read back with
            // defaultKey.
            if (useShortKeys && select >= 0) {
                select ^= 1 << 14;
                out.writeShort(select);
                out.writeShort((short) current.version);
            } else {
                out.writeShort(select);
            }

            handler.writeValue(out, type);
            return out.toBytes();
        }

        /**
         * Deep copies a value by writing it and reading it back under the current version and the
         * given use. A BaseStream copy gets a new key and entry, is touched, and is attached.
         */
        public <T> T copy(T instance, byte use) {
            if (instance == null)
                return null;
            // get hydrator
            Serializer<T> handler = (Serializer<T>) hydrators.lookupWith(this.current.version, use, instance.getClass());
            if (handler == null)
                throw new HydratorException("Hydrator f\ufffdr Type %1$s in Verschlag", instance.getClass());

            boolean managed = instance instanceof BaseStream;
            if (managed) {
                ((BaseStream) instance).beforeWrite();
            }

            ObjectWriter out = new ObjectWriter ( ObjectDomain.this);
            handler.writeValue(out, instance);
            byte[] custom = out.toBytes();

            // A use of 0 or below reads without a RefResolver, so UUID references that are not in
            // the map fail instead of being resolved.
            RefResolver resolver = use <= 0 ? null : new RefResolver(null);
            Input in = new Input(ObjectDomain.this, custom, resolver);
            in.setKey((short) this.current.version, use);

            T copy = handler.readValue(in);
            if (managed) {
                BaseStream result = (BaseStream) copy;

                // newEntry allocates a fresh key, so the copy never shares an entry with the
                // original.
                result.setEntry(newEntry(result));
                result.touch();
                result.onAttached();
            }
            return copy;
        }

        public Serializer<?> findSerializer(Class<?> type) {
            return current.findSerializer(type);
        }

        /**
         * Cached until the next select, so getMigrationState and needsMigration see one computed
         * array.
         */
        short[] getMigrationKeys() {
            if (migrationKeys != null)
                return migrationKeys;
            migrationKeys = computeShorts();
            return migrationKeys;
        }

        /**
         * Bit 0 is always set, so the map and index keys are always written. Bit 1 marks an extra
         * section, bit 2 the registry's short keys and bit 3 encryption; with short keys,
         * encryption and no extra, the bits are 1 | 4 | 8 = 13.
         */
        void writeRoot(ObjectWriter out) {
            ExtraSection extra = hydrators.getExtra();
            int sessionVersion = this.current.version;
            int hash = getModel();
            int version = extra == null ? 1 : (1 | 1 << 1);
            if (usesShortKeys())
                version |= 1 << 2;
            if (encryptor != null)
                version |= 1 << 3;
            // getRootKey may call createRoot here, so saving the header can create the root.
            out.writeInt(getRootKey());
            out.writeShort((short) sessionVersion);
            out.writeShort((short) version);
            out.writeInt(hash);
            out.writeInt(refKey(idMapRef));
            out.writeInt(refKey(metaRef));
            if (usesShortKeys())
                out.writeShort(defaultKey);
            if (encryptor != null)
                out.writeBytes(encryptor.getHeader());
            if (extra != null) {
                extra.write(out);
            }
        }
    }

    /**
     * Either the reply writer of one incoming message (ReplicationSink) or, built with a value
     * list, a read-only collector used while parsing a reply, where write only appends.
     */
    public class ReplicationSession {
        private ArrayList<Object> pending;
        private RefResolver resolver;
        final ObjectDomain domain;
        private RefResolver resolverCopy;
        private ArrayList<Object> values;
        private ObjectWriter writer;
        public  final ObjectDomain owner;
        private boolean readOnly;
        private boolean aborted;
        private boolean changed;

        final Session session;

        /** A session whose exchange failed; its handlers undo instead of publishing. */
        public boolean isAborted() {
            return aborted;
        }

        /** Handlers publish once per exchange: on the session that completes it. */
        public boolean isLast() {
            return !aborted;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }

        public boolean isWritable() {
            return !readOnly;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        /**
         * Collector form: it has no writer or session, and readOnly marks it for handlers that
         * check isWritable.
         */
        ReplicationSession(ArrayList<Object> values) {
            domain = ObjectDomain.this;
            resolverCopy = new RefResolver(null);

            this.values = values;
            session = null;
            owner = ObjectDomain.this;
            readOnly = true;
        }

        /**
         * Writer form: it needs the registry's replication session, and its writer resolves
         * references through resolverCopy, whose token setToken changes.
         */
        ReplicationSession() {
            domain = ObjectDomain.this;
            resolverCopy = new RefResolver(null);

            session = config.hydrators.getSession();
            if (session == null) {
                throw new UnsupportedOperationException("replication");
            }
            writer = new ObjectWriter(ObjectDomain.this, resolverCopy);
            owner = ObjectDomain.this;
        }

        void setResolver(RefResolver resolver) {
            this.resolver = resolver;
        }

        public void setForced(boolean force) {
            if (resolver != null)
                resolver.setForced(force);
        }

        public ObjectDomain getDomain() {
            return domain;
        }

        public int size() {
            return writer.size();
        }

        /**
         * Null values are ignored; the list is created on first use.
         */
        public void addPending(Object value) {
            if (value == null)
                return;


            if (pending == null)
                pending = new ArrayList<>();
            pending.add(value);
        }

        void writeHeader() {
            domain.writeHeader(writer);
        }

        /**
         * Random check and model fields with flag bit 7 set, which checkHeader rejects as corrupt
         * whatever the other fields hold.
         */
        void writeInvalidHeader() {
            domain.writeSealedHeader(writer, random.nextInt(), random.nextInt(), (byte) (1 << 7));
        }

        public void setToken(Token token) {
            resolverCopy.setToken(token);
        }


        /**
         * In collector form, values, including null, are only appended to the list.
         */
        public void write(Object value) {
            if (values != null) {
                values.add(value);
                return;
            }


            // A null value is written as type 0, which both readers skip.
            if (value == null) {
                writer.writeShort((short) 0);
                return;
            }

            Serializer h = session.findSerializer(value.getClass());
            if (h == null)
                throw new HydratorException("ReplicationHydrator not found %s", value.getClass().toString());

            short type = h.getKey();
            writer.writeShort(type);
            h.writeValue(writer, value);
            // Clears the handler after each value, so each value written resolves through its own
            // handler.
            resolverCopy.clearHandler();
        }

        public void reset() {
            writer.reset();
        }

        ObjectWriter getWriter() {
            return writer;
        }

        byte[] toBytes() {
            return writer.toBytes();
        }
    }

    /**
     * Adapts replicate to ByteTransform. Errors are turned into a reply header that the builder's
     * exchange raises: an invalid header for corrupt input, a redirect carrying 1 for a hydrator
     * error and 0 for any other exception.
     */
    public class ReplicationSink implements ByteTransform {
        public final ReplicationSession session;

        public ReplicationSink(ObjectDomain domain) {
            session = new ReplicationSession();
        }

        @Override
        public byte[] process(byte[] data) {
            try {
                replicate(data, session);
                onReplicate(data.length, session);
            } catch (CorruptDataException ex) {
                // The reply written so far is discarded and replaced by a header only, so the
                // sender gets no partial results.
                Log.e("domain", "replication", ex);
                session.reset();
                session.writeInvalidHeader();
            } catch (CancelledException ex) {
                session.reset();
                throw ex;
            } catch (HydratorException ex) {
                // The reply header carries 1 as its redirect number, which is how the sender tells
                // a hydrator error from other failures.
                Log.e("domain", "replication", ex);
                session.reset();
                session.owner.writeRefHeader(session.getWriter(), 1);
            } catch (Exception ex) {
                // Any other exception becomes a redirect header carrying 0.
                Log.e("domain", "replication", ex);
                session.reset();
                session.owner.writeRefHeader(session.getWriter(), 0);
            } finally {
                // Runs after success and after every handled error; for a CancelledException it
                // runs before the exception propagates.
                onSaved(false);
            }

            return session.toBytes();
        }
    }
}
