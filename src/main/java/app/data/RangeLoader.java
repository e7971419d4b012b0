package app.data;

import java.util.List;

import util.func.AttachCallback;

/**
 * Loads a requested window of a PlaceholderList: every index of the window that has no attached
 * slot yet is attached.
 */
class RangeLoader implements AttachCallback {

    private final PlaceholderList<?> list;
    private final List<?> updates;
    private final int first;
    private final int end;
    private final boolean[] got;

    RangeLoader(PlaceholderList<?> list, List<?> updates, int first, int end, boolean[] got) {
        this.list = list;
        this.updates = updates;
        this.first = first;
        this.end = end;
        this.got = got;
    }

    @Override
    public void run() {
        for (int i = first; i < end; i++) {
            if (!got[i - first])
                list.attachSlot(i);
        }
    }
}
