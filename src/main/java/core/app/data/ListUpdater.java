package core.app.data;

import java.util.ArrayList;
import java.util.List;

import core.app.threads.Step;

/**
 * Makes the step that brings a list to new contents, changing only the places that differ, and
 * then goes on with a following step.
 */
public class ListUpdater<T> {

    /** A step that updates target to hold items (in their order), then continues with next. */
    public Step update(final List<T> target, final List<T> items, final Step next) {
        final List<T> wanted = new ArrayList<T>(items);
        return new Step() {
            @Override
            public Step next() {
                apply(target, wanted);
                return next;
            }
        };
    }

    /** Changes target into wanted: items not wanted are removed, then each place is set in order. */
    static <T> void apply(List<T> target, List<T> wanted) {
        for (int i = target.size() - 1; i >= 0; i--) {
            if (!wanted.contains(target.get(i))) target.remove(i);
        }
        for (int i = 0; i < wanted.size(); i++) {
            T item = wanted.get(i);
            if (i < target.size() && target.get(i) == item) continue;
            int at = indexOf(target, item, i + 1);
            if (at >= 0) target.remove(at);
            target.add(i, item);
        }
        while (target.size() > wanted.size()) target.remove(target.size() - 1);
    }

    private static <T> int indexOf(List<T> list, T item, int from) {
        for (int i = from; i < list.size(); i++) {
            if (list.get(i) == item) return i;
        }
        return -1;
    }
}
