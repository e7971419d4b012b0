/*
 * Maps a visible sequence of slots onto indices of this base list. Changes to the base list only
 * rewrite slot indices and set slotsDirty, while publicList shows and edits the attached slots in
 * display order. requestRange defers loadRange to the engine, which hands a window that is not
 * fully covered, or that holds changed slots, to a RangeLoader. placeholderOf and positionOf
 * append slots for indices not shown yet, and slots for elements inserted inside the last window
 * wait in detached.
 */
package app.data;

import util.func.AttachCallback;
import util.func.Computation;

import java.util.ArrayList;
import java.util.Iterator;

public class PlaceholderList<T>
        extends ListBase<T> {

    /**
     * Set by any index rewrite; onFlush calls flush only while it is set.
     */
    private boolean slotsDirty = false;
    /**
     * Raw bounds of the last loadRange, before clamping. While both are -1, no index passes
     * insertAt's window test, so nothing is detached until a range is requested.
     */
    private int windowStart = -1;
    private int windowEnd = -1;

    /**
     * index is the base-list index, or -1 once that element was deleted or cleared; changed marks
     * a replaced value that the next load must refresh.
     */
    private class Slot {
        T value;
        int index;
        boolean detached;
        boolean changed;

        public Placeholder<T> toPlaceholder(int pos) {
            return new Placeholder<T>(value, index, pos, detached);
        }
    }

    private Iterable<Slot> slots = new Iterable<Slot>() {
        public Iterator<Slot> iterator() { return new SlotIterator(); }
    };

    /**
     * Visits attached, then detached, using sizes captured at creation. With 2 attached and 1
     * detached, the second next() raises pos to 2 and switches to detached at pos 0; with no
     * attached slots it starts on detached.
     */
    private class SlotIterator implements Iterator<Slot> {
        boolean fromDetached = false;
        int pos = 0;
        int attachedCount = attached.size();
        int detachedCount = detached.size();

        public SlotIterator() { fromDetached = attachedCount<1; }

        public boolean hasNext() {
            return pos < (fromDetached?detachedCount:attachedCount);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public Slot next() {
            try {
                return fromDetached? detached.get(pos) : attached.get(pos);
            } finally {
                if (++pos >= attachedCount && !fromDetached) {
                    pos = 0;
                    fromDetached = true;
                }
            }
        }
    }

    ArrayList<Slot> attached = new ArrayList<Slot>();
    ArrayList<Slot> detached = new ArrayList<Slot>();


    public final OperationList<T> publicList;

    public PlaceholderList() {
        super();
        publicList = new SlotList();
    }
    
    /**
     * Edits on publicList act on attached in display order; new slots look up their base index
     * with indexOfValue.
     */
    private class SlotList extends OperationList<T> {
        SlotList() {
            super(PlaceholderList.this);
        }

        protected T elementAt(int index) {
            Slot e = attached.get(index);
            return e==null? null : e.value;
        }
        protected int count() { return attached.size(); }
        protected void swapElements(int a, int b) {
            Slot e = attached.remove(a);
            attached.add(b, e);
        }

        protected T removeAt(int index) {
            Slot e = attached.remove(index);
            return e==null? null : e.value;
        }
    
        protected void insertAt(int index, T value) {
            Slot e = new Slot();
            e.value = value;
            e.index = PlaceholderList.this.indexOfValue(value);
            attached.add(e);
        }
    
        protected void deleteAt(int index) {
            attached.remove(index);
        }
    
        protected void clearAll() {
            attached.clear();
        }
        protected T replaceAt(int index, T value) {
            throw(new IllegalStateException("set nicht erlaubt"));
        }
        protected void moveElement(int index, int newIndex) {
            Slot e = attached.get(index);
            attached.set(index, attached.get(newIndex));
            attached.set(newIndex, e);
        }
    }
        

    /**
     * Example: count() 10 and a request for 8..15 clamp to 8..10, so needed is 2. Unchanged
     * attached slots with indices 8 and 9 bring reloads to 2, so detached is dropped and nothing
     * loads; a missing index or a changed slot sends the window, the got marks and the changed
     * slots to a RangeLoader.
     */
    private void loadRange(int firstIndex /*inclusive*/, int endIndex /*exclusive*/) {
        this.windowStart = firstIndex;
        this.windowEnd = endIndex;
        endIndex = Math.min(count(), endIndex);
        firstIndex = Math.max(0, firstIndex);
        if (firstIndex>=endIndex) return;
        int needed = endIndex - firstIndex;
        boolean[] got = new boolean[needed];
        int reloads = 0;
        ArrayList<Slot> updates = new ArrayList<Slot>();
        for (Slot i : attached) {
            if (i.index >= firstIndex && i.index<endIndex) {
                got[i.index-firstIndex] = true;
                reloads++;
                if (i.changed) updates.add(i);
            }
        }
        if (reloads>=needed && updates.size()<1) {
            detached.clear();
            return;
        }

        engine.enqueueLater(new RangeLoader(this, updates, firstIndex, endIndex, got));
    }

    /**
     * Appends at the end of attached and reports the slot to publicList at that same position;
     * nothing happens when takeSlot finds no slot.
     */
    final void attachSlot(int atIndex) {
        Slot slot = takeSlot(atIndex);
        if (slot == null) return;
        int index = attached.size();
        attached.add(slot);
        publicList.appendRaw(index, slot.value);
    }

    /**
     * A waiting detached slot for the index is reused first, with changed cleared; otherwise a
     * fresh slot is built from the current value, or null is returned when the index lies outside
     * 0..count()-1.
     */
    private Slot takeSlot(int atIndex) {
        for (int i =0; i< detached.size(); i++) {
            Slot d = detached.get(i);
            if (d.index == atIndex) {
                detached.remove(i);
                d.changed =false;
                return d;
            }
        }
        if (atIndex<0 || atIndex>=count()) return null;
        Slot d = new Slot();
        d.value = elementAt(atIndex);
        d.index = atIndex;
        d.detached = false;
        return d;
    }

    private void detachSlot(int atIndex) {
        Slot d = new Slot();
        d.value = elementAt(atIndex);
        d.index = atIndex;
        d.detached = true;
        detached.add(d);
    }
    /**
     * Shifts every slot at or after the insertion point up by one. Example: window 5..10 and an
     * insert at 7 turn slots 7 and 8 into 8 and 9, and a detached slot for the new element at 7 is
     * added.
     */
    protected void insertAt(int index, T value) {
        slotsDirty = true;
        boolean found = false;
        for (Slot i: slots) {
            if (i.index>=index) i.index++;
            found |= (i.index==index);
        }
        if (found) return;
        if (index>=windowStart && index<windowEnd) detachSlot(index);
    }

    /**
     * Slots after the index shift down, and the slot at the index stays in its list with index -1.
     * Example: deleting 3 turns 3 into -1 and 5 into 4.
     */
    protected void deleteAt(int index) {
        slotsDirty = true;
        for (Slot i: slots) {
            if (i.index>index) i.index--;
            else if (i.index==index) i.index=-1;
        }
    }

    protected void clearAll() {
        for (Slot i: slots) if (i.index<0) continue; else i.index=-1;
        slotsDirty = true;
    }

    /**
     * Each slot index is mapped through a Swapper built from a and b; slotsDirty is set only if
     * some index actually changed.
     */
    protected void swapElements(int a, int b) {
        Swapper swapper = new Swapper(a,b);
        for (Slot i: slots) {
            int old = i.index;
            i.index = swapper.find(old);
            slotsDirty |= old != i.index;
        }
    }

    public void requestRange(final int start, final int end /*exclusive*/) {
        // An empty or reversed range is ignored, and the load itself runs later through the
        // engine.
        if (end<=start) return;
        engine.enqueue(new AttachCallback() {
            public void run() {
                PlaceholderList.this.loadRange(start, end);
            }
        });
    }

    public boolean isDetachedAt(int pos) {
        return attached.get(pos).detached;
    }

    /**
     * Matches by identity. When the value is not attached yet, it is attached right away at the
     * current end, and that position is returned.
     */
    public Placeholder<T> placeholderOf(final Object value) {
        if (value == null) return null;
        // Runs inside engine.execute; a value that indexOf cannot find gives null.
        return engine.execute(new Computation<Placeholder<T>>() {
            public Placeholder<T> compute() {
                int endPos = attached.size();
                for (int i=0; i<endPos; i++) {
                    Slot slot = attached.get(i);
                    if (slot.value == value)
                        return slot.toPlaceholder(i);
                }
                final int index = indexOf(value);
                if (index<0) return null;
                attachSlot(index);
                // attachSlot appended at the old size endPos, so this reads the new slot.
                return attached.get(endPos).toPlaceholder(endPos);
            }
        });
    }

    /**
     * gibt den Index des Eintrags an der sichtbaren Position oder -1
     */
    public int indexAt(int pos) {
        return attached.get(pos).index;
    }

    /**
     * gibt die sichtbare Position zum Index oder -1
     */
    public int positionOf(int index) {
		if (index<0) return -1;
        return engine.execute(new PositionFinder(this, index));
    }


    protected void onDirtyFlush() { flush(); }

    /**
     * slotsDirty is reset before flush, whereas onDirtyFlush flushes regardless of it.
     */
    protected void onFlush() {
        if (!slotsDirty) return;
        slotsDirty = false;
        flush();
    }

    protected void flush() {
    }

    /**
     * Only the first attached slot with that index is marked, so the next loadRange reloads it; no
     * old value is returned.
     */
    protected T replaceAt(int index, T value) {
        for (Slot i: attached) {
            if (i.index == index) { i.changed = true; break; }
        }
        return null;
    }

    protected void moveElement(int index, int newIndex) {
        for (Slot s : attached) {
            if (s.index == index) {s.index = newIndex; slotsDirty = true;}
            else if (s.index == newIndex) {s.index = index; slotsDirty = true;}
        }
    }

    protected T removeAt(int index) {
        deleteAt(index);
        return null;
    }

}
