/*
 * Builds a task list for one folder Knoten, held by reference, through a chain of Steps.
 * stateStart clears the selection, and if the folder no longer resolves it goes to stateIdle.
 * stateLoad walks the folder's operation list. It puts tag containers with missing frames, and
 * conversations that have a parent and are not the folder itself, into the selection, and adds
 * other children that pass the filter as rows. stateFinish, stateExpand and stateDone then merge
 * conversations from vault slot 22, the other thread group and the vault's operations into their
 * root conversations. ReorderList lets rows move only when no comparator is set.
 */
package com.JalnoVo.Parole;

import java.util.Comparator;

import app.data.OperationList;
import app.hydrate.ObjectDomain;
import app.hydrate.ObjectDomain.Ref;
import app.hydrate.SegmentList;
import app.hydrate.WrappedList;
import core.app.threads.Step;

public class TaskNavigator extends TaskListBase {
    private Ref<Knoten> folder;
    private WrappedList<Knoten> selected;
    private boolean hasChanged;
    private boolean unsorted;
    private MailFilter filter;

    /**
     * folder must not be null, because getVault is called on it before any check.
     */
    public TaskNavigator(Knoten folder) {
        super(folder.getVault(), new ReorderList());
        selected = new WrappedList<>();
        unsorted = false;
        ((ReorderList) handler).owner = this;
        this.folder = ObjectDomain.refOf(folder);
        // The wrapping comparator is used, as in setFolder, when the folder has an order of its
        // own; a folder in manual order keeps none, so its rows can be moved.
        comparator = createComparator(folder);
        if (folder != null && folder.getComparator() == null) comparator = null;
        unsorted = (comparator != null);
    }

    /**
     * Non-mail nodes come first in DEFAULT_ORDER, and mail items (conversations and tag
     * containers) come after them in the folder's own order, or FALLBACK_ORDER when the folder has
     * none. For example, compare(task, conversation) returns -1, so the task sorts first.
     */
    private Comparator<Knoten> createComparator(Knoten initial) {
        if (initial == null) return null;
        Comparator<Knoten> initialOrder = initial.getComparator();
        Comparator<Knoten> order = Knoten.DEFAULT_ORDER;
        Comparator<Knoten> preferred = (initialOrder == null) ? Knoten.FALLBACK_ORDER : initialOrder;

        return new Comparator<Knoten>() {
            private boolean isMailItem(Knoten node) {
                return (node instanceof MailConversation) || (node instanceof TagContainer);
            }

            @Override
            public int compare(Knoten Knoten1, Knoten Knoten2) {
                // A null node sorts before any other node.
                if (Knoten1 == null) return (Knoten2 == null) ? 0 : -1;

                if (isMailItem(Knoten1)) {
                    if (Knoten2 == null) return 1;
                    if (isMailItem(Knoten2)) return preferred.compare(Knoten1, Knoten2);
                    return 1;
                }
                if (isMailItem(Knoten2)) return -1;
                return order.compare(Knoten1, Knoten2);
            }
        };
    }

    @Override
    public void reset() {
        super.reset();
        // With the folder cleared, the next stateStart finds nothing and goes straight to
        // stateIdle.
        folder = null;
    }

    @Override
    protected Step firstStep() {
        return stateStart;
    }

    private final Step stateStart = new Step() {
        @Override
        public Step next() {
            hasChanged = false;
            selected.clear();
            Knoten cursor = ObjectDomain.resolve(folder);
            if (cursor == null) return stateIdle;
            return stateLoad;
        }
    };

    private final Step stateLoad = new Step() {
        @Override
        public Step next() {
            // The folder is resolved again because it may have gone since stateStart. The loop
            // runs over a copy, so changes to the operation list during the loop do not affect it.
            Knoten Knoten = ObjectDomain.resolve(folder);

            if (Knoten == null) return stateFinish;
            WrappedList<Knoten> children = new WrappedList<>();
            children.addAll(Knoten.getOperationList());

            for (Knoten child : children) {
                // The selection checks run before the filter, so a selected child skips both the
                // filter and addNode.
                if ((child instanceof TagContainer) && addMatchingItem((TagContainer) child)) continue;
                if ((child instanceof MailConversation) && addMatchingTask((MailConversation) child)) continue;
                if ((filter != null) && !filter.accepts(child, true)) continue;
                addNode(child);
            }
            return stateFinish;
        }
    };

    /**
     * Returns false for null, for a conversation without a parent, or for the folder itself; true
     * means the conversation went into the selection instead of the rows.
     */
    private boolean addMatchingTask(MailConversation conv) {
        if (conv == null) return false;
        if (conv.findParent() == null) return false;
        if (ObjectDomain.refersTo(conv, folder)) return false;
        selected.add(conv);
        return true;
    }

    private boolean addMatchingItem(TagContainer container) {
        if (container == null) return false;
        if (!container.hasMissingFrames()) return false;
        selected.add(container);
        return true;
    }

