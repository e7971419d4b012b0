/*
 * Computes the visible position for a base index: -1 when the index is at or past count(), else
 * the position of an attached slot holding it, else the current attached size, after scheduling
 * attachSlot to append it there later.
 */
package app.data;

import util.func.AttachCallback;
import util.func.Computation;

class PositionFinder implements Computation<Integer> {

    final PlaceholderList owner;
    final int index;

    PositionFinder(PlaceholderList owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    public Integer compute() {
        int count = owner.count();
        if (index >= count) return -1;
        int endPos = owner.attached.size();
        for (int i = 0; i< endPos; i++) {
            int slotIndex = owner.indexAt(i);
            if (slotIndex == index) return i;
        }
        owner.engine.enqueueLater(new AttachCallback() {
            public void run() {
                owner.attachSlot(index);
            }
        });
        return endPos;
    }

}
