package core.app.hydrate;

import java.io.IOException;

import app.hydrate.ByteSource;
import app.hydrate.ObjectDomain;

/**
 * The record store under an ObjectDomain: numbered byte records, record 0 holding the domain's
 * header. A store belongs to one domain at a time (owner).
 */
public abstract class HostContext {

    public ObjectDomain owner;

    /** The number of record slots: every key below it may hold a record. */
    public abstract int count();

    /** Reserves a new slot and returns its key. */
    public abstract int slotCount();

    /** The record with key, or null when there is none. */
    public abstract byte[] read(int key) throws IOException;

    public abstract void write(int key, byte[] data) throws IOException;

    public abstract void delete(int key) throws IOException;

    /** The record with key as a stream, or null when there is none. */
    public abstract ByteSource openStream(int key) throws IOException;

    public abstract boolean isReadOnly();

    /** Tells whether the store keeps a record that refers to key (then the key is not free). */
    public boolean isReferenced(int key) throws IOException {
        return false;
    }

    /** Makes sure the store can take the writes of a save. */
    public void reserve() throws IOException {
    }

    /** Ends a save; with unload the store is closed for good. */
    public abstract void close(boolean unload) throws IOException;

    /** True when records were written or deleted since the last close. */
    public abstract boolean isDirty();

    /** Gives unused space back. */
    public void compact() throws IOException {
    }

    /** Writes out what the store keeps in memory. */
    public abstract void flushStore() throws IOException;

    public abstract String getPath();
}
