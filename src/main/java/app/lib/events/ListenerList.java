package app.lib.events;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners that may be iterated through items while others are added or removed.
 */
public class ListenerList<T> {

    public final CopyOnWriteArrayList<T> items = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        items.addIfAbsent(listener);
    }

    public void remove(T listener) {
        items.remove(listener);
    }

    public boolean contains(T listener) {
        return items.contains(listener);
    }
}