    /**
     * Looks up the vault's slot by number and passes each of its children to moveUnderParent.
     */
    private void loadChildrenAt(int fixedFolder) {
        if (ObjectDomain.isEmptyRef(folder)) return;
        SyncVault owner = ParoleMessage.entityFromMessage(folder.getDomain());
        if (owner == null) return;
        Knoten parent = owner.getSlot(fixedFolder);
        if (parent == null) return;
        WrappedList<Knoten> children = parent.getChildren();
        if (children == null) return;
        for (Knoten child : children) moveUnderParent(child);
    }

    /**
     * Uses the list returned by owner.operations.bump() and stops when it is null or empty.
     */
    private void loadChildren() {
        if (folder == null) return;
        SyncVault owner = ParoleMessage.entityFromMessage(folder.getDomain());
        if (owner == null) return;
        WrappedList<Knoten> children = owner.operations.bump();
        if (children == null) return;
        if (children.size() < 1) return;

        for (Knoten child : children) moveUnderParent(child);
    }

    private final Step stateFinish = new Step() {
        @Override
        public Step next() {
            loadChildrenAt(22);
            return stateExpand;
        }
    };

    private final Step stateExpand = new Step() {
        @Override
        public Step next() {
            // Returns null instead of stateDone when the folder or vault is gone, so loadChildren
            // is not reached.
            if (folder == null) return null;

            SyncVault owner = ParoleMessage.entityFromMessage(folder.getDomain());
            if (owner == null) return null;

            MailConversation.ThreadGroup group = owner.getOtherThreadGroup();
            if ((group != null) && !group.isGroupEmpty()) {
                for (Object thread : group.getThreads()) moveUnderParent((Knoten) thread);
            }
            return stateDone;
        }
    };
    private final Step stateDone = new Step() {
        @Override
        public Step next() {
            loadChildren();
            return stateIdle;
        }
    };

    /**
     * Only conversations under the current folder are merged, and only when their root
     * conversation exists, differs from them and is active.
     */
    private void moveUnderParent(Knoten Knoten) {
        MailConversation conv = Knoten instanceof MailConversation ? (MailConversation) Knoten : null;
        if (conv == null) return;
        if (!Knoten.isUnder(ObjectDomain.resolve(folder))) return;

        final MailConversation parent = conv.getRootConversation();
        if ((parent == null) || (parent == conv)) return;
        if (!MailConversation.isActiveConversation(parent)) return;
        parent.mergeFrom(conv, true);
    }

    public MailFilter getFilter() {
        return this.filter;
    }

    public void setFilter(MailFilter filter) {
        this.filter = filter;
        // The view refreshes even when the same filter is set again.
        refreshView();
    }

    public Knoten getFolder() {
        return ObjectDomain.resolve(folder);
    }

    public void setFolder(Knoten folder) {
        // null is ignored, and the same folder is a no-op. A new folder resets the comparator,
        // unsorted and the filter before refreshing.
        if (folder == null) return;
        if (!ObjectDomain.refersTo(folder, this.folder)) {
            this.folder = ObjectDomain.refOf(folder);
            this.comparator = createComparator(folder);
            this.unsorted = (this.comparator != null);
            this.filter = null;
            refreshView();
        }
    }

    public WrappedList<Knoten> getSelected() {
        // Returns null rather than an empty list, and otherwise a new list, so callers cannot
        // change selected.
        if (selected.size() < 1) return null;
        WrappedList<Knoten> result = new WrappedList<Knoten>();
        result.appendAll(selected);
        return result;
    }

    public boolean isSorted() {
        return !unsorted;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
    }

    private static class ReorderList extends SegmentList<Knoten> {
        public TaskNavigator owner;

        @Override
        public boolean canRemove(int index) {
            // Row 0 is never removable or movable. Other rows are only when isSorted holds, which
            // means no comparator is set.
            if (index < 1) return false;
            return owner.isSorted();
        }

        @Override
        public boolean canMove(int fromIndex, int toIndex, boolean dragged) {
            if (!canRemove(toIndex)) return false;
            return canRemove(fromIndex);
        }

        @Override
        public void moveRange(int fromIndex, int toIndex, boolean dragged) {
            if (fromIndex == toIndex) return;
            if (!canRemove(toIndex)) return;
            if (!canRemove(fromIndex)) return;
            Knoten folder = ObjectDomain.resolve(owner.folder);
            if (folder == null) return;
            OperationList childList = folder.getOperationList();
            if (childList == null) return;
            // Row indexes are used directly as positions in the folder's operation list. The
            // target is clamped to the last position; for example, with 5 entries, a move from 2
            // to 9 places the child at 4.
            if ((fromIndex < 0) || (fromIndex >= childList.size())) return;
            int target = Math.min(childList.size() - 1, Math.max(0, toIndex));
            if (fromIndex == target) return;

            Knoten child = (Knoten) childList.get(fromIndex);
            child.placeUnder(folder, target);
        }
    }
}
