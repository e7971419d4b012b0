package app.hydrate;

import java.util.UUID;

import app.hydrate.ObjectDomain.Ref;

/**
 * Base of every object kept in an ObjectDomain. A stream is created with its domain, which gives it
 * an entry and a key, or by a serializer while a record is read, in which case the domain sets its
 * entry afterwards. The domain writes a stream when it is marked modified.
 */
public class BaseStream {

    /**
     * Marks a stream that only holds a value: it is written whole and can be dropped from the cache
     * and loaded again at any time.
     */
    public interface Value {
    }

    /**
     * Marks a stream that the domain may evict from its cache while it is unchanged.
     */
    public interface Holder {
    }

    /**
     * Writes a stream by its type: the serializer key of its class, then its fields.
     */
    static final Serializer<BaseStream> streamHydrator = new Serializer<BaseStream>() {
        {
            setMode(ReferenceMode.REFERENCE);
        }

        @Override
        public void write(ObjectWriter out, BaseStream value) {
            if (value == null) {
                out.writeShort((short) 0);
                return;
            }
            Serializer<Object> h = (Serializer<Object>) session.findSerializer(value.getClass());
            if (h == null)
                throw new HydratorException("no serializer for %s", value.getClass().getName());
            out.writeShort(h.getKey());
            h.writeValue(out, value);
        }

        @Override
        protected BaseStream read(Input in) {
            short key = in.readShort();
            if (key == 0)
                return null;
            Serializer<?> h = session.lookup(key);
            if (h == null)
                throw new HydratorException("no serializer with key %d", key);
            return (BaseStream) h.readValue(in);
        }
    };

    private ObjectDomain.Entry entry;
    private boolean modified;
    private boolean pinned;

    /**
     * Creates a new stream in domain; it gets a fresh key and counts as modified until saved.
     */
    protected BaseStream(ObjectDomain domain, boolean modified) {
        if (domain != null) {
            entry = domain.newEntry(this);
            this.modified = modified;
        }
    }

    /**
     * Used while a record is read; the domain attaches the entry when the read is done.
     */
    protected BaseStream(Context3 context, boolean modified) {
    }

    final void setEntry(ObjectDomain.Entry entry) {
        this.entry = entry;
    }

    public final int getKey() {
        return entry == null ? 0 : entry.getKey();
    }

    /**
     * The key under which the domain keeps this stream, 0 when it has none.
     */
    public final int getObjectId() {
        return getKey();
    }

    public final ObjectDomain getDomain() {
        return entry == null ? null : entry.getLiveDomain();
    }

    public UUID getUuid() {
        return entry == null ? null : entry.getUuid();
    }

    public UUID getOrCreateUuid() {
        return entry == null ? null : entry.getOrCreateUuid();
    }

    /**
     * A new reference to this stream in its domain, or null when it is not attached to one.
     */
    public final <T extends BaseStream> Ref<T> ref() {
        ObjectDomain domain = getDomain();
        return domain == null ? null : domain.<T>refTo(getKey());
    }

    public static <P extends BaseStream> Ref<P> toRef(P value) {
        return value == null ? null : value.<P>ref();
    }

    public static <P extends BaseStream> P fromRef(Ref<P> ref) {
        return ref == null ? null : ref.get();
    }

    public static boolean sameRef(Ref<?> a, Ref<?> b) {
        if (a == null || a.isEmpty())
            return b == null || b.isEmpty();
        return a.sameAs(b);
    }

    /**
     * True when ref names a key whose record can no longer be loaded.
     */
    public static boolean isMissing(Ref<?> ref) {
        return ref == null || ref.isEmpty() || ref.get() == null;
    }

    public boolean isModified() {
        return modified;
    }

    public void markModified() {
        modified = true;
    }

    void markSaved() {
        modified = false;
    }

    /**
     * Marks the stream changed, so that the next save writes it.
     */
    public void touch() {
        modified = true;
    }

    /**
     * Marks the stream changed and tells subclasses through onChanged.
     */
    public void notifyChanged() {
        modified = true;
        onChanged();
    }

    protected void onChanged() {
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * A pinned stream stays in the cache when the domain evicts.
     */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Hands the stream back to its domain: 0 evicts, 1 saves and evicts, 2 deletes the record, 3
     * deletes it and frees its key.
     */
    public void release(byte action) {
        ObjectDomain.Entry e = entry;
        if (e != null)
            e.release(action);
    }

    /**
     * Writes the stream now if it is modified.
     */
    public void save() {
        ObjectDomain.Entry e = entry;
        if (e != null)
            e.save();
    }

    /**
     * Called before the stream is written, to bring derived fields up to date.
     */
    protected void beforeWrite() {
    }

    /**
     * Called when the stream was loaded from its record.
     */
    protected void onLoaded() {
    }

    /**
     * Called when a stream read from elsewhere (a copy or a replication) got its entry.
     */
    protected void onAttached() {
    }
}
