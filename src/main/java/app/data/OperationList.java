/*
 * A list that does not store elements itself: subclasses supply storage through protected
 * primitives such as count, elementAt, insertAt, removeAt and swapElements, and this class routes
 * public calls onto a shared SyncDomain held in engine. Public reads such as get, size and indexOf
 * run as Computation objects through engine.execute, while writes are wrapped in Op objects and
 * queued with engine.enqueueTask. Each Op both changes this list in execute and builds the
 * matching Op for a linked list in transferTo, mapping values through a Converter, which is how
 * changes reach lists joined by SyncLink. The "raw" ops leave local storage alone and only bump
 * modCount, so they forward a change to linked lists without repeating it here. ListCursor,
 * SearchCursor and Sorter are inner helpers built on the same primitives, with modCount letting
 * the cursor detect changes made behind it.
 */
package app.data;

import app.threads.ChangeListener;
import util.func.AttachCallback;
import util.func.Computation;
import util.func.ListFlusher;
import util.func.Matcher;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * List with multicast list changes from source list to child list.
 * <p>
 * The list does not interfere with list operations and does not define them. Every sub class can define and perform
 * any operation desired.
 */
public abstract class OperationList<T>
        implements List<T>, RandomAccess {
    /**
     * One shared visitor for all lists; requestFlush hands it to SyncLink.visitLinked, and for
     * each list it visits it calls that list's private flush.
     */
    private static ListFlusher<OperationList<?>> flushAction;

    static {
        // Built in a static initializer so a single instance serves every list and requestFlush
        // allocates nothing per call.
        flushAction = new ListFlusher<OperationList<?>>() {
            @Override
            public void accept(OperationList<?> list) {
                list.flush();
            }
        };
    }

    /**
     * Set only by DirtyOp and cleared by flush; several markDirty calls before one flush still
     * lead to a single onDirtyFlush call.
     */
    private boolean dirty;
    /**
     * Modification counter used to track list changes
     */
    protected transient int modCount;
    /**
     * Sync domain associated with this list
     */
    SyncDomain engine;
    /**
     * Links associated with this list
     */
    ArrayList<SyncLink<T, ?>> links;

    /**
     * Unlike the no-argument constructor, this one creates no SyncDomain and does not assign
     * engine itself, so the list depends on SyncLink.bindDomain joining it to master; a null
     * master is rejected before links is created.
     */
    protected OperationList(OperationList<?> master) {
        if (master == null)
            throw new NullPointerException("master");

        links = new ArrayList<>();
        SyncLink.bindDomain(master, this);
    }

    protected OperationList() {
        // A root list owns a fresh domain and records itself as that domain's head.
        engine = new SyncDomain();
        engine.head = this;
        links = new ArrayList<>();
    }

    /**
     * Creates a converter from a value source
     */
    private <D> Converter<T, D> toConverter(final ValueSource<D> source) {
        // The returned converter ignores the source item and returns source.get() each time it is
        // asked, so every transferred value is drawn from the value source at the moment of
        // transfer.
        return new Converter<T, D>() {

            @Override
            public D get(T item) {
                return source.get();
            }
        };
    }

    /**
     * Called whenever the list is flushed
     */
    protected void onFlush() {
    }

    /**
     * Called on flush when the list was marked dirty
     */
    protected void onDirtyFlush() {
    }

    /**
     * Called on the destination when a link to it is made: it receives the source's content.
     */
    void detach(SyncLink<?, T> link) {
        link.schedule();
    }

    /**
     * Replays the list content to the given link
     */
    void replayTo(SyncLink<T, ?> link) {
        // The target is brought in line by replaying, not copying: one clear, then one insert per
        // element in index order, each handed to link.propagate with this list as origin. For
        // content [a, b] the link receives a clear, then InsertOp(0, a), then InsertOp(1, b).
        Op<T> op;
        op = new ClearIfNonEmptyOp();
        link.propagate(op, this);

        int n = count();
        for (int i = 0; i < n; i++) {
            op = new InsertOp(i, elementAt(i));
            link.propagate(op, this);
        }
    }

    /**
     * Called when order changes
     */
    protected void onReorder() {
    }

    /**
     * Shares element changes with a target list
     *
     * @param other target list
     */
    public <D> void shareWith(OperationList<D> other) {
        SyncLink.disconnect(this, other);
    }

    /**
     * Binds the given list to this one without converting values
     */
    public void bindIdentity(OperationList<T> list) {
        // The same identity converter serves as both the forward and the inverse mapping, because
        // element types are equal on both sides.
        Converter<T, T> converter = new Converter<T, T>() {
            @Override
            public T get(T item) {
                return item;
            }
        };
        bindConverted(list, converter, converter);
    }

    void requestFlush() {
        // Passes null as the second argument to visitLinked and lets flushAction flush each list
        // it reaches.
        SyncLink.visitLinked(this, null, flushAction);
    }

    void queueSwap(int a, int b) {
        // SwapRawOp does not touch this list's storage; it only increments modCount here, while
        // linked lists receive a real SwapOp for the same two indexes.
        engine.enqueueTask(new SwapRawOp(a, b));
    }

    /**
     * Link from this list to a source list
     *
     * @param other list which operations will be sent
     */
    public void linkTo(OperationList<?> other) {
        // The direction is reversed by delegation: other becomes the list whose changes are
        // shared, and this list receives them.
        other.shareWith(this);
    }

    /**
     * Links from another list to this list, using a value source for the values
     *
     * @param other       source list
     * @param eventSource source of the values inserted into this list
     */
    public void linkFrom(OperationList<?> other, ValueSource<T> eventSource) {
        // Delegates so that other is the source of changes and this list the target, with inserted
        // values taken from eventSource instead of converted source items.
        other.linkInto(this, eventSource);

    }

    /**
     * Links into given list
     */
    private <D> void linkInto(OperationList<D> other, ValueSource<D> valueSource) {
        // Here this is the source and other the target; the converter built from valueSource
        // replaces every source item, and null is passed as the inverse converter.
        other.bindConverted(this, toConverter(valueSource), null);

    }

    /**
     * The dirty flag is cleared before onDirtyFlush runs, and onFlush runs on every flush whether
     * or not the list was dirty.
     */
    private void flush() {
        if (dirty) {
            dirty = false;
            onDirtyFlush();
        }
        onFlush();
    }

    /**
     * Gets value at given index
     */
    protected abstract T elementAt(int index);

    /**
     * AddRawOp changes only modCount here; linked lists receive a SetAtOp at the same index
     * carrying the converted element.
     */
    void insertRaw(int index, T element) {
        engine.enqueueTask(new AddRawOp(index, element));
    }

    public void enqueue(AttachCallback cb) {
        engine.enqueue(cb);

    }

    /**
     * Runs the computation on this list's domain and hands back whatever it returns.
     */
    public <R> R evaluate(Computation<R> computation) {
        return engine.execute(computation);
    }

    public void accept(ListVisitor<T> visitor) {
        visitor.visit(this);
    }

    void unbind(SyncLink<?, T> link) {
        // Disconnects by the link's two endpoints rather than by the link object.
        SyncLink.disconnect(link.source, link.target);
    }

    /**
     * Binds list to a source list
     *
     * @param list      List subject to value changes
     * @param converter Converter used to map changes from source to this list
     */
    public <S> void bindConverted(
            OperationList<S> list, Converter<S, T> converter, Converter<T, S> inverseConverter) {
        // Only list and converter are required; inverseConverter may be null, as linkInto passes
        // it.
        if (list == null)
            throw new NullPointerException("list");
        if (converter == null)
            throw new NullPointerException("converter");
        SyncLink.link(list, this, converter, inverseConverter);

    }

    /**
     * Uses a cursor from newSearch so subclass overrides of matching apply, and always searches
     * forward; it does not go through engine.execute, and RemoveValueOp calls it from inside its
     * execute.
     */
    protected final int indexOfValue(T value) {
        SearchCursor c = newSearch();
        return c.search(value);
    }

    /**
     * Returns the removed element; deleteAt does the same removal without a result, and RemoveAtOp
     * chooses between the two by whether its caller needs the value.
     */
    protected abstract T removeAt(int index);

    /**
     * Used by MoveOp, by ReverseTask and, through MoveOp, by the permutation the sorter applies.
     */
    protected abstract void moveElement(int from, int to);

    /**
     * Inserts value at given index
     */
    protected abstract void insertAt(int index, T value);

    /**
     * Must return the element it replaced, since SetAtOp stores that value as the result returned
     * by set.
     */
    protected abstract T replaceAt(int index, T element);

    protected abstract void deleteAt(int index);

    protected abstract void swapElements(int a, int b);

    protected abstract void clearAll();

    /**
     * The size primitive read by ops and computations alike; the public size wraps it in
     * engine.execute.
     */
    protected abstract int count();

    /**
     * Factory hook: a subclass can return its own SearchCursor that overrides matchesAt, isNullAt,
     * prepare or cleanup, and every search in this class picks that up.
     */
    protected OperationList<T>.SearchCursor newSearch() {
        return new SearchCursor();
    }

    /**
     * All lookups run inside one computation, so they see a single state of the list; the cursor
     * is reused by reassigning its value, the first miss returns false, and an empty collection
     * yields true.
     */
    public final boolean containsAll(Collection<?> c) {
        if (c == null)
            throw new NullPointerException();
        final Collection<?> ca = c;
        final SearchCursor s = newSearch();
        return engine.execute(new Computation<Boolean>() {
            @Override
            public Boolean compute() {
                for (Object o : ca) {
                    s.value = (T) o;
                    if (s.compute() < 0)
                        return false;
                }
                return true;
            }
        });

    }

    /**
     * On an out-of-range index execute sets failed and returns null without touching storage or
     * modCount; across all ops, execute returns null only when it left the list unchanged.
     */
    private class RemoveAtOp extends Op<T> {
        private int index;
        private boolean returnValue;
        T value;
        public boolean failed;

        RemoveAtOp(int a, boolean b) {
            index = a;
            returnValue = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            // Linked lists get a plain delete at the same index whether or not the removed value
            // was requested here, because the target has no use for it.
            return target.new DeleteOp(index);
        }

        @Override
        public OperationList<T> execute() {
            if (index < 0 || index >= count()) {
                failed = true;
                return null;
            }
            if (returnValue) {
                value = removeAt(index);
            } else
                deleteAt(index);
            modCount++;
            return OperationList.this;

        }
    }

    /**
     * Delete operation
     */
    private class DeleteOp extends Op<T> {
        /**
         * Performs no bounds check of its own; range handling is left to deleteAt.
         */
        private int index;

        DeleteOp(int a) {
            index = a;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new DeleteOp(index);
        }

        @Override
        public OperationList<T> execute() {
            deleteAt(index);
            modCount++;
            return OperationList.this;

        }
    }

    /**
     * Delete operation
     */
    private class DeleteRawOp extends Op<T> {
        /**
         * Leaves local storage untouched and only bumps modCount, while linked lists delete at the
         * given index.
         */
        private int index;

        DeleteRawOp(int a) {
            index = a;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new DeleteOp(index);
        }

        @Override
        public OperationList<T> execute() {
            modCount++;
            return OperationList.this;
        }
    }

    public void moveRange(int from, int to, boolean forceLegal) {
        engine.enqueueTask(new MoveRangeOp(from, to, forceLegal));
    }

    /**
     * Forwards itself as a DirtyOp, so every linked list is marked dirty too; it does not
     * increment modCount, so open cursors are not invalidated by it.
     */
    private class DirtyOp extends Op<T> {
        DirtyOp() {

        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new DirtyOp();
        }

        @Override
        public OperationList<T> execute() {
            dirty = true;
            return OperationList.this;

        }
    }

    /**
     * The default permits every index; subclasses may override it to refuse some.
     */
    public boolean canRemove(int index) {
        return true;
    }

    /**
     * Add to end operation
     */
    private class AppendOp extends Op<T> {
        /**
         * The index is filled in by execute from count(), and transferTo reads it, so transferTo
         * must run after execute for the target to insert at the right place; on a list of size 3
         * the item goes to index 3 and linked lists get InsertOp(3, converted value).
         */
        private int index;
        private T value;

        AppendOp(T a) {
            value = a;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new InsertOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            index = count();
            insertAt(index, value);
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * The removals are queued from a later callback, one RemoveAtOp per index in the given order,
     * and any index out of range is skipped through the op's failed path. Because each removal
     * shifts later elements left, indexes [1, 2] on [a, b, c, d] remove b and then d when the
     * tasks run in the order they are queued.
     */
    void removeIndexes(final int... indexes) {
        engine.enqueueLater(new AttachCallback() {
            @Override
            public void run() {

                for (int a = 0; a < indexes.length; a++) {
                    engine.enqueueTask(new RemoveAtOp(indexes[a], false));
                }
            }
        });
    }

    /**
     * Queues a DeleteRawOp, so only linked lists delete the element at index while this list only
     * counts a modification.
     */
    void touchAt(int index, T element) {
        engine.enqueueTask(new DeleteRawOp(index));
    }

    /**
     * Raw insert operation, only propagated to linked lists
     */
    private class AppendRawOp extends Op<T> {
        /**
         * The index comes from the caller instead of count(), and only linked lists insert; this
         * list just bumps modCount.
         */
        private int index;
        private T value;

        AppendRawOp(int index, T value) {
            this.index = index;
            this.value = value;

        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new InsertOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * Linked lists receive a MoveOp with the same indexes, while this list only counts a
     * modification.
     */
    void moveRaw(int from, int to) {
        engine.enqueueTask(new MoveRawOp(from, to));
    }

    /**
     * Raw move operation, only propagated to linked lists
     */
    private class MoveRawOp extends Op<T> {
        private int from;
        private int to;

        MoveRawOp(int a, int b) {
            from = a;
            to = b;

        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new MoveOp(from, to);
        }

        @Override
        public OperationList<T> execute() {
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * Raw set operation, only propagated to linked lists
     */
    private class AddRawOp extends Op<T> {
        /**
         * The forwarded op is a set at the same index with the converted value, not an insertion.
         */
        private int index;
        private T value;

        AddRawOp(int index, T value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new SetAtOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * Set operation
     */
    private class SetAtOp extends Op<T> {
        /**
         * Holds the element replaceAt displaced, which set reads back after queuing the op.
         */
        T result;
        private int index;
        private T value;

        SetAtOp(int index, T value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, final Converter<T, U> converter) {
            return target.new SetAtOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            result = replaceAt(index, value);
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * Adapter that lets a change source feed callbacks into this list's domain, each one enqueued
     * with engine.enqueue.
     */
    public class ListenerPort implements ChangeListener {

        @Override
        public void onChange(AttachCallback cb) {
            engine.enqueue(cb);
        }

    }

    /**
     * Insert operation
     */
    private class InsertOp extends Op<T> {
        /**
         * No bounds check here; insertAt receives the index as given.
         */
        private int index;
        private T value;

        InsertOp(int a, T b) {
            index = a;
            value = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new InsertOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            insertAt(index, value);
            modCount++;
            return OperationList.this;

        }
    }

    /**
     * Returns null for an empty list, which is indistinguishable from a list whose first element
     * is null.
     */
    final public T getFirst() {
        return engine.execute(new Computation<T>() {

            @Override
            public T compute() {
                return count() < 1 ? null : elementAt(0);

            }
        });
    }

    final public T getLast() {
        return engine.execute(new Computation<T>() {

            @Override
            public T compute() {
                int n = count();
                return n < 1 ? null : elementAt(n - 1);
            }
        });
    }

    @Override
    public final T get(final int index) {
        // The index is passed straight to elementAt, so out-of-range handling is whatever the
        // subclass does.
        return engine.execute(new Computation<T>() {

            @Override
            public T compute() {
                return elementAt(index);
            }
        });
    }

    /**
     * Insert sorted operation
     */
    private class InsertSortedOp extends Op<T> {
        /**
         * Keeps the list ordered on the assumption that it is already sorted by the comparator,
         * finding the insertion point in execute so that transferTo forwards the index actually
         * used.
         */
        private int index;
        private T value;
        private Comparator<T> comparator;

        InsertSortedOp(T v, Comparator<T> c) {
            value = v;
            comparator = c;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new InsertOp(index, converter.get(value));
        }

        @Override
        public OperationList<T> execute() {
            // Scans backward for the last element not greater than value and inserts right after
            // it, so equal elements keep arrival order. For [1, 3, 3, 5] and value 3: index 3
            // holds 5 and the scan continues, index 2 holds 3 and stops, and the increment gives
            // 3, so the new 3 lands before 5. On an empty list the scan starts at -1 and the
            // insert goes to 0.
            index = count() - 1;
            for (; index >= 0; index--) {
                T i = elementAt(index);
                if (comparator.compare(i, value) <= 0)
                    break;
            }
            index++;
            insertAt(index, value);
            modCount++;
            return OperationList.this;

        }
    }

    /**
     * Remove operation
     */
    private class RemoveValueOp extends Op<T> {
        /**
         * The index is resolved in execute and reused by transferTo; only the first equal element
         * is removed, and a missing value leaves index at -1 and returns null.
         */
        private int index;
        private T value;

        RemoveValueOp(T b) {
            value = b;

        }

        @Override
        public OperationList<T> execute() {
            index = indexOfValue(value);
            if (index < 0)
                return null;
            deleteAt(index);
            modCount++;
            return OperationList.this;

        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new DeleteOp(index);
        }
    }

    /**
     * Changes nothing here except modCount, which invalidates open cursors, yet linked lists
     * receive a full ClearAllOp.
     */
    private class BumpOp extends Op<T> {

        BumpOp() {
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new ClearAllOp();
        }

        @Override
        public OperationList<T> execute() {
            modCount++;
            return OperationList.this;

        }
    }

    void bump() {
        engine.enqueueTask(new BumpOp());
    }

    private class ClearAllOp extends Op<T> {

        ClearAllOp() {
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new ClearAllOp();
        }

        @Override
        public OperationList<T> execute() {
            clearAll();
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * An empty list is left alone with modCount unchanged, so clearing it does not invalidate
     * cursors; linked lists always receive an unconditional ClearAllOp.
     */
    private class ClearIfNonEmptyOp extends Op<T> {

        ClearIfNonEmptyOp() {
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new ClearAllOp();
        }

        @Override
        public OperationList<T> execute() {
            if (count() < 1)
                return null;
            clearAll();
            modCount++;
            return OperationList.this;
        }
    }

    /**
     * If from is outside [0, n) execute does nothing; otherwise to is clamped into [0, n-1] and
     * written back into the field, so transferTo forwards the clamped value. With n = 5, from 1
     * and to 9, the clamp gives 4, swapElements(1, 4) exchanges the two elements, and linked lists
     * receive SwapOp(1, 4).
     */
    private class MoveRangeOp extends Op<T> {
        private int from;
        private int to;

        MoveRangeOp(int a, int b, boolean forceLegal) {
            from = a;
            to = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new SwapOp(from, to);
        }

        @Override
        public OperationList<T> execute() {
            int n = count();
            int a = from;
            if (a >= n || a < 0) {
                return null;
            }
            int b = to;
            if (b < 0) {
                to = 0;
            } else if (b >= n) {
                to = n - 1;
            }
            {
                swapElements(from, to);
            }
            modCount++;
            return OperationList.this;

        }

    }

    private class MoveOp extends Op<T> {
        private int from;
        private int to;

        MoveOp(int a, int b) {
            from = a;
            to = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new MoveOp(from, to);
        }

        @Override
        public OperationList<T> execute() {
            moveElement(from, to);
            modCount++;
            return OperationList.this;

        }

    }

    /**
     * The upper bounds are checked only at execute time, when the current count is known; negative
     * and equal indexes have already been filtered out by swap.
     */
    private class SwapCheckedOp extends Op<T> {
        private int from;
        private int to;

        SwapCheckedOp(int a, int b) {
            from = a;
            to = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new SwapOp(from, to);
        }

        @Override
        public OperationList<T> execute() {
            int n = count();
            if (from < n && to < n) {
                swapElements(from, to);
                modCount++;
                return OperationList.this;
            }
            throw new IndexOutOfBoundsException();
        }

    }

    private class SwapOp extends Op<T> {
        private int from;
        private int to;

        SwapOp(int a, int b) {
            from = a;
            to = b;
        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new SwapOp(from, to);
        }

        @Override
        public OperationList<T> execute() {
            swapElements(from, to);
            modCount++;
            return OperationList.this;
        }

    }

    private class SwapRawOp extends Op<T> {
        private int from;
        private int to;

        SwapRawOp(int a, int b) {
            from = a;
            to = b;

        }

        @Override
        public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
            return target.new SwapOp(from, to);
        }

        @Override
        public OperationList<T> execute() {

            modCount++;
            return OperationList.this;
        }

    }

    /**
     * Negative indexes fail at call time, equal indexes return without queuing anything, and
     * indexes that are too large fail later inside SwapCheckedOp.
     */
    public final void swap(int a, int b) {
        if (a < 0 || b < 0)
            throw new IndexOutOfBoundsException();
        if (a == b)
            return;
        engine.enqueueTask(new SwapCheckedOp(a, b));
    }

    /**
     * Adds value at given index
     *
     * @param index
     * @param value
     */
    public final void add(final int index, final T value) {
        engine.enqueueTask(new InsertOp(index, value));
    }

    /**
     * The position is fixed only when AppendOp executes, and the result is always true.
     */
    public final boolean add(T value) {
        engine.enqueueTask(new AppendOp(value));
        return true;
    }

    @Override
    public final boolean addAll(final Collection<? extends T> c) {
        // Inside one deferred computation, index starts at the current count and each element is
        // queued at the next consecutive position; with size 2 and c = [x, y] the queue gets
        // InsertOp(2, x) and InsertOp(3, y). modCount gets one extra increment besides the
        // per-insert ones, and an empty collection gives false.
        return engine.executeLater(new Computation<Boolean>() {

            @Override
            public Boolean compute() {
                int index = count();
                boolean added = false;
                for (T i : c) {
                    engine.enqueueTask(new InsertOp(index, i));
                    index++;
                    added = true;
                }
                if (added) {
                    modCount++;
                }
                return added;
            }
        });
    }

    @Override
    public final boolean addAll(final int index, final Collection<? extends T> c) {
        // Elements are queued at index, index + 1 and so on; the result is true exactly when at
        // least one insert was queued.
        return engine.executeLater(new Computation<Boolean>() {
            @Override
            public Boolean compute() {
                int i = index;
                for (T a : c) {
                    engine.enqueueTask(new InsertOp(i++, a));
                }
                return i > index;
            }
        });

    }

    /**
     * Clears the collection
     */
    public final void clear() {
        // ClearIfNonEmptyOp is used so that clearing an empty list does not change modCount.
        engine.enqueueTask(new ClearIfNonEmptyOp());

    }

    /**
     * Queued like any other op, so the dirty mark lands in order with other changes and reaches
     * linked lists.
     */
    public void markDirty() {
        engine.enqueueTask(new DirtyOp());

    }

    void appendRaw(int index, T value) {
        engine.enqueueTask(new AppendRawOp(index, value));
    }

    /**
     * Checks whether the list contains the value.
     */
    public final boolean contains(Object value) {
        // The cast is unchecked; hasMatch wraps the cursor's search and reports whether it found
        // an index of at least 0.
        SearchCursor s = newSearch();
        s.value = (T) value;
        Computation<Boolean> a = s.hasMatch();
        return engine.execute(a);

    }

    /**
     * Not supported
     */
    public List<T> subList(int from, int to) {
        return null;
    }

    @Override
    public final boolean isEmpty() {
        // Treats any count of zero or less as empty.
        return engine.execute(new Computation<Boolean>() {

            @Override
            public Boolean compute() {
                return count() <= 0;
            }
        });
    }

    public final ListIterator<T> listIterator() {

        return listIterator(0);
    }

    @Override
    public final Iterator<T> iterator() {
        return listIterator();
    }

    /**
     * Lists with fewer than two elements return false without queuing anything. The result is
     * task.reversed as read right after enqueueLater returns, and onReorder runs only when that
     * flag is already true.
     */
    public boolean reverse() {
        if (size() < 2)
            return false;
        ReverseTask task = new ReverseTask();
        engine.enqueueLater(task);
        if (task.reversed)
            onReorder();
        return task.reversed;
    }

    /**
     * Removes an element
     *
     * @param index
     */
    public T remove(int index) {
        // The returned value is the element removeAt stored in the op when it executed; an
        // out-of-range index leaves it null.
        RemoveAtOp a = new RemoveAtOp(index, true);
        engine.enqueueTask(a);
        return a.value;
    }

    /**
     * Reports success unless the op flagged failed, which happens only for an out-of-range index.
     */
    public boolean tryRemoveAt(int index) {
        RemoveAtOp a = new RemoveAtOp(index, false);
        engine.enqueueTask(a);
        return a.failed != true;
    }

    /**
     * Finds the first matching element
     *
     * @param matcher
     * @return the first matching element or null
     */
    public final T findFirst(final Matcher<T> matcher) {
        // A null matcher returns null without touching the domain; otherwise elements are tested
        // in index order and the first match is returned, so a matching null element also gives
        // null.
        if (matcher == null)
            return null;
        return engine.execute(new Computation<T>() {
            @Override
            public T compute() {
                int n = count();
                for (int a = 0; a < n; a++) {
                    T item = elementAt(a);
                    if (matcher.matches(item))
                        return item;
                }
                return null;
            }
        });
    }

    /**
     * Removes an object
     */
    public boolean remove(Object value) {

        RemoveValueOp a = new RemoveValueOp((T) value);
        engine.enqueueTask(a);
        return a.index >= 0;
    }

    public boolean removeAll(final Collection<?> elements) {

        // Each element removes at most one equal element, the first occurrence, and the result ORs
        // together whether each op found its value.
        return engine.executeLater(new Computation<Boolean>() {

            @Override
            public Boolean compute() {

                boolean b = false;
                RemoveValueOp a;
                for (Object obj : elements) {
                    a = new RemoveValueOp((T) obj);
                    engine.enqueueTask(a);
                    b |= a.index >= 0;
                }
                return b;
            }

        });
    }

    /**
     * After queuing a removal at a, the loop keeps a in place and shrinks n, matching the left
     * shift that removing index a causes. Retaining {r} in [p, q, r], when each removal takes
     * effect before the next read: p is removed at 0, then q at 0, then r stays and a reaches 1,
     * returning true.
     */
    public boolean retainAll(final Collection<?> elements) {
        return engine.executeLater(new Computation<Boolean>() {

            @Override
            public Boolean compute() {

                int n = count(), a = 0;
                boolean b = false;
                while (a < n) {
                    T x = elementAt(a);
                    if (!elements.contains(x)) {
                        engine.enqueueTask(new RemoveAtOp(a, false));
                        n--;
                        b = true;
                    } else
                        a++;
                }
                return b;
            }

        });

    }

    /**
     * Returns the displaced element that SetAtOp captured from replaceAt.
     */
    public T set(int index, T element) {
        SetAtOp a = new SetAtOp(index, element);
        engine.enqueueTask(a);

        return a.result;
    }

    @Override
    public int size() {
        return engine.execute(new Computation<Integer>() {

            @Override
            public Integer compute() {

                return count();
            }
        });
    }

    @Override
    public Object[] toArray() {
        // Copies all elements inside one computation, so the array is a snapshot of a single state
        // of the list.
        return engine.execute(new Computation<Object[]>() {
            @Override
            public Object[] compute() {
                int n = count();
                Object[] arr = new Object[n];
                for (int a = 0; a < n; a++) {
                    arr[a] = elementAt(a);
                }
                return arr;
            }

        });
    }

    /**
     * A null comparator is rejected at call time, before anything is queued.
     */
    public void insertSorted(final T value, final Comparator<T> comparator) {
        if (comparator == null)
            throw new NullPointerException();
        engine.enqueueTask(new InsertSortedOp(value, comparator));
    }

    /**
     * The Sorter computes a permutation and queues the moves; onReorder is called only when its
     * moved flag is set.
     */
    public void sort(final Comparator<? super T> comparator) {
        if (comparator == null)
            throw new NullPointerException();
        Sorter s = new Sorter(comparator);
        s.sortAll();
        if (s.moved) {
            onReorder();
        }

    }

    /**
     * The default allows every move; subclasses may override it to refuse some.
     */
    public boolean canMove(int a, int b, boolean forceLegal) {
        return true;
    }

    public void enqueueLater(AttachCallback runnable) {
        engine.enqueueLater(runnable);

    }

    public void runImmediately(AttachCallback runnable) {
        engine.enqueueLater(runnable);

    }

    /**
     * Reverses by calling moveElement(end, start) for each pair of indexes while the two ends walk
     * toward the middle, so n elements take n / 2 calls. The work is queued one level deeper
     * through a second enqueueLater, and reversed becomes true only once that inner callback has
     * moved something.
     */
    private class ReverseTask implements AttachCallback {
        public boolean reversed;

        @Override
        public void run() {
            engine.enqueueLater(new AttachCallback() {

                @Override
                public void run() {

                    int start = 0;
                    int end = count() - 1;
                    // end <= 0 means fewer than two elements; nothing is moved and reversed stays
                    // false.
                    if (end <= 0)
                        return;
                    for (; end > start; end--, start++) {
                        moveElement(end, start);
                    }
                    reversed = true;
                }
            });

        }
    }

    /**
     * cursor is the index next() will read; lastReturned is the index of the last element returned
     * by next or previous and is reset to -1 by add, remove and set; expectedModCount is captured
     * at creation and checked only by the queued remove and set.
     */
    private class ListCursor implements ListIterator<T> {

        private int cursor;
        private int lastReturned = -1;
        private int knownSize;
        private int expectedModCount;

        /**
         * startingPosition may equal the size, which places the cursor after the last element.
         */
        public ListCursor(int startingPosition) {
            knownSize = count();
            if (startingPosition < 0 || startingPosition > knownSize)
                throw new IllegalArgumentException();
            cursor = startingPosition;
            expectedModCount = modCount;
        }

        @Override
        public void add(final T e) {
            // Inserts through the outer list's add at the cursor and then steps past the new
            // element, so the following next() returns the element that came after it.
            OperationList.this.add(cursor, e);
            cursor++;
            lastReturned = -1;
        }

        @Override
        public boolean hasNext() {
            // Asks size() on every call instead of using knownSize, so it reflects the list's
            // current length.
            return size() > cursor;
        }

        @Override
        public boolean hasPrevious() {
            return cursor > 0;
        }

        @Override
        public T next() {
            // lastReturned is set before the read because elementAtCursor reads through it; no
            // bounds check is made here.
            lastReturned = cursor;
            T a = elementAtCursor();
            ++cursor;
            return a;
        }

        @Override
        public int nextIndex() {
            return cursor;
        }

        @Override
        public T previous() {
            if (cursor < 1)
                throw new NoSuchElementException();
            // The cursor is decremented before the read and lastReturned takes the new value, so a
            // next() right after previous() returns the same element again.
            lastReturned = --cursor;
            return elementAtCursor();
        }

        @Override
        public int previousIndex() {
            return cursor - 1;
        }

        @Override
        public void remove() {
            // Validity is checked when the queued op executes, not at call time: a modCount
            // mismatch throws ConcurrentModificationException, and a missing lastReturned throws
            // IllegalStateException.
            engine.enqueueTask(new RemoveOp());

        }

        private T elementAtCursor() {
            return elementAt(lastReturned);
        }

        @Override
        public void set(T e) {
            engine.enqueueTask(new SetOp(e));
        }

        private void checkModCount() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
        }

        private class RemoveOp extends Op<T> {
            private int index;

            public RemoveOp() {
            }

            @Override
            public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
                // Forwards the index recorded in execute, and linked lists remove without
                // returning a value.
                return target.new RemoveAtOp(index, false);
            }

            @Override
            public OperationList<T> execute() {
                checkModCount();
                if (lastReturned < 0)
                    throw new IllegalStateException();
                index = lastReturned;
                OperationList.this.removeAt(lastReturned);
                lastReturned = -1;
                // After removing an element before the cursor the following elements shift left,
                // so the cursor steps back one to stay on the same next element.
                if (index < cursor)
                    cursor--;
                return OperationList.this;
            }

        }

        /**
         * Replaces the element last returned by next or previous and records its index so
         * transferTo can forward a SetAtOp for it.
         */
        private class SetOp extends Op<T> {
            private int index;
            private T value;

            public SetOp(T e) {
                value = e;
            }

            @Override
            public <U> Op<U> transferTo(OperationList<U> target, Converter<T, U> converter) {
                return target.new SetAtOp(index, converter.get(value));
            }

            @Override
            public OperationList<T> execute() {
                checkModCount();
                if (lastReturned < 0)
                    throw new IllegalStateException();
                index = lastReturned;
                OperationList.this.replaceAt(lastReturned, value);
                lastReturned = -1;
                return OperationList.this;
            }
        }

    }

    /**
     * Sorter helper class
     */
    private class Sorter {

        /**
         * order[p] is the original index of the element that belongs at sorted position p; sorting
         * rearranges only this array and compares through elementAt(order[p]), so the list itself
         * is untouched until applyPermutation queues moves.
         */
        private int[] order;
        /**
         * The reverse map: inverse[i] is the position in order where original index i currently
         * sits.
         */
        private int[] inverse;
        private int count;
        /**
         * Toggled on every split to decide which half of an odd-length range gets the extra
         * element.
         */
        private boolean flip = false;
        /**
         * Set by any change to order; when it stays false sortAll schedules no moves.
         */
        private boolean moved = false;
        private Comparator<? super T> comparator;

        public Sorter(Comparator<? super T> cmp) {
            comparator = cmp;
        }

        /**
         * Moves the list elements into the sorted order
         */
        private void applyPermutation() {
            // Skips fixed points at both ends, then places elements from the left end and, if
            // needed, the right end until the two meet. For order [2, 0, 1]: placeElement(0)
            // queues MoveOp(0, 2) and leaves order [0, 2, 1]; x advances to 1; placeElement(1)
            // queues MoveOp(1, 2) and leaves [0, 1, 2]; x then meets reduced and the loop ends.
            inverse = new int[order.length];

            for (int a = 0; a < order.length; a++) {
                inverse[order[a]] = a;
            }
            int reduced = count - 1;
            int x = 0;

            while (order[x] == x)
                x++;
            while (order[reduced] == reduced)
                reduced--;
            while (reduced > x) {

                int y = placeElement(x);
                if (y != reduced)
                    placeElement(reduced);
                while (reduced > x && order[x] == x)
                    x++;
                if (reduced <= x)
                    break;
                while (order[reduced] == reduced)
                    reduced--;

            }
        }

        /**
         * Places element at the given index using inverse order array
         *
         * @param a
         * @return the index the element was moved from
         */
        private int placeElement(int a) {
            // Queues a move of a to next = order[a], then repairs both maps: slot a becomes a
            // fixed point, and the slot that had pointed at a (x = inverse[a]) is redirected to
            // next so the pending positions stay consistent. Returns next, so the caller can tell
            // whether the right end was just placed.
            int next = order[a];
            engine.enqueueTask(new MoveOp(a, next));
            int x = inverse[a];
            order[x] = next;
            order[a] = a;
            inverse[next] = x;
            inverse[a] = a;
            return next;

        }

        /**
         * Rotates the range [start, end] one position to the left
         */
        private void rotateLeft(int start, int end) {
            // Shifts order[start + 1..end] one slot left and puts the old first entry at end; [5,
            // 6, 7] over 0..2 becomes [6, 7, 5]. A range of one slot or none is left as is.
            if (start >= end)
                return;
            int t = order[start];
            for (; start < end; start++) {
                order[start] = order[start + 1];
            }
            order[end] = t;

        }

        /**
         * All work happens in a callback on the domain: read count, fill order with the identity,
         * sort the index array, and only if something moved schedule applyPermutation with
         * enqueueLater. Lists with fewer than two elements return before any array is allocated.
         */
        public void sortAll() {

            engine.enqueue(new AttachCallback() {

                @Override
                public void run() {
                    count = count();
                    if (count < 2)
                        return;
                    order = new int[count];
                    for (int a = 0; a < count; a++) {
                        order[a] = a;
                    }
                    quickSort(0, count);
                    if (!moved)
                        return;
                    engine.enqueueLater(new AttachCallback() {

                        @Override
                        public void run() {
                            applyPermutation();
                        }
                    });
                }
            });

        }

        /**
         * Every exchange of index entries goes through here so that moved is set.
         */
        private void swapOrder(int a, int b) {
            int t = order[a];
            order[a] = order[b];
            order[b] = t;
            moved = true;
        }

        /**
         * Sorts the half-open range [l, u) of order by splitting it into halves, sorting each
         * recursively and merging them in place; ranges of 2 and 3 are sorted directly, so with
         * count at least 2 every split yields halves of at least two. For an odd length such as 5,
         * flip alternates between halves of 3 + 2 and 2 + 3.
         */
        private void quickSort(int l, int u) {

            switch (u - l) {
                case 2:
                    sortTwo(l);
                    return;
                case 3:
                    sortThree(l);
                    return;
                default:
                    break;
            }
            int mid = (u - l) / 2;
            flip = !flip;
            if (flip && u - l - mid > mid)
                mid += 1;
            mid += l;
            quickSort(l, mid);
            quickSort(mid, u);
            // merge the two sorted halves in place
            int p = l;
            // p marks the head of the left run and mid the head of the right run. When the right
            // head is smaller it is swapped into slot l, and the displaced left elements are kept
            // in order by rotation; once the right run is used up, the remaining left elements are
            // rotated into place, and once p reaches mid the merge is complete.
            for (; l < u; l++) {
                boolean swapped = compareAt(p, mid) > 0;
                if (swapped) {
                    swapOrder(mid, l);
                    if (p == l)
                        p = mid;
                    if (++mid >= u) {
                        l++;
                        int last = u - 1;
                        for (; p > l; p--) {
                            rotateLeft(l, last);
                        }
                        return;
                    }
                } else if (p != l) {
                    swapOrder(p, l);
                    rotateLeft(p, mid - 1);
                } else if (++p >= mid) {
                    return;
                }
            }
        }

        private void sortTwo(int l) {
            if (compareAt(l, l + 1) > 0) {
                swapOrder(l, l + 1);
            }
        }

        /**
         * Compares the list elements that sit behind two sorted positions, reading the live list
         * through the order indirection.
         */
        private int compareAt(int p1, int p2) {
            return comparator.compare(elementAt(order[p1]), elementAt(order[p2]));
        }

        /**
         * After the first step positions l and l + 1 are in order; if the third is not below the
         * middle nothing more is needed, if it is below the first all three rotate right, and
         * otherwise the last two swap. Values [2, 3, 1]: no first swap, 1 < 3, and 1 < 2, so the
         * rotation gives [1, 2, 3].
         */
        private void sortThree(int l) {
            if (compareAt(l, l + 1) > 0) {
                swapOrder(l, l + 1);
            }
            if (compareAt(l + 2, l + 1) >= 0)
                return;
            if (compareAt(l + 2, l) < 0) {
                int t = order[l + 2];
                order[l + 2] = order[l + 1];
                order[l + 1] = order[l];
                order[l] = t;
                moved = true;
            } else {
                swapOrder(l + 1, l + 2);
            }
        }

    }

    /**
     * Generic search over the list
     */
    public class SearchCursor implements Computation<Integer> {
        /**
         * A null value is searched for with isNullAt; any other value uses matchesAt, which calls
         * value.equals on each element.
         */
        protected T value;
        /**
         * Read only by compute, which searches backward when it is true; search always goes
         * forward.
         */
        boolean searchLast = false;

        protected SearchCursor() {
        }

        /**
         * Wraps this cursor so that contains can run it through engine.execute and get a boolean
         * result.
         */
        Computation<Boolean> hasMatch() {
            return new Computation<Boolean>() {
                @Override
                public Boolean compute() {
                    return SearchCursor.this.compute() >= 0;
                }
            };
        }

        int searchForward() {
            int n = count();
            int i = 0;
            if (value == null) {
                for (; i < n; i++) {
                    if (isNullAt(i))
                        return i;
                }
            } else
                for (; i < n; i++) {
                    if (matchesAt(i))
                        return i;

                }
            return -1;
        }

        int searchBackward() {
            int n = count();
            int i = n - 1;
            if (value == null) {
                for (; i >= 0; i--) {
                    if (isNullAt(i))
                        return i;
                }
            } else
                for (; i >= 0; i--) {
                    if (matchesAt(i))
                        return i;

                }
            return -1;
        }

        @Override
        public Integer compute() {
            // prepare and cleanup bracket every search, and cleanup runs in the finally block even
            // when matching throws.
            try {
                prepare();
                return searchLast ? searchBackward() : searchForward();
            } finally {
                cleanup();
            }
        }

        protected boolean isNullAt(int index) {
            return elementAt(index) == null;
        }

        /**
         * Ignores searchLast and always scans forward.
         */
        public final int search(T value) {
            this.value = value;
            try {
                prepare();
                return searchForward();
            } finally {
                cleanup();
            }
        }

        protected boolean matchesAt(int index) {
            return value.equals(elementAt(index));
        }

        protected void prepare() {
        }

        protected void cleanup() {
        }
    }

    @Override
    public final int indexOf(Object value) {
        // A fresh cursor per call, run on the domain, yields the first matching index or -1.
        SearchCursor s = newSearch();
        s.value = (T) value;
        s.searchLast = false;
        return engine.execute(s);
    }

    @Override
    public final int lastIndexOf(Object value) {
        SearchCursor s = newSearch();
        s.value = (T) value;
        s.searchLast = true;
        return engine.execute(s);
    }

    @Override
    public final ListIterator<T> listIterator(int index) {
        return new ListCursor(index);
    }

    /**
     * The given array is reused when it has room for all n elements; otherwise a new array of its
     * component type and length n is created, and both paths are filled inside one computation.
     */
    public <TA> TA[] toArray(final TA[] dst) {
        return engine.execute(new Computation<TA[]>() {
            @Override
            public TA[] compute() {
                int n = count();
                Object[] arr = dst != null && dst.length >= n ? dst
                        : (Object[]) Array.newInstance(dst.getClass().getComponentType(), n);

                for (int a = 0; a < n; a++) {
                    arr[a] = elementAt(a);
                }
                return (TA[]) arr;
            }

        });
    }

}
