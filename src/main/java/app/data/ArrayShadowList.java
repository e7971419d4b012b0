/*
 * Backs the abstract element operations of OperationList with an ArrayList, each hook mapping to
 * one or two calls on items. Index access is constant time through the ArrayList, which fits the
 * RandomAccess marker.
 */
package app.data;

import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

public class ArrayShadowList<T> extends OperationList<T> implements RandomAccess {

    List<T> items = new ArrayList<T>();

    @Override
    protected T elementAt(int location) {
        return items.get(location);
    }

    @Override
    protected void insertAt(int location, T element) {
        items.add(location, element);
    }

    @Override
    protected void deleteAt(int location) {
        items.remove(location);
    }

    @Override
    protected void clearAll() {
        items.clear();
    }

    @Override
    protected int count() {
        return items.size();
    }

    @Override
    protected T removeAt(int location) {
        return items.remove(location);
    }

    @Override
    protected void swapElements(int location, int location2) {
        // Moves rather than exchanges. The element at location is taken out and reinserted at
        // location2, so the elements between shift by one. location2 counts positions after the
        // removal.
        T a = items.remove(location);
        items.add(location2, a);
    }

    @Override
    protected void moveElement(int my, int index) {
        // Exchanges the elements at the two positions in place. No other position changes.
        T a = items.get(my);
        items.set(my, items.get(index));
        items.set(index, a);
    }

    @Override
    protected T replaceAt(int location, T element) {
        return items.set(location, element);
    }
}
