// Stand-in for Google Play services (wearable), which is not served here: only the members the app
// calls. It behaves as a phone with no watch connected: no node is reachable, and messages fail.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named values, written to bytes as: count, then per entry name, type tag and value. */
public class DataMap {
    private static final int T_BYTES = 1, T_BOOLEAN = 2, T_STRING = 3;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public byte[] getByteArray(String key) {
        Object v = values.get(key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            int count = 0;
            for (Object v : values.values()) if (v != null) count++;
            out.writeInt(count);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                if (v == null) continue;
                out.writeUTF(e.getKey());
                if (v instanceof byte[]) {
                    out.writeByte(T_BYTES);
                    out.writeInt(((byte[]) v).length);
                    out.write((byte[]) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(T_BOOLEAN);
                    out.writeBoolean((Boolean) v);
                } else {
                    out.writeByte(T_STRING);
                    out.writeUTF((String) v);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                int type = in.readByte();
                if (type == T_BYTES) {
                    byte[] v = new byte[in.readInt()];
                    in.readFully(v);
                    map.values.put(key, v);
                } else if (type == T_BOOLEAN) {
                    map.values.put(key, in.readBoolean());
                } else if (type == T_STRING) {
                    map.values.put(key, in.readUTF());
                } else {
                    throw new IllegalArgumentException("unknown type " + type);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }
}
