/*
 * Holds a persisted list's state: names, a state byte, flag bits, version, revision and sequence
 * counters, and references to related persisted objects such as parent, key, body, cache,
 * attachment, sync info and outgoing queue. Name, alias, hint, parent and state edits go through
 * notifyChanged, which also reports the list to the vault's operation queue; other edits only call
 * markModified. Sync bookkeeping is split over version (moved by markSynced), revision (moved by
 * resetSync) and the marker stamp (setStamp). Entries, indexes and filters are WrappedLists
 * created on first add. Vault lookups go through ParoleMessage, and methods return early when no
 * vault is found.
 */
package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.hydrate.WrappedList;
import java.util.UUID;
import util.core.FileNames;
import util.core.StringUtils;
import app.core.ThemeAttrs;

/**
 * Persistent list node with name, alias, tag, state and flag bits, plus lazily created cache and
 * attachment objects. Setters return early when nothing changed, so markModified only fires on a
 * real edit.
 */
public class VaultItem extends BaseStream {

    /**
     * Shown by getDisplayName after the name, and set by initTag.
     */
    @Persist.Version(2)
    String alias;

    @Persist.Persisted
    String name;

    @Persist.Persisted
    String tag;

    @Persist.Group({@Persist.Version(1), @Persist.Version(3)})
    String hint;

    /**
     * Parent node link
     */
    @Persist.Group({@Persist.Version(1), @Persist.Version(3)})
    ObjectDomain.Ref<Knoten> parentRef;

    /**
     * The encrypted key token of this list, resolved by getEncryptedKey.
     */
    @Persist.Version(3)
    ObjectDomain.Ref<EncryptedBlob> key;

    @Persist.Version(3)
    @Persist.Persisted
    WrappedList<Index> indexes;

    /**
     * Counted up by resetSync and reported by getSerial.
     */
    @Persist.Persisted
    int revision;

    /**
     * 0: inactive, 1: active, 2: deleted
     */
    @Persist.Version(2)
    byte state;

    @Persist.Version(3)
    @Persist.Persisted
    int position;

    @Persist.Version(3)
    @Persist.Persisted
    WrappedList<VaultEntry> entries;

    @Persist.Version(3)
    ObjectDomain.Ref<RecoveryInfo> body;

    @Persist.Persisted
    ObjectDomain.Ref<ByteCounter> attachment;

    @Persist.Persisted
    WrappedList<Note> filters;

    /**
     * Edit version
     */
    @Persist.Persisted
    long version;

    /**
     * Entry sequence index
     */
    @Persist.Persisted
    long sequence;

    /**
     * Not persisted; built on first use by getFilterProvider.
     */
    @Persist.Transient
    private Note.NoteOrdering filterProvider;

    @Persist.Persisted
    ObjectDomain.Ref<Cursor> cache;

    /**
     * Not marked persisted; beforeWrite fills it from the vault's device when it is empty.
     */
    ObjectDomain.Ref<Token> owner;

    /**
     * Set to the creation time by the domain constructors and later replaced by setStamp.
     */
    @Persist.Version(2)
    Timestamp marker;

    @Persist.Version(3)
    @Persist.Persisted
    Timestamp pending;

    @Persist.Persisted
    Timestamp initial;

    /**
     * Bit flags: 1 sealed, 2 draft, 4 pinned
     */
    @Persist.Persisted
    byte flags;

    /**
     * The server (an Endpoints name) that this list syncs with; empty for a local list.
     */
    @Persist.Version(3)
    String serverName;

    @Persist.Version(3)
    ObjectDomain.Ref<SyncInfo> syncInfo;

    @Persist.Version(3)
    ObjectDomain.Ref<OutgoingQueue> outgoing;

    @Persist.Transient
    String lastError;

    /**
     * pending starts at ZERO here, so setPending can call isAfter on it without a null check.
     */
    public VaultItem(ObjectDomain domain) {
        super(domain, true);
        marker = Timestamp.now();
        owner = ObjectDomain.refOf(ParoleMessage.entityFromMessage(domain).getDevice0());
        initial = pending = Timestamp.ZERO;
    }

    public long getVersion() {
        return version;
    }

    public Knoten getParent() {
        return ObjectDomain.resolve(parentRef);
    }

    WrappedList<Note> getFilters() {
        return filters;
    }

