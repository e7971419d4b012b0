/*
 * Holds its elements through weak references, so get, remove and set can return null for elements
 * the garbage collector has cleared. Sizes and indexes count cleared slots until purgeCleared
 * drops them, or until the iterator from iterable removes the ones it passes. That iterator yields
 * only live elements.
 */
package app.data;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakRefList<T> extends AbstractList<T> {

    private ArrayList<WeakReference<T>> refs = new ArrayList<>();
    /**
     * The iterator inherited from AbstractList goes through get and would return null for cleared
     * slots. This iterable skips and removes them instead.
     */
    public final Iterable<T> iterable = new WeakRefIterable();

    @Override
    public void add(int i, T o) {
        refs.add(i, new WeakReference<>(o));
    }

    @Override
    public void clear() {
        refs.clear();
    }

    @Override
    public T get(int i) {
        return refs.get(i).get();
    }

    @Override
    public T remove(int i) {
        return refs.remove(i).get();
    }

    @Override
    public T set(int i, T o) {
        T old = refs.get(i).get();
        // When the same object is already stored, nothing is replaced and o is returned. A cleared
        // slot yields null as the old value.
        if (old == o) {
            return o;
        }
        refs.set(i, new WeakReference<>(o));
        return old;
    }

    @Override
    public int size() {
        return refs.size();
    }

    public void purgeCleared() {
        int i = 0;
        // Removes null reference slots and references whose target was collected.
        while (i < refs.size()) {
            WeakReference<?> ref = refs.get(i);
            if (ref == null || ref.get() == null) {
                refs.remove(i);
            } else {
                i++;
            }
        }
    }

    private class WeakRefIterator implements Iterator<T> {

        private boolean advanced;
        private T next;
        private int index = -1;
        private int last = -1;

        /**
         * Looks ahead at most once per element, since advanced keeps repeated hasNext calls from
         * moving index. A cleared slot at index is removed, so index stays put while the list
         * shrinks under it.
         */
        private void advance() {
            if (advanced) return;
            advanced = true;
            next = null;
            index++;
            while (index < refs.size()) {
                next = refs.get(index).get();
                if (next != null) break;
                refs.remove(index);
            }
        }

        @Override
        public boolean hasNext() {
            advance();
            return next != null;
        }

        @Override
        public T next() {
            advance();
            if (next == null) throw new NoSuchElementException();
            T result = next;
            next = null;
            advanced = false;
            last = index;
            return result;
        }

        @Override
        public void remove() {
            // Removes the element that next returned last, once; the following one is looked up anew.
            if (last < 0) throw new IllegalStateException();
            refs.remove(last);
            // Backs index up by one, so the increment in advance lands on the element that slid
            // into the removed slot.
            index = last - 1;
            last = -1;
            next = null;
            advanced = false;
        }
    }

    private class WeakRefIterable implements Iterable<T> {
        @Override
        public Iterator<T> iterator() {
            return new WeakRefIterator();
        }
    }
}
