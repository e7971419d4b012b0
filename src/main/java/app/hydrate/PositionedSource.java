package app.hydrate;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file read and written at a position, with big-endian numbers.
 */
public class PositionedSource {

    private final RandomAccessFile file;
    public final boolean readOnly;

    /**
     * A source without a file: it has no bytes, and writing to it fails.
     */
    protected PositionedSource() {
        this.file = null;
        this.readOnly = true;
    }

    private RandomAccessFile file() throws IOException {
        if (file == null)
            throw new IOException("no file");
        return file;
    }

    public PositionedSource(File path, boolean readOnly) throws IOException {
        this.file = new RandomAccessFile(path, readOnly ? "r" : "rw");
        this.readOnly = readOnly;
    }

    public void seek(long pos) throws IOException {
        file().seek(pos);
    }

    public long position() throws IOException {
        return file == null ? 0 : file.getFilePointer();
    }

    public long length() throws IOException {
        return file == null ? 0 : file.length();
    }

    public int readInt() throws IOException {
        return file().readInt();
    }

    public long readLong() throws IOException {
        return file().readLong();
    }

    public void writeInt(int v) throws IOException {
        file().writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        file().writeLong(v);
    }

    /**
     * Reads up to length bytes; the count read, -1 at the end of the file().
     */
    public int read(byte[] b, int off, int length) throws IOException {
        return file == null ? -1 : file.read(b, off, length);
    }

    public void readFully(byte[] b, int off, int length) throws IOException {
        file().readFully(b, off, length);
    }

    public void write(byte[] b, int off, int length) throws IOException {
        file().write(b, off, length);
    }

    /**
     * Writes length zero bytes from offset; the position ends after them.
     */
    public void fill(long offset, int length) throws IOException {
        file().seek(offset);
        byte[] zeros = new byte[Math.min(Math.max(length, 0), 8192)];
        while (length > 0) {
            int n = Math.min(length, zeros.length);
            file().write(zeros, 0, n);
            length -= n;
        }
    }

    /**
     * Zeroes a range whose contents are no longer used.
     */
    public void clear(long offset, int length) throws IOException {
        fill(offset, length);
    }

    public void sync() throws IOException {
        file().getFD().sync();
    }

    public void close() throws IOException {
        if (file != null)
            file.close();
    }
}
