package app.common.hydrate;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import app.hydrate.ByteArrayStream;
import app.hydrate.ByteSource;
import app.hydrate.PositionedSource;
import app.hydrate.StoreBase;

/**
 * A record store held in memory: its records last as long as the store and are written nowhere.
 * Its source (an EmptyByteSource when nothing backs it) is set with setSource before use.
 */
public class MemoryStorage extends StoreBase {

    private final HashMap<Integer, byte[]> records = new HashMap<>();

    public MemoryStorage() {
        super(0);
    }

    public void setSource(PositionedSource source) {
        stream = source;
    }

    @Override
    protected void readHeader() {
    }

    @Override
    protected long writeHeader() {
        return 0;
    }

    @Override
    protected boolean flushPending() {
        return false;
    }

    @Override
    protected void resetLayer() {
    }

    @Override
    protected void writeRecord(int i, byte[] bytes) {
        records.put(i, bytes.clone());
    }

    @Override
    protected boolean hasRecord(int i) {
        return records.containsKey(i);
    }

    @Override
    protected byte[] readRecord(int i, int size) {
        byte[] record = records.get(i);
        return record == null ? null : Arrays.copyOf(record, Math.min(size, record.length));
    }

    @Override
    protected ByteSource openRecordStream(int i) throws IOException {
        byte[] record = records.get(i);
        return record == null ? null : new ByteArrayStream(record, true);
    }

    @Override
    protected void deleteRecord(int i) {
        records.remove(i);
    }
}
