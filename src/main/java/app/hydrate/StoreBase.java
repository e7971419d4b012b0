package app.hydrate;

import java.io.File;
import java.io.IOException;

import core.app.hydrate.HostContext;

/**
 * A record store in one file. The file starts with the store's magic number and its format
 * version; the store's own header follows at offset 8. Subclasses lay out the records.
 */
public abstract class StoreBase extends HostContext {

    private static final int FORMAT = 1;
    /** The magic number that BlockFileStore passes. */
    private static final int BLOCK_FILE_MAGIC = 21308;

    /**
     * Runs the file work of the stores one at a time, on the calling thread.
     */
    protected static class Worker {
        public synchronized void enqueue(Runnable task) {
            task.run();
        }
    }

    private final int magic;
    private String path;
    protected PositionedSource stream;
    protected final Worker worker = new Worker();
    private int recordCount;
    private boolean dirty;
    private boolean readOnly;

    protected StoreBase(int magic) {
        this.magic = magic;
    }

    public void setFile(String path) {
        this.path = path;
    }

    public File getFile() {
        return path == null ? null : new File(path);
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Creates the file (replacing one that is there) with no records.
     */
    public void create() throws IOException {
        File file = new File(path);
        if (file.exists() && !file.delete())
            throw new IOException("cannot replace " + path);
        stream = new PositionedSource(file, false);
        stream.writeInt(magic);
        stream.writeInt(FORMAT);
        recordCount = 0;
        writeHeader();
        resetLayer();
    }

    /**
     * Opens an existing store file; a file that cannot be written is opened read-only.
     */
    public static StoreBase open(String path) throws IOException {
        File file = new File(path);
        if (!file.exists())
            throw new IOException("no store " + path);
        boolean readOnly = !file.canWrite();
        PositionedSource source = new PositionedSource(file, readOnly);
        boolean opened = false;
        try {
            int magic = source.readInt();
            int format = source.readInt();
            StoreBase store;
            if (magic == BLOCK_FILE_MAGIC && format == FORMAT) {
                store = new BlockFileStore();
            } else {
                source.close();
                throw new CorruptDataException("not a store: " + path);
            }
            store.path = path;
            store.stream = source;
            store.readOnly = readOnly;
            source.seek(8);
            store.readHeader();
            opened = true;
            return store;
        } finally {
            if (!opened)
                source.close();
        }
    }

    protected void ensureOpen() throws IOException {
        if (stream == null)
            throw new IOException("store closed");
    }

    protected int recordCount() {
        return recordCount;
    }

    protected void setRecordCount(int count) {
        recordCount = count;
    }

    protected abstract void readHeader() throws IOException;

    /**
     * Writes the header at offset 8, committing what is pending; returns the end of the used file.
     */
    protected abstract long writeHeader() throws IOException;

    protected abstract boolean flushPending() throws IOException;

    /**
     * Commits what is pending and starts staging again.
     */
    protected abstract void resetLayer() throws IOException;

    protected abstract void writeRecord(int i, byte[] bytes) throws IOException;

    protected abstract boolean hasRecord(int i) throws IOException;

    /**
     * Reads up to size bytes of record i, null when there is none.
     */
    protected abstract byte[] readRecord(int i, int size) throws IOException;

    protected abstract ByteSource openRecordStream(int i) throws IOException;

    protected abstract void deleteRecord(int i) throws IOException;

    @Override
    public synchronized int count() {
        return recordCount;
    }

    @Override
    public synchronized int slotCount() {
        dirty = true;
        return recordCount++;
    }

    @Override
    public synchronized byte[] read(int key) throws IOException {
        ensureOpen();
        if (key < 0 || key >= recordCount || !hasRecord(key))
            return null;
        return readRecord(key, Integer.MAX_VALUE);
    }

    @Override
    public synchronized void write(int key, byte[] data) throws IOException {
        ensureOpen();
        if (readOnly)
            throw new IOException("read-only store");
        if (key >= recordCount)
            recordCount = key + 1;
        writeRecord(key, data);
        dirty = true;
    }

    @Override
    public synchronized void delete(int key) throws IOException {
        ensureOpen();
        if (key < 0 || key >= recordCount)
            return;
        deleteRecord(key);
        dirty = true;
    }

    @Override
    public synchronized ByteSource openStream(int key) throws IOException {
        ensureOpen();
        if (key < 0 || key >= recordCount || !hasRecord(key))
            return null;
        return openRecordStream(key);
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Writes the header; with unload the file is closed too, else staging starts again.
     */
    @Override
    public synchronized void close(boolean unload) throws IOException {
        if (stream == null)
            return;
        if (!readOnly) {
            writeHeader();
            if (!unload)
                resetLayer();
        }
        dirty = false;
        if (unload) {
            stream.close();
            stream = null;
        }
    }

    @Override
    public synchronized void flushStore() throws IOException {
        ensureOpen();
        if (readOnly)
            return;
        writeHeader();
        resetLayer();
    }
}
