package app.hydrate;

import java.util.ArrayList;

/**
 * The keys that a domain has freed, handed out again before new slots are taken.
 */
public class ClassIndex extends BaseStream {

    /**
     * One freed key.
     */
    public static class ClassIndexEntry {
        public final int key;

        public ClassIndexEntry(int key) {
            this.key = key;
        }
    }

    private final ArrayList<ClassIndexEntry> free = new ArrayList<>();

    public ClassIndex(ObjectDomain domain) {
        super(domain, true);
    }

    protected ClassIndex(Context3 context) {
        super(context, true);
    }

    /**
     * Takes a freed key for reuse; 0 when there is none.
     */
    public int capacity() {
        if (free.isEmpty())
            return 0;
        touch();
        return free.remove(free.size() - 1).key;
    }

    public void freeKey(int key) {
        if (key <= 0)
            return;
        for (ClassIndexEntry e : free)
            if (e.key == key)
                return;
        free.add(new ClassIndexEntry(key));
        touch();
    }

    static final Serializer<ClassIndexEntry> entryCodec = new Serializer<ClassIndexEntry>() {
        @Override
        public void write(ObjectWriter out, ClassIndexEntry entry) {
            out.writeInt(entry.key);
        }

        @Override
        protected ClassIndexEntry read(Input in) {
            return new ClassIndexEntry(in.readInt());
        }
    };

    static final Serializer<ClassIndex> indexCodec = new Serializer<ClassIndex>() {
        {
            setMode(ReferenceMode.REFERENCE);
        }

        @Override
        public void write(ObjectWriter out, ClassIndex index) {
            out.writeInt(index.free.size());
            for (ClassIndexEntry e : index.free)
                entryCodec.write(out, e);
        }

        @Override
        protected ClassIndex create(Input in) {
            return new ClassIndex(in.context);
        }

        @Override
        protected void read(Input in, ClassIndex index) {
            int n = in.readInt();
            for (int i = 0; i < n; i++)
                index.free.add(entryCodec.read(in));
        }
    };
}