    Note.NoteOrdering getFilterProvider() {
        if (filterProvider == null)
            filterProvider = new EntryListProvider(this);
        return filterProvider;
    }

    /**
     * Looks for a filter of the vault's current list and, if none exists, has the vault create a
     * note for that list; returns null without a vault.
     */
    Note findFilter() {
        SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
        if (vault == null)
            return null;

        VaultItem list = getRoot();
        Note filter = getFilterFor(list);
        if (filter != null)
            return filter;

        return vault.createNote(list);
    }

    WrappedList<Index> getIndexes() {
        return indexes;
    }

    public final EncryptedBlob getEncryptedKey() {
        return ObjectDomain.resolve(key);
    }

    /**
     * The root is the vault's current list, not the top of the parent chain; isRoot compares by
     * identity.
     */
    public VaultItem getRoot() {
        SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
        if (vault == null)
            return null;
        return vault.getCurrentList();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Creates and stores a cursor on first use; markModified makes the new reference get written.
     */
    public Cursor getCache() {
        if (!ObjectDomain.isEmptyRef(cache))
            return ObjectDomain.resolve(cache);

        Cursor current = new Cursor(getDomain());
        cache = current.ref();
        markModified();
        return current;
    }

    /**
     * For example, name "Work" with alias "w" gives "Work (w)", an empty name with alias "w" gives
     * "w", and no name and no alias give "".
     */
    public String getDisplayName() {
        if (alias == null)
            return name == null ? "" : name;

        if (!StringUtils.isEmpty(name))
            return name + " (" + alias + ")";

        return alias;
    }

    public String getName() {
        return name;
    }
    WrappedList<VaultEntry> getEntries() {
        return entries;
    }

    public RecoveryInfo getBody() {
        return ObjectDomain.resolve(body);
    }

    ObjectDomain.Ref<RecoveryInfo> getBodyRef() {
        return body;
    }

    /**
     * Unlike hasAttachment, this resolves the reference and creates a fresh counter when the
     * resolve yields null.
     */
    public ByteCounter getAttachment() {
        ByteCounter load = ObjectDomain.resolve(attachment);
        if (load != null)
            return load;

        ByteCounter bytes = new ByteCounter(getDomain());
        attachment = bytes.ref();
        markModified();
        return bytes;
    }

    public ObjectDomain.Ref<ByteCounter> getAttachmentRef() {
        return attachment;
    }

    /** The server named for this list, else the location it was put on or fetched from (its tag). */
    public String getServerName() {
        return StringUtils.isEmpty(serverName) ? tag : serverName;
    }

    /**
     * A list syncs when it names a server, is not deleted and its sync is not switched off.
     */
    public boolean isSyncable() {
        // A list without a SyncInfo counts as having sync switched on.
        if (StringUtils.isEmpty(getServerName()) || isDeleted())
            return false;
        SyncInfo info = ObjectDomain.resolve(syncInfo);
        return info == null || info.isSyncEnabled();
    }

    /**
     * Created and stored on first use, like getAttachment.
     */
    public SyncInfo getSyncInfo() {
        SyncInfo info = ObjectDomain.resolve(syncInfo);
        if (info != null)
            return info;
        info = new SyncInfo(getDomain());
        syncInfo = info.ref();
        markModified();
        return info;
    }

    /**
     * What waits to go to this peer list, created on first use.
     */
    public OutgoingQueue getOutgoing() {
        OutgoingQueue queue = ObjectDomain.resolve(outgoing);
        if (queue != null)
            return queue;
        queue = new OutgoingQueue(getDomain());
        outgoing = queue.ref();
        markModified();
        return queue;
    }

    /**
     * The rounds of the other side that this side took in (its revision). A peer's
     * acknowledgement must carry it, and the other side's version must match it.
     */
    public int getSerial() {
        return revision;
    }

    /** The stamp of the last round the server confirmed. */
    public void setStamp(Timestamp stamp) {
        // Null, zero or unchanged stamps are ignored; any other stamp replaces the marker, whether
        // earlier or later.
        if (Timestamp.isNullOrZero(stamp) || stamp.equals(marker))
            return;
        marker = stamp;
        markModified();
    }

    /** A round that the other side acknowledged: this side's version moves on. */
    public void markSynced() {
        incrementVersion();
    }

    /** A round of the other side that this side took in: the revision moves on. */
    public void resetSync() {
        revision++;
        markModified();
    }

    public void clearPending() {
        // Already zero or null means nothing is pending, and nothing is written.
        if (Timestamp.isNullOrZero(pending))
            return;
        pending = Timestamp.ZERO;
        markModified();
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        // Only the low 8 bits are kept and compared; for example, 0x105 is stored as 5.
        if (this.flags == (byte) flags)
            return;
        this.flags = (byte) flags;
        markModified();
    }

    /** The stamp of the last confirmed round (see setStamp). */
    public Timestamp getLastModified() {
        return marker;
    }

    /** The time of the last sync with this list's server (its last confirmed round); zero for a list that does not sync. */
    public Timestamp getLastSync() {
        return isSyncable() ? marker : Timestamp.ZERO;
    }

    public String getLastError() {
        return lastError;
    }

    public Timestamp getPending() {
        return pending;
    }

    public Token getOwner() {
        return ObjectDomain.resolve(owner);
    }

    public boolean hasAttachment() {
        return !ObjectDomain.isEmptyRef(attachment);
    }

    public boolean isSealed() {
        return (flags & 1) == 1;
    }

    public boolean isActive() {
        // True for states 1 and 2, so a deleted item also counts as active.
        return state > 0;
    }

    public boolean isDeleted() {
        return state == 2;
    }

    /** A replica locked from the replica list (state 2, see promote): its syncs are answered as blocked. */
    public boolean isLocked() {
        return isDeleted();
    }

    public boolean isPinned() {
        return (flags & 4) == 4;
    }

    public boolean isRoot() {
        return getRoot() == this;
    }

    /**
     * Sealed with an empty tag; isUntagged below covers the sealed case with a tag.
     */
    public boolean isNamed() {
        return isSealed() && StringUtils.isEmpty(tag);
    }

    public boolean isDraft() {
        return (flags & 2) == 2;
    }

    /**
     * Returns the value before the increment; for example, sequence 7 returns 7 and stores 8.
     */
    public long nextSequence() {
        long current = sequence++;
        markModified();
        return current;
    }

    public void incrementVersion() {
        version++;
        markModified();
    }

    void clearFilters() {
        if (filters == null)
            return;

        filters.clear();
        markModified();
    }

    public void demote() {
        if (state != 2)
            return;
        state = 1;
        notifyChanged();
    }

    public void promote() {
        if (state == 2)
            return;
        state = 2;
        notifyChanged();
    }

    @Override
    public void notifyChanged()
    {
        // Marks the item modified, then tells the vault's queue which list changed; without a
        // vault only the marking happens.
        markModified();
        SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
        if (vault != null)
            vault.opQueue.listTouched(this);
        markModified();
    }

    void markDraft() {
        // Assigns the whole byte, so the sealed and pinned bits are cleared along with setting
        // draft.
        flags = 2;
        markModified();
    }

    void initTag() {
        // Sets the alias, not the tag, to the local name, falling back to this object's UUID when
        // that name is empty.
        String tag = ThemeAttrs.getLocalName();
        setAlias(StringUtils.isEmpty(tag) ? getOrCreateUuid().toString() : tag);
    }

    public int getPosition() {
        return position;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    protected void beforeWrite() {
        // Items built from a Context3 have no owner until written; the vault's device fills the
        // gap.
        if (ObjectDomain.isEmptyRef(owner))
            owner = ObjectDomain.refOf(getDatabase().getDevice0());
    }

    void seal() {
        // Only a draft can be sealed; the flags flip before Persister runs, and the change is then
        // reported through notifyChanged.
        if (!isDraft())
            return;

        flags |= 1;
        flags &= ~2;
        new Persister(this).run();
        notifyChanged();
    }

    public boolean isUntagged() {
        return isSealed() && !StringUtils.isEmpty(tag);
    }

    public void refresh() {
        // Cleans the parent reference and prunes entries, marking modified once if either changed
        // anything.
        boolean updated = ObjectDomain.tryClean(parentRef);
        if (entries != null && entries.prune(true))
            updated = true;
        if (updated)
            markModified();
    }

    public SyncVault getDatabase() {
        return ParoleMessage.entityFromMessage(getDomain());
    }

    public String getAlias() {
        return alias;
    }

    public byte getState() {
        return state;
    }

    public void setHint(String hint) {
        if (StringUtils.equal(this.hint, hint))
            return;
        this.hint = hint;
        notifyChanged();
    }
    /**
     * Takes the owner from the caller instead of looking up the vault's device.
     */
    public VaultItem(ObjectDomain domain, ObjectDomain.Ref<Token> owner) {
        super(domain, true);
        marker = Timestamp.now();
        this.owner = owner;
        this.initial = this.pending = Timestamp.ZERO;
    }

    /**
     * This compares contents, so an equal but distinct string does not count as a change and
     * triggers no queue.
     */
    public void setName(String name) {
        if (StringUtils.equal(this.name, name))
            return;
        this.name = name;
        notifyChanged();
    }

    public void setAlias(String alias) {
        if (StringUtils.equal(this.alias, alias))
            return;
        this.alias = alias;
        notifyChanged();
    }

    void setTag(String tag) {
        if (StringUtils.equal(this.tag, tag))
            return;
        this.tag = tag;
        // For a draft, Persister runs before the flags flip to sealed; this path calls only
        // markModified, so the queue is not told.
        if (isDraft()) {
            new Persister(this).run();
            flags |= 1;
            flags &= ~2;
        }
        markModified();
    }

    public void setPinned(boolean flag) {
        if (isPinned() == flag)
            return;

        if (flag)
            flags |= 4;
        else
            flags &= ~4;
        markModified();
    }

    /**
     * Chains to the domain constructor, then overwrites all flags with either draft alone or none.
     */
    public VaultItem(ObjectDomain domain, boolean isDraft) {
        this(domain);
        flags = isDraft ? (byte) 2 : (byte) 0;
    }

    boolean setPending(Timestamp pending) {
        // Zero or null stamps and stamps earlier than the stored one are rejected; an equal stamp
        // is stored again. For example, with pending at 10, 5 is rejected and 10 or 12 is
        // accepted. Returns whether the stamp was stored.
        if (Timestamp.isNullOrZero(pending))
            return false;
        if (this.pending.isAfter(pending))
            return false;
        this.pending = pending;
        markModified();
        return true;
    }

    /**
     * Sets no marker, owner or stamps here; beforeWrite fills the owner if it is still empty when
     * written.
     */
    protected VaultItem(Context3 context) {
        super(context, true);
    }

    void addEntry(ObjectDomain.Ref<VaultEntry> item) {
        // Empty references are skipped; the list is created on the first real entry.
        if (ObjectDomain.isEmptyRef(item))
            return;
        if (entries == null)
            entries = new WrappedList<>();
        entries.addWrapper(item);
        markModified();
    }

    public void setPosition(int position) {
        if (this.position == position)
            return;

        // For the root list, the queue gets the old and new positions before the field changes.
        if (isRoot()) {
            getDatabase().opQueue.listOptionsChanged(this, this.position, position);
        }

        this.position = position;
        markModified();
    }

    public boolean hasEntry(UUID key) {
        if (entries == null)
            return false;
        for (VaultEntry entry : entries) {
            if (entry.matches(key))
                return true;
        }
        return false;
    }

    public void setOwner(Token token) {
        if (ObjectDomain.refersTo(token, owner))
            return;
        owner = ObjectDomain.refOf(token);
        markModified();
    }

    public void setParent(Knoten value) {
        if (ObjectDomain.refersTo(value, parentRef))
            return;
        this.parentRef = ObjectDomain.refOf(value);
        notifyChanged();
    }

    /**
     * Overwrites both counters and makes the item inactive, with markModified only, so no queue
     * notice is sent.
     */
    void reset(long serial, long lastSerial) {
        this.sequence = lastSerial;
        this.version = serial;
        this.state = 0;
        markModified();
    }

    boolean matchEntry(UUID org, String keyId, String alias) {
        if (entries == null)
            return false;
        for (VaultEntry entry : entries) {
            if (entry.matchEntry(org, keyId, alias))
                return true;
        }
        return false;
    }

    /** Names the entry of org; false when there is none or nothing changed. */
    boolean setEntryName(UUID org, String name) {
        VaultEntry entry = findEntry(org);
        return entry != null && entry.setName(name);
    }

    boolean setEntryNames(UUID org, String name, String group) {
        VaultEntry entry = findEntry(org);
        return entry != null && entry.setNames(name, group);
    }

    /**
     * Linear scan; returns the first entry that owns org.
     */
    VaultEntry findEntry(UUID org) {
        if (entries == null)
            return null;
        for (VaultEntry entry : entries) {
            if (entry.owns(org))
                return entry;
        }
        return null;
    }

    /**
     * Rejects a nil org, a missing vault or one without a valid endpoint; an existing entry only
     * has its value updated. A new entry needs a non-null key, goes in at index 0, and is reported
     * to the queue through entryLinked.
     */
    boolean addOrUpdateEntry(UUID org, String entryKey) {
        if (FileNames.isNil(org))
            return false;
        SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
        if (vault == null || !vault.hasValidEndpoint())
            return false;

        VaultEntry existing = findEntry(org);
        if (existing != null)
            return existing.setValue(entryKey);

        if (entryKey == null || FileNames.isNil(org))
            return false;

        if (entries == null)
            entries = new WrappedList<>();
        existing = new VaultEntry(getDomain(), org, entryKey);
        entries.add(0, existing);
        vault.opQueue.entryLinked(ObjectDomain.refOf(existing), ObjectDomain.refOf(this));
        markModified();
        return true;
    }

    /**
     * Duplicate refs are ignored. The alternate check runs only when requested and isEntityActive
     * is true.
     */
    void addIndex(ObjectDomain.Ref<Index> index, boolean runPending) {
        if (ObjectDomain.isEmptyRef(index))
            return;
        // The list is created on the first index; only later calls can meet a duplicate.
        if (indexes == null)
            indexes = new WrappedList<Index>();
        else if (indexes.contains(index))
            return;
        indexes.addWrapper(index);
        // The checkAlternate runner runs synchronously inside this call, before markModified.
        if (runPending && ParoleMessage.isEntityActive(this))
            new checkAlternate.Runner(ObjectDomain.refOf(this), index, false).run();
        markModified();
    }

    void setFilters(WrappedList<Note> value) {
        // Replaces the whole list, including with null, without checking what it holds.
        filters = value;
        markModified();
    }

    public Note getFilterFor(VaultItem rootDirectory) {
        return getFilterProvider().findFirstIn(rootDirectory);
    }

    void addFilter(Note note) {
        if (note == null)
            return;
        if (filters == null)
            filters = new WrappedList<>();
        filters.add(note);
        markModified();
    }

    public void updateFilter(Note filter, VaultItem list) {
        // A null filter removes every filter that belongs to list and releases each with 2; i is
        // not advanced after a removal, because the next filter shifts into slot i. A non-null
        // filter must belong to list: it is appended if absent, moved to the front if present
        // elsewhere, and left alone if already first.
        if (filter == null && filters == null)
            return;

        if (filter == null) {
            if (filters == null)
                return;

            int i = 0;
            while (i < filters.size()) {
                if (!filters.get(i).belongsTo(list)) {
                    i++;
                    continue;
                }

                filters.remove(i).release((byte) 2);
                markModified();
            }
        }
        else {
            if (!filter.belongsTo(list))
                return;

            if (filters == null) {
                filters = new WrappedList<>();
                filters.add(filter);
                markModified();
            }
            else {
                int index = filters.indexOf(filter);
                if (index < 0)
                    filters.add(filter);
                else if (index > 0)
                    filters.moveRaw(index, 0);
                else
                    return;
                markModified();
            }
        }
    }

    /**
     * Adapts the owner's filter list to NoteOrdering, creating the list on demand and marking the
     * owner modified on changes; notes in the current folder are not accepted.
     */
    private static class EntryListProvider extends Note.NoteOrdering {

        public final VaultItem owner;

        public EntryListProvider(VaultItem owner) {
            this.owner = owner;
        }

        @Override
        WrappedList<Note> getList() {
            if (owner.filters != null)
                return owner.filters;

            owner.filters = new WrappedList<>();
            onChanged();
            return owner.filters;
        }

        @Override
        boolean isReady() {
            return owner.filters != null;
        }

        @Override
        void onChanged() {
            owner.markModified();
        }

        @Override
        boolean accepts(Note note) {
            return note != null && !note.isInCurrentFolder();
        }
    }
}
