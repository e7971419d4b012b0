package app.hydrate;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of key/value entries kept in a stream, together with the token that the entries came
 * from (the source). A key appears once; put replaces the value of an existing key.
 */
public class HydratedList<K, V> implements Iterable<HydratedList<K, V>.Entry> {

    private final ArrayList<Entry> entries = new ArrayList<>();
    private ObjectDomain.Ref<Token> sourceRef;

    public class Entry {
        private K key;
        private V value;

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public void setKey(K key) {
            this.key = key;
        }

        public V getValue() {
            return value;
        }

        public void setValue(V value) {
            this.value = value;
        }

        /**
         * Takes this entry out of its list; false when it was no longer in it.
         */
        public boolean removeSelf() {
            return entries.remove(this);
        }
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<Entry> iterator() {
        return new ArrayList<>(entries).iterator();
    }

    private static boolean sameKey(Object a, Object b) {
        if (a instanceof ObjectDomain.Ref || b instanceof ObjectDomain.Ref) {
            if (a == null || b == null)
                return false;
            return ((ObjectDomain.Ref<?>) a).sameAs((ObjectDomain.Ref<?>) b);
        }
        return a == null ? b == null : a.equals(b);
    }

    public Entry find(K key) {
        for (Entry e : entries)
            if (sameKey(e.key, key))
                return e;
        return null;
    }

    /**
     * Sets the value of key, adding an entry when the key is new; returns the entry.
     */
    public Entry put(K key, V value) {
        Entry e = find(key);
        if (e == null) {
            e = new Entry(key, value);
            entries.add(e);
        } else {
            e.value = value;
        }
        return e;
    }

    public ObjectDomain.Ref<Token> getSourceRef() {
        return sourceRef;
    }

    /**
     * Makes source the source of the entries when there is none yet; true when source is (now)
     * the source.
     */
    public boolean assignSource(Token source) {
        if (source == null)
            return false;
        if (!ObjectDomain.isEmptyRef(sourceRef))
            return sourceRef.refersTo(source);
        sourceRef = ObjectDomain.refOf(source);
        return sourceRef != null;
    }

    /**
     * Writes the source reference, then each key and value with its serializer key (0 for null).
     */
    static class HydratedListSerializer extends Serializer<HydratedList<Object, Object>> {

        HydratedListSerializer() {
            setMode(ReferenceMode.VALUE);
            setType(HydratedList.class);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void writeItem(ObjectWriter out, Object v) {
            if (out.writeNullable(v))
                return;
            Serializer s = session.findSerializer(v.getClass());
            if (s == null)
                throw new HydratorException("no serializer for %s", v.getClass().getName());
            out.writeShort(s.getKey());
            s.writeValue(out, v);
        }

        private Object readItem(Input in) {
            short key = in.readShort();
            if (key == 0)
                return null;
            Serializer<?> s = session.lookup(key);
            if (s == null)
                throw new HydratorException("no serializer with key %d", key);
            return s.readValue(in);
        }

        @Override
        public void write(ObjectWriter out, HydratedList<Object, Object> list) {
            if (out.writeNull(list))
                return;
            out.writeInt(list.entries.size());
            writeItem(out, list.sourceRef);
            for (HydratedList<Object, Object>.Entry e : list.entries) {
                writeItem(out, e.key);
                writeItem(out, e.value);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected HydratedList<Object, Object> read(Input in) {
            int n = in.readInt();
            if (n < 0)
                return null;
            HydratedList<Object, Object> list = new HydratedList<>();
            list.sourceRef = (ObjectDomain.Ref<Token>) readItem(in);
            for (int i = 0; i < n; i++) {
                Object key = readItem(in);
                list.entries.add(list.new Entry(key, readItem(in)));
            }
            return list;
        }
    }
}
