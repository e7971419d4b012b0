package app.hydrate;

import java.nio.charset.StandardCharsets;

/**
 * Writes a record for Input: big-endian numbers, length-prefixed byte arrays and strings (length -1
 * for null).
 */
public class ObjectWriter {

    public final ObjectDomain domain;
    public final Context3 context;
    private byte[] buffer = new byte[64];
    private int size;

    public ObjectWriter() {
        this(null, null);
    }

    public ObjectWriter(ObjectDomain domain) {
        this(domain, null);
    }

    public ObjectWriter(ObjectDomain domain, Context3 context) {
        this.domain = domain;
        this.context = context;
    }

    private void ensure(int n) {
        if (size + n <= buffer.length)
            return;
        byte[] larger = new byte[Math.max(buffer.length * 2, size + n)];
        System.arraycopy(buffer, 0, larger, 0, size);
        buffer = larger;
    }

    public void writeByte(byte v) {
        ensure(1);
        buffer[size++] = v;
    }

    public void writeShort(short v) {
        ensure(2);
        buffer[size++] = (byte) (v >> 8);
        buffer[size++] = (byte) v;
    }

    public void writeInt(int v) {
        ensure(4);
        buffer[size++] = (byte) (v >> 24);
        buffer[size++] = (byte) (v >> 16);
        buffer[size++] = (byte) (v >> 8);
        buffer[size++] = (byte) v;
    }

    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    /**
     * Writes a length-prefixed byte array, -1 for null.
     */
    public void writeBytes(byte[] bytes) {
        if (bytes == null) {
            writeInt(-1);
            return;
        }
        writeInt(bytes.length);
        writeRaw(bytes, 0, bytes.length);
    }

    public void writeRaw(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, buffer, size, length);
        size += length;
    }

    public void writeString(String s) {
        writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For a null value writes the length -1 and returns true; otherwise writes nothing.
     */
    public boolean writeNull(Object value) {
        if (value != null)
            return false;
        writeInt(-1);
        return true;
    }

    /**
     * For a null element writes the type key 0 and returns true; otherwise writes nothing.
     */
    public boolean writeNullable(Object value) {
        if (value != null)
            return false;
        writeShort((short) 0);
        return true;
    }

    /**
     * For a null value writes the length -1 and returns true; otherwise writes nothing, and the
     * value is written whole each time (Input reads no references back).
     */
    public boolean writeReference(Object value) {
        return writeNull(value);
    }

    public int size() {
        return size;
    }

    public void reset() {
        size = 0;
    }

    public byte[] toBytes() {
        byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }
}
