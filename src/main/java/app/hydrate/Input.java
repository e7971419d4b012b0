package app.hydrate;

import java.nio.charset.StandardCharsets;

/**
 * Reads a record written by ObjectWriter: big-endian numbers, length-prefixed byte arrays and
 * strings (length -1 for null).
 */
public class Input {

    public final ObjectDomain domain;
    public final Context3 context;
    private final byte[] data;
    private int pos;
    private short version;
    private byte use;

    public Input(ObjectDomain domain, byte[] data) {
        this(domain, data, null);
    }

    public Input(ObjectDomain domain, byte[] data, Context3 context) {
        this.domain = domain;
        this.data = data == null ? new byte[0] : data;
        this.context = context;
    }

    /**
     * Sets the session version and the use (0 storage, 1 replication) that the data was written
     * with.
     */
    public void setKey(short version, byte use) {
        this.version = version;
        this.use = use;
    }

    public short getVersion() {
        return version;
    }

    public byte getUse() {
        return use;
    }

    public boolean atEnd() {
        return pos >= data.length;
    }

    public int getPosition() {
        return pos;
    }

    private void need(int n) {
        if (n < 0 || n > data.length - pos)
            throw new CorruptDataException("read past end at " + pos + " (+" + n + ")");
    }

    public byte readByte() {
        need(1);
        return data[pos++];
    }

    public short readShort() {
        need(2);
        int v = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
        pos += 2;
        return (short) v;
    }

    public int readInt() {
        need(4);
        int v = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        pos += 4;
        return v;
    }

    public long readLong() {
        long hi = readInt() & 0xffffffffL;
        long lo = readInt() & 0xffffffffL;
        return (hi << 32) | lo;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads n raw bytes.
     */
    public byte[] readBytes(int n) {
        need(n);
        byte[] result = new byte[n];
        System.arraycopy(data, pos, result, 0, n);
        pos += n;
        return result;
    }

    /**
     * Reads a length-prefixed byte array; length -1 gives null.
     */
    public byte[] readBytes() {
        int n = readInt();
        if (n < 0)
            return null;
        return readBytes(n);
    }

    public String readString() {
        byte[] bytes = readBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
