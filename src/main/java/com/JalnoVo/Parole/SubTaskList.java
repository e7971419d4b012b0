/*
 * Mirrors the visible, non-null children of an owner Knoten as list rows. setOwner triggers a
 * reload queued through enqueue. moveRange swaps two rows here and moves the matching entry in the
 * owner's own children list.
 */
package com.JalnoVo.Parole;

import app.hydrate.SegmentList;
import app.hydrate.WrappedList;
import util.func.AttachCallback;

public class SubTaskList extends SegmentList<Knoten> {
    private Knoten owner;

    /**
     * The list is cleared and refilled inside the queued callback, so its contents change only
     * when the callback runs. With no owner it stays empty.
     */
    public void reload() {
        super.enqueue(new AttachCallback() {
            @Override
            public void run() {
                clear();
                if (owner == null) return;
                WrappedList<Knoten> children = owner.getChildren();
                for (Knoten child : children) {
                    if (child == null) continue;
                    if (!child.isVisible()) continue;
                    add(child);
                }
            }
        });
    }

    public void setOwner(Knoten owner) {
        // Setting the same owner again does not reload.
        if (this.owner == owner) return;
        this.owner = owner;
        reload();
    }

    @Override
    public void moveRange(int from, int to, boolean direct) {
        if (owner == null) return;
        try {
            WrappedList<Knoten> children = owner.getChildren();
            // Both children indexes are read before swap changes what get(from) and get(to)
            // return.
            int tgt = children.indexOf(get(to));
            int src = children.indexOf(get(from));
            super.swap(from, to);
            // The owner's children are reordered only when both rows are found there; otherwise
            // only the displayed rows swap.
            if ((tgt >= 0) && (src >= 0)) children.moveRaw(src, tgt);
        } catch (Exception e) { // failed moves are ignored
        }
    }

    @Override
    public boolean canMove(int from, int to, boolean direct) {
        // Moving is allowed whenever an owner is set, whatever the indexes.
        return (owner != null);
    }
}
