/*
 * Keeps values and adapter-built wrappers paired, one entry per position, exposed as this list for
 * values and wrapperView for wrappers. An edit on either side updates the shared entry list and is
 * mirrored to the other side through its raw notifications. adapt(value, old) builds or refits a
 * wrapper, get recovers a value from a wrapper, and adapt(null, w) releases one; released wrappers
 * wait in recycled for reuse.
 */
package app.data;

import android.util.Log;

import util.func.AttachCallback;
import util.func.ListFlusher;

import java.util.ArrayList;

public class WrapperList<T,C>
        extends OperationList<T> {

    private ArrayList<WrapperEntry> wrappers;
    private WrapperAdapter<T,C> adapter;
    /**
     * Released wrappers, reused oldest first by createEntry and emptied by flush.
     */
    private ArrayList<C> recycled;
    public final OperationList<C> wrapperView;

    /**
     * A position may hold a null entry for a null value, and both sides read it as null.
     */
    private class WrapperEntry {

        T value;
        C wrapper;

        public WrapperEntry(T value, C wrapper) {
            this.value = value;
            this.wrapper = wrapper;
        }
    }

    public WrapperList(WrapperAdapter<T,C> adapter) {
        if (adapter == null) throw new NullPointerException("adapter");
        this.adapter = adapter;
        this.wrappers = new ArrayList<WrapperEntry>();
        this.recycled = new ArrayList<C>();
        this.wrapperView = new WrapperView();
    }

    private class WrapperView
            extends OperationList<C> {

        public WrapperView() {
            super(WrapperList.this);
        }

        protected C elementAt(int index) {
            WrapperEntry entry = wrappers.get(index);
            return entry==null? null : entry.wrapper;
        }

        /**
         * Rejects a null wrapper, a wrapper the adapter maps to null, and a wrapper already
         * present by identity, all before the value side is told.
         */
        protected void insertAt(int index, C wrapper) {
            if (wrapper == null) throw new NullPointerException("value");
            T value = adapter.get(wrapper);
            if (value == null) throw new NullPointerException("adapter: kein Wert f\u00fcr Wrapper");
            if (containsWrapper(wrapper)) throw new IndexOutOfBoundsException("value schon in liste");
            WrapperEntry entry = new WrapperEntry(value, wrapper);
            wrappers.add(index, entry);
            WrapperList.this.appendRaw(index, entry.value);
        }

        /**
         * The removed wrapper goes to recycled before the value side is notified.
         */
        protected void deleteAt(int index) {
            WrapperEntry entry = wrappers.remove(index);
            releaseEntry(entry);
            WrapperList.this.touchAt(index, entry==null? null : entry.value);
        }

        protected void clearAll() {
             for (WrapperEntry entry:wrappers) releaseEntry(entry);
             wrappers.clear();
            WrapperList.this.bump();
        }

        protected int count() {
            return wrappers.size();
        }

        protected void swapElements(int a, int b) {
            WrapperEntry entry = wrappers.remove(a);
            wrappers.add(b, entry);
            WrapperList.this.queueSwap(a, b);
        }

        /**
         * The duplicate check scans every entry, so passing the wrapper already at this index also
         * throws. The value side hears of the change only when the recovered value differs by
         * identity from the old one.
         */
        protected C replaceAt(int index, C wrapper) {
            if (wrapper == null) throw new NullPointerException("value");
            if (containsWrapper(wrapper)) throw new IndexOutOfBoundsException("value schon in liste");
            T value = adapter.get(wrapper);
            if (value == null) throw new NullPointerException("adapter returned null");
            WrapperEntry entry = wrappers.get(index);
            releaseEntry(entry);
            wrappers.set(index, new WrapperEntry(value, wrapper));
            if (entry == null || value != entry.value) WrapperList.this.insertRaw(index, value);
            return entry==null? null : entry.wrapper;
        }

        protected C removeAt(int index) {
            WrapperEntry entry = wrappers.remove(index);
            C wrapper = entry==null? null : entry.wrapper;
            releaseEntry(entry);
            WrapperList.this.touchAt(index, entry==null? null : entry.value);
            return wrapper;
        }

        /**
         * Exchanges the two entries rather than moving one.
         */
        protected void moveElement(int from, int to) {
            WrapperEntry entry = wrappers.get(from);
            wrappers.set(from, wrappers.get(to));
            wrappers.set(to, entry);
            WrapperList.this.moveRaw(from, to);
        }
    }

    /**
     * Clears the wrapper side, which releases every wrapper into recycled, then empties recycled
     * so none of them is reused.
     */
    public void flush() {
        final OperationList<C> view = wrapperView;
        runImmediately(new AttachCallback() {
            public void run() {
                view.clearAll();
                recycled.clear();
            }
        });
    }

    /**
     * Example: with recycled holding w1 and w2, w1 is offered to the adapter. If the adapter
     * returns w1, it is reused; if it returns a new w3, w1 is released with adapt(null, w1) and
     * not put back.
     */
    private WrapperEntry createEntry(T value) {
        if (value == null) throw new NullPointerException("value");
        C recycledWrapper = recycled.size()>0? recycled.remove(0) : null;
        C wrapper = adapter.adapt(value, recycledWrapper);
        if (wrapper == null) throw new NullPointerException("adapter returned null");
        if (recycledWrapper != null && wrapper != recycledWrapper)
            adapter.adapt(null, recycledWrapper);
        return new WrapperEntry(value, wrapper);
    }

    /**
     * A null value keeps a null entry. An index past the size is logged, and ArrayList.add then
     * throws IndexOutOfBoundsException.
     */
    protected void insertAt(int index, T value) {
        if (value == null) {
            wrappers.add(index, null);
            wrapperView.appendRaw(index, null);
        } else {
            WrapperEntry entry = createEntry(value);
            if (index>wrappers.size()) Log.e("sal", "dahinter "+index +" / "+wrappers.size());
            wrappers.add(index, entry);
            wrapperView.appendRaw(index, entry.wrapper);
        }
    }

    protected void clearAll() {
        for (WrapperEntry entry:wrappers) releaseEntry(entry);
        wrappers.clear();
        wrapperView.bump();
    }

    protected void deleteAt(int index) {
        WrapperEntry entry = wrappers.remove(index);
        C wrapper = entry==null? null : entry.wrapper;
        releaseEntry(entry);
        wrapperView.touchAt(index, wrapper);
    }

    protected int count() { return wrappers.size(); }

    protected T elementAt(int index) {
        WrapperEntry entry = wrappers.get(index);
        return entry==null? null : entry.value;
    }

    /**
     * Compares by identity and skips null entries.
     */
    private boolean containsWrapper(C wrapper) {
        for (WrapperEntry entry : wrappers)  {
            if (entry == null) continue;
            if (entry.wrapper==wrapper) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries without a wrapper are skipped; otherwise the wrapper is cleared by adapt(null, ...)
     * and kept for reuse.
     */
    private void releaseEntry(WrapperEntry entry) {
        if (entry == null) return;
        if (entry.wrapper == null) return;
        adapter.adapt(null, entry.wrapper);
        recycled.add(entry.wrapper);
    }

    protected void swapElements(int a, int b) {
        WrapperEntry entry = wrappers.remove(a);
        wrappers.add(b, entry);
        wrapperView.queueSwap(a, b);
    }

    /**
     * A null flusher is ignored; the enqueued task hands over the wrappers in view order, then the
     * recycled ones.
     */
    public void forEachItem(final ListFlusher<C> flusher) {
        if (flusher==null) return;
        this.enqueue(new AttachCallback() {
            public void run() {
                for (C wrapper : wrapperView) {
                    flusher.accept(wrapper);
                }
                for (C wrapper : recycled) {
                    flusher.accept(wrapper);
                }
            }
        });
    }

    /**
     * Returns the old value, while the wrapper side is told with the old wrapper.
     */
    protected T removeAt(int index) {
        WrapperEntry entry = wrappers.remove(index);
        C wrapper = entry==null? null : entry.wrapper;
        releaseEntry(entry);
        wrapperView.touchAt(index, wrapper);
        return entry!=null? entry.value : null;
    }
    /**
     * The adapter may refit the old wrapper in place. Only when it returns a different wrapper is
     * the old one released, without recycling, and the wrapper side told through insertRaw.
     */
    protected T replaceAt(int index, T value) {
        if (value == null) throw new NullPointerException("value");
        WrapperEntry entry = wrappers.get(index);
        C oldWrapper = entry==null? null : entry.wrapper;
        C wrapper = adapter.adapt(value, oldWrapper);
        if (wrapper == null) throw new NullPointerException("adapter returned null");
        wrappers.set(index, new WrapperEntry(value, wrapper));
        if (wrapper != oldWrapper) {
            if (oldWrapper != null) adapter.adapt(null, oldWrapper);
            wrapperView.insertRaw(index, wrapper);
        }
        return entry==null? null : entry.value;
    }

    protected void moveElement(int a, int b) {
        WrapperEntry entry = wrappers.get(a);
        wrappers.set(a, wrappers.get(b));
        wrappers.set(b, entry);
        wrapperView.moveRaw(a, b);
    }

}
