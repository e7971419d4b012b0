/*
 * Builds the rows of a list view for a start node. The rows are the ancestors from the end node
 * down to start, then start's children (sorted when start has a comparator), and optionally the
 * vault's current node last. A rebuild runs as a chain of Steps (clear, collect, sort, link), each
 * returning the next, and the last hands the items to a ListUpdater. leadingCount records how many
 * ancestor rows come first; MoveHandler uses it to keep those rows fixed and to turn row positions
 * into child indexes. Setters call markChanged only on a real change, and in move mode that change
 * waits until the move ends.
 */
package com.JalnoVo.Parole;

import app.data.OperationList;
import core.app.data.ListUpdater;
import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import core.app.threads.Step;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortedItemList extends BaseListView {
    private boolean sorted, dirty;
    private ArrayList<Knoten> items;
    private ListUpdater<Knoten> sorterFactory = new ListUpdater<>();
    private ObjectDomain.Ref<Knoten> startRef;
    private ObjectDomain.Ref<Knoten> endRef;
    private boolean preload = false;
    /**
     * Number of ancestor rows at the top of items; rows from this index on are children or the
     * preloaded node.
     */
    private int leadingCount;
    /**
     * moveMode holds back rebuilds while dragging, and changedInMove remembers that one was
     * requested meanwhile.
     */
    private boolean moveMode, changedInMove;

    final Step clearStep = new Step() {
        @Override
        public Step next() {
            // Without a start node the chain stops here and the old items stay; reset leads to
            // this case.
            if (startRef == null)
                return null;

            items.clear();

            sorted = false;
            // linkStep counts up from zero, so the count must be cleared before each rebuild.
            leadingCount = 0;
            dirty = false;
            return collectStep;
        }
    };

    private final Step collectStep = new Step() {
        @Override
        public Step next() {
            Knoten start = ObjectDomain.resolve(startRef);
            if (start != null)
                items.addAll(start.getChildren());

            return sortStep;
        }
    };

    private final Step sortStep = new Step() {
        @Override
        public Step next() {
            Knoten start = ObjectDomain.resolve(startRef);
            Comparator<Knoten> sorter = start == null ? null : start.getComparator();
            // Without a comparator, children keep the order getChildren returned.
            if (sorter != null) {
                sorted = true;
                Collections.sort(items, sorter);
            }

            return linkStep;
        }
    };

    private final Step linkStep = new Step() {
        @Override
        public Step next() {
            // Walks up from start through parent links, inserting each node at index 0, and stops
            // after adding the end node (or at the top if end is never met); for example, root→A→B
            // with start B and end A gives [A, B, children…] and leadingCount 2.
            for (Knoten node = ObjectDomain.resolve(startRef); node != null; node = node.getParent()) {
                items.add(0, node);
                leadingCount++;
                if (ObjectDomain.refersTo(node, endRef))
                    break;
            }

            // The preloaded node goes after the children, so it lies past the child indexes that
            // moveRange uses.
            if (preload)
                addLastItem();

            return createStep();
        }
    };

    public SortedItemList(Knoten start, Knoten end) {
        // The handler is created before this object can be passed in, so its back reference is set
        // right after the super call.
        super(start.getVault(), new MoveHandler());
        ((MoveHandler) handler).list = this;
        items = new ArrayList<>();
        startRef = ObjectDomain.refOf(start);
        endRef = ObjectDomain.refOf(end);
    }

    public Knoten getStart() {
        return ObjectDomain.resolve(startRef);
    }

    public Knoten getEnd() {
        return ObjectDomain.resolve(endRef);
    }

    private void addLastItem() {
        // Without a vault for the start reference, no extra row is added.
        SyncVault vault = ParoleMessage.entityFromHolder(startRef);
        if (vault == null)
            return;

        Knoten node = vault.getCurrent();
        if (node != null && !items.contains(node))
            items.add(node);
    }

    private Step createStep() {
        return sorterFactory.update(handler, items, null);
    }

    @Override
    public void reset() {
        // With startRef null, the next clearStep ends the rebuild at once.
        super.reset();

        startRef = null;
        endRef = null;
    }

    public void setEnd(Knoten end) {
        // Re-setting the same end node triggers no rebuild.
        if (ObjectDomain.refersTo(end, endRef))
            return;
        endRef = ObjectDomain.refOf(end);
        markChanged();
    }

    @Override
    protected void resetItems() {
        super.resetItems();

        items.clear();
    }

    public void setPreload(boolean flag) {
        if (preload == flag)
            return;
        preload = flag;
        markChanged();
    }

    /** While rows are dragged the list is not reloaded; a change waits for the end of the move. */
    public void setMoveMode(boolean on) {
        moveMode = on;
        // Leaving move mode replays a change held back during the move, once.
        if (!on && changedInMove) {
            changedInMove = false;
            markChanged();
        }
    }

    @Override
    protected void markChanged() {
        if (moveMode) {
            changedInMove = true;
            return;
        }
        super.markChanged();
    }

    public void setStart(Knoten value) {
        if (ObjectDomain.refersTo(value, startRef))
            return;
        startRef = ObjectDomain.refOf(value);
        markChanged();
    }

    @Override
    protected Step firstStep() {
        return clearStep;
    }

    private static class MoveHandler extends SegmentList<Knoten> {
        public SortedItemList list;

        @Override
        public boolean canMove(int fromPosition, int toPosition, boolean popup) {
            // Both rows must be movable, so neither may be an ancestor row.
            if (!canRemove(toPosition))
                return false;

            return canRemove(fromPosition);
        }

        @Override
        public boolean canRemove(int position) {
            // Rows below leadingCount are ancestors and cannot be removed; with no start node, no
            // row can be.
            return list.startRef != null && position >= list.leadingCount;
        }

        @Override
        public void moveRange(int fromPosition, int itemCount, boolean popup) {
            // Here the itemCount argument is used as the target row, checked like the source row.
            if (!canRemove(itemCount) || !canRemove(fromPosition))
                return;

            // Subtracting the ancestor rows turns rows into child indexes; for example, with
            // leadingCount 2, rows 5→3 become children 3→1.
            int from = fromPosition - list.leadingCount;
            int to = itemCount - list.leadingCount;
            Knoten start = ObjectDomain.resolve(list.startRef);
            OperationList<Knoten> children = start == null ? null : start.getOperationList();
            if (children == null)
                return;
            // The first manual move sorts the stored children by the comparator the view used and
            // switches to Index mode, so indexes match the rows shown and the manual order sticks.
            if (start.getMode() != NodeMode.Index) {
                children.sort(start.getComparator());
                start.setMode(NodeMode.Index);
            }

            Knoten reference;
            // A source past the children is the preloaded current node, which is moved under start
            // unless that would make a cycle.
            if (from >= children.size()) {
                SyncVault vault = ParoleMessage.entityFromStream(start);
                if (vault == null)
                    return;
                reference = vault.getCurrent();
                if (reference == null)
                    return;
                if (start.wouldCycle(reference))
                    return;

                // Target clamped to 0..size, so the node can also be appended.
                to = Math.min(children.size(), Math.max(0, to));
            }
            else {
                // Target clamped to an existing child; for example, with 4 children, a target of 9
                // becomes 3, and moving onto itself does nothing.
                to = Math.min(children.size() - 1, Math.max(0, to));
                if (from == to || from < 0)
                    return;

                reference = children.get(from);
            }

            if (reference != null)
                reference.moveTo(start, to);
        }
    }
}
