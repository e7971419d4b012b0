package com.JalnoVo.Parole;

import app.hydrate.Primitives;
import app.hydrate.Token;
import app.hydrate.TypedList;
import java.util.ArrayList;
import java.util.Iterator;
import util.core.ArrayUtil;
import util.core.StringUtils;

/**
 * Abstract base class for editable lists of tag entries that belong to a store.
 */
public abstract class TagList
      implements Iterable<TagList.TagEntry> {
    /**
     * Represents an element (tag+value) within a list
     */
    public abstract class TagEntry {
        protected String cachedName;
        protected boolean named;

        /**
         * A name is set (and is defined, even if as an empty string)
         *
         * @param name editable name/value property
         */
        public void setName(String name) {
            // Storing a null name still counts as an edit, so getName returns null rather than
            // falling back to the default value.
            cachedName = name;
            named = true;
            // Only the selected entry notifies the store; edits to other entries wait silently for
            // commit.
            if (selected == this) {
                store.onSelectedEdited();
            }
        }

        /**
         * The edit is dropped even if save throws, so a failing save never leaves a stale edit
         * behind for the next commit.
         */
        final boolean consume() {
            try {
                return save();
            } finally {
                named = false;
                cachedName = null;
            }
        }


        /**
         * @return edited value if one was set, otherwise the default value (may be null)
         */
        public final String getName() {
            // The named flag decides the source, not whether cachedName is null, so an explicit
            // null edit hides a non-null default.
            return named ? cachedName : getDefaultName();
        }


        public Knoten getStore() {
            return store;
        }

        /**
         * @return storage key value
         */
        public final String getKey() {
            CardField tag = getTag();
            return (tag == null) ? null : tag.key;
        }


        /**
         * @return true if nonnull underlying value (edited or default)
         */
        public final boolean hasValue() {
            // Follows the same rule as getName: once edited, only the edited value counts.
            return named ? cachedName != null : hasDefaultName();
        }

        /**
         * extension point
         */
        protected boolean hasDefaultName() {
            return false;
        }

        /**
         * @return true if the tag of this item is of kind 3
         */
        public boolean isGroup() {
            CardField value = getTagOrNull();
            return value != null && (value.getKind() == 3);
        }

        public boolean isSelected() {
            return selected == this;
        }

        public boolean isEdited() {
            return named;
        }

        /**
         * @return new tag editing object from current state
         */
        public FieldEdit toTag() {
            // The resolved tag is paired with the default value, so pending unsaved edits are not
            // carried into the result.
            CardField tag = store.getFieldRegistry().resolve(getTag(), (byte) 0);
            return new FieldEdit(tag, getDefaultName());
        }

        /**
         * returns name entry without throwing nuisance exceptions
         */
        public String getNameOrNull() {
            try {
                return getName();
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * returns tag entry without throwing nuisance exceptions
         */
        public CardField getTagOrNull() {
            try {
                return getTag();
            } catch (Exception ex) {
                return null;
            }
        }


        /**
         * Serialize content into binary stream.
         *
         * @param buf buffer receiving tag data
         * @param p offset of target buffer
         * @return offset of first unwritten byte in buffer
         */
        public int encode(byte[] buf, int p) {
            CardField tag = getTag();
            if (tag != null) {
                // A null tag writes no tag bytes, only the value bytes follow.
                p = tag.encode(buf, p);
            }
            // Writes the pristine value; an edit becomes visible here only after commit has saved
            // it.
            byte[] data = Primitives.toBytes(getDefaultName());
            p = ArrayUtil.write(data, buf, p);

            return p;
        }


        /**
         * extension point, null by default
         */
        public AttributedItem getFilter() {
            return null;
        }

        /**
         * extension point, (byte) 0 by default
         */
        public byte getKind() {
            return (byte) 0;
        }


        public abstract CardField getTag();

        /**
         * check/take the value of the last edit of name.
         * The name may be an empty string to indicate clearing the existing value
         * from the field. This potentially triggers deleting an empty entry from the list.
         *
         * @return true if something is changed
         */
        protected abstract boolean save();

        /**
         * @return copy of the pristine value (may be null), not the edited value
         */
        protected abstract String getDefaultName();


        /**
         * @return true if the entry is empty and is to be removed from the list on commit
         */
        boolean isBlank() {
            return false;
        }


        /**
         * @return false if the tag is unreadable or carries any of the blocking flags
         */
        boolean isAvailable() {
            CardField tag = getTagOrNull();
            // An unreadable tag counts as unavailable, just like one carrying a blocking flag.
            return (tag != null) &&
                   !tag.hasFlags(0x7C80);
        }
    }

    /**
     * storage the data belongs to, never null
     */
    public final Knoten store;
    /**
     * True means items reflect a loaded state; false forces ensureLoaded to reload on the next
     * access.
     */
    protected boolean dirty;
    protected ArrayList<TagEntry> items = new ArrayList<TagEntry>();
    protected TagEntry selected;
    /**
     * wrapped into an update
     */
    private boolean pending = false;
    /**
     * structure changed since the last commit
     */
    private boolean changed = false;


    TagList(Knoten store) {
        if (store == null) {
            throw new NullPointerException();
        }
        this.store = store;
    }

    /**
     * check if any entry has the field, return position, -2 if a tag
     * is unreadable or -1 if not found
     */
    private int indexOfKind(byte f) {
        // Stops at the first unreadable tag with -2, even if a later entry holds the wanted kind.
        ensureLoaded();

        int i = 0;
        for (TagEntry e : items) {
            CardField tag = e.getTagOrNull();
            if (tag == null) {
                return -2;
            }

            if (tag.getKind() == f) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * invalidate this tagging context in order to
     * force a reload the next time data is accessed.
     */
    public void invalidate() {
        // Clearing dirty drops uncommitted edits, since commit returns early while the list is not
        // loaded.
        dirty = false;
    }

    /**
     * Empties the value of every entry and commits, so that empty entries leave the list.
     */
    public void clearAll() {
        for (TagEntry e : this) {
            e.setName("");
        }
        commit();
    }

    /**
     * extension point
     */
    protected abstract void ensureLoaded();

    /**
     * Grouped updating of properties; the store is marked only once.
     */
    public void beginUpdate() {
        // Repeated calls before a commit mark the store only once.
        if (pending) {
            return;
        }
        store.touch();
        pending = true;
    }

    /**
     * Selects the first available entry if nothing is selected yet.
     */
    protected void chooseDefault() {
        if (selected != null) {
            return;
        }

        // The scan skips unavailable entries, so selected stays null when none is available.
        for (TagEntry e : items) {
            if (e.isAvailable()) {
                selected = e;
                return;
            }
        }
    }

    /**
     * @return first valid address held by an entry of kind 3, or null
     */
    public Address getIdentifier() {
        for (TagEntry e : this) {
            if (!e.isGroup()) {
                continue;
            }

            // check value
            String v = e.getNameOrNull();
            // A null value from getNameOrNull still reaches the Address constructor; only isValid
            // decides whether it is returned.
            Address a = new Address(v);
            if (a.isValid()) {
                return a;
            }
            // ignore invalid values
        }
        return null;
    }


    public TagEntry get(int pos) {
        ensureLoaded();
        return items.get(pos);
    }

    public TagEntry getSelected() {
        ensureLoaded();
        return selected;
    }

    public Iterator<TagEntry> iterator() {
        ensureLoaded();
        return items.iterator();
    }

    /**
     * returns index of implicit record field or negative value if not present
     */
    public int indexOfRecord() {
        // Both -1 (not found) and -2 (an unreadable tag stopped the scan) count as not present.
        return indexOfKind((byte) (4));
    }


    // convenience extensions

    /**
     * returns first name that is not an empty string
     *
     * @return found value, if any
     */
    public String getFirstName() {
        ensureLoaded();

        for (TagEntry e : items) {
            String name = e.getNameOrNull();
            if (!StringUtils.isEmpty(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * beginUpdate comes first so the store is marked before the structure counts as changed.
     */
    protected void markChanged() {
        beginUpdate();
        changed = true;
    }

    /**
     * &quot;zip&quot; up entries, delete ones which are empty
     *
     * @return true if something changed
     */
    public boolean commit() {
        return commit(true);
    }

    /**
     * @param zip false for a commit while the entries are still shown (the store written): no entry
     *            leaves the list, and an entry blank before its save keeps its edit for the next commit
     * @return true if something changed
     */
    public boolean commit(boolean zip) {
        if (!dirty) {
            // list not loaded
            return false;
        }

        // check changed set for name change
        for (int i = 0; i < items.size() && !pending; i++) {
            TagEntry e = items.get(i);
            pending |= (e != null) && e.named;
        }
        if (!pending) {
            // no changes to commit
            return false;
        }
        // A structural change alone, such as replaced tags, makes the commit report an update even
        // when no entry saves.
        boolean updated = changed;
        // Cleared before saving, so a save that throws does not leave the list pending.
        pending = changed = false;

        // clear entries staged for removal
        ArrayList<TagEntry> exclusions = new ArrayList<TagEntry>();

        // Iterates a copy so that saves which alter the list do not break the loop.
        for (TagEntry e : new ArrayList<TagEntry>(items)) {
            if ((e == null) || (!zip && e.isBlank())) {
                continue;
            }

            if (e.consume()) {
                updated = true;
                // Only entries whose save changed something are removed when blank; untouched
                // blank entries stay.
                if (zip && e.isBlank()) {
                    exclusions.add(e);
                }
            }
        }

        // Removal is deferred until every entry has been consumed.
        for (TagEntry e : exclusions) {
            items.remove(e);
        }

        if (!updated) {
            return false;
        }

        // update cached state
        Token source = getSource();
        SyncVault multiplexer = store.getVault();
        if (multiplexer == null) {
            // no known destination
            return updated;
        }

        // A token other than the current source means the destination moved, so the provider is
        // told about the new one.
        Token chg = multiplexer.refresh(source);
        if ((chg != null) && (chg != source)) {
            accepts(chg);
        }

        return updated;
    }


    // convenience

    /**
     * Flushes previous updates and invalidates
     * internal state. This causes possible external changes  to
     * be reloaded the next time that entries are accessed.
     */
    public void flush() {
        commit();
        // Cleared after commit, because commit skips its work when dirty is false.
        dirty = false;
    }

    /**
     * @return flat list of FieldEdit fields represented by this list
     */
    public TypedList<FieldEdit> getTagList() {
        TypedList<FieldEdit> result = new TypedList<FieldEdit>();

        for (TagEntry me : this) {
            result.add(me.toTag());
        }
        return result;
    }

    public int size() {
        ensureLoaded();
        return items.size();
    }


    /**
     * Checks if the tag list can serve data allowing a write operation.
     *
     * @return true if last data reference is still current and usable
     */
    public boolean hasCurrent(boolean writable) {
        return hasCurrentUsable(writable);
    }

    /**
     * @param writable if true the target is checked for write access, otherwise
     *                 for read access
     * @return true if a current source exists and is usable as requested
     */
    public boolean hasCurrentUsable(boolean writable) {
        Token current = getSource();
        return (current != null) &&
               current.isUsable(writable);
    }


    public TagEntry findByFilter(AttributedItem tstex) {
        return null;
    }


    public TagEntry findByFilterName(AttributedItem tstex, String data) {
        return null;
    }


    // extension methods

    public abstract TagEntry addEntry(CardField tag, String value);

    public abstract TagEntry addItem(TagEntry value);

    public abstract TagEntry addNamed(String tag, String value);


    /**
     * @return read-only support flag
     */
    boolean isReadOnly() {
        return false;
    }


    /**
     * called whenever the collating target may have changed
     *
     * @return true when changed source endpoint replaced locally recognized value
     */
    abstract boolean accepts(Token update);


    /**
     * Extension point used to get tag instance on the fly.
     *
     * @return Token providing tag data
     */
    public abstract Token getSource();
}
