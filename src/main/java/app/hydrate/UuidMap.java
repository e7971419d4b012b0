package app.hydrate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The UUIDs of a domain's keys, both ways. It is kept in the domain as a stream of its own.
 */
public class UuidMap extends BaseStream {

    private final HashMap<Integer, UUID> uuids = new HashMap<>();
    private final HashMap<UUID, Integer> keys = new HashMap<>();

    public UuidMap(ObjectDomain domain) {
        super(domain, true);
    }

    protected UuidMap(Context3 context) {
        super(context, true);
    }

    public UUID uuidAt(int key) {
        return uuids.get(key);
    }

    /**
     * The key that carries uuid, 0 when none does.
     */
    public int indexOf(UUID uuid) {
        Integer key = keys.get(uuid);
        return key == null ? 0 : key;
    }

    public void put(int key, UUID uuid) {
        Integer prev = keys.get(uuid);
        if (prev != null && prev != key)
            uuids.remove(prev);
        UUID old = uuids.put(key, uuid);
        if (old != null)
            keys.remove(old);
        keys.put(uuid, key);
        touch();
    }

    public void remove(int key) {
        UUID old = uuids.remove(key);
        if (old == null)
            return;
        keys.remove(old);
        touch();
    }

    /**
     * Drops the UUIDs of keys whose records are gone.
     */
    public void compact() {
        ObjectDomain domain = getDomain();
        if (domain == null)
            return;
        Integer[] all = uuids.keySet().toArray(new Integer[0]);
        for (int key : all) {
            try {
                if (key >= domain.getStore().count() || domain.getStore().read(key) == null)
                    remove(key);
            } catch (java.io.IOException ex) {
                return;
            }
        }
    }

    static final Serializer<UuidMap> mapCodec = new Serializer<UuidMap>() {
        {
            setMode(ReferenceMode.REFERENCE);
        }

        @Override
        public void write(ObjectWriter out, UuidMap map) {
            out.writeInt(map.uuids.size());
            for (Map.Entry<Integer, UUID> e : map.uuids.entrySet()) {
                out.writeInt(e.getKey());
                out.writeLong(e.getValue().getMostSignificantBits());
                out.writeLong(e.getValue().getLeastSignificantBits());
            }
        }

        @Override
        protected UuidMap create(Input in) {
            return new UuidMap(in.context);
        }

        @Override
        protected void read(Input in, UuidMap map) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                int key = in.readInt();
                UUID uuid = new UUID(in.readLong(), in.readLong());
                map.uuids.put(key, uuid);
                map.keys.put(uuid, key);
            }
        }
    };
}
