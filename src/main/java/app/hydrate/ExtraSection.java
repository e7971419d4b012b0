package app.hydrate;

import java.util.ArrayList;

/**
 * The part of a store header that lists the types with registry-given keys: key and class name
 * of each, so that a store written under another registration order can be read.
 */
public class ExtraSection {

    private final ArrayList<Short> keys = new ArrayList<>();
    private final ArrayList<String> names = new ArrayList<>();

    public void add(short key, String name) {
        keys.add(key);
        names.add(name);
    }

    public int size() {
        return keys.size();
    }

    public short keyAt(int i) {
        return keys.get(i);
    }

    public String nameAt(int i) {
        return names.get(i);
    }

    public void write(ObjectWriter out) {
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            out.writeShort(keys.get(i));
            out.writeString(names.get(i));
        }
    }

    public void read(Input in) {
        keys.clear();
        names.clear();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            short key = in.readShort();
            add(key, in.readString());
        }
    }
}
