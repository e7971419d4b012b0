/*
 * SyncVault is a persisted BaseStream that holds a vault's state. That state is its node refs,
 * token list, keys, synced lists (VaultItem) and helper objects, and many getters create those
 * helpers on first use and call touch() so the domain writes them out. While a journal exists (the
 * active flag, set by startJournal or by onLoaded), the journal* methods, OpQueue and Changes turn
 * every edit into a JournalEntry. runSync walks the syncable lists, opens each list's server
 * through Endpoints and lets a Replicator send the journal between an acknowledged cursor and a
 * sent cursor, reading the server's control replies. Operations wraps the vault's credential,
 * server key and the service calls made through ServiceClient. Accessor reads per-list entries,
 * and Link keeps sealed rows of per-file passwords.
 */
package com.JalnoVo.Parole;

import core.app.hydrate.Permission;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import app.lib.events.ListenerList;
import app.hydrate.BaseStream;
import app.hydrate.ByteTransform;
import app.hydrate.CachedStream;
import app.hydrate.Context3;
import com.JalnoVo.Parole.Counters;
import app.hydrate.StreamHandler;
import app.hydrate.ObjectDomain;
import app.hydrate.Input;
import app.hydrate.ObjectWriter;
import app.hydrate.Persist;
import app.hydrate.ReferenceMode;
import app.hydrate.StringCodecs;
import app.hydrate.TokenProvider;
import app.lib.hydrate.SyncProtocolException;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.lib.net.Transport;
import app.core.hydrate.SerializerBase;
import app.hydrate.WrappedList;
import app.lib.net.BusyException;
import app.lib.net.Endpoints;
import app.threads.Signal;
import app.threads.TaskManager;
import util.core.ArrayUtil;
import util.core.FileNames;
import util.core.StringUtils;
import com.JalnoVo.Parole.crypto.CipherHalf;
import com.JalnoVo.Parole.crypto.KeyTransition;
import com.JalnoVo.Parole.crypto.PassKey;

public class SyncVault extends BaseStream {
    /**
     * Shared by every vault; getName asks it for a display name and falls back to "N" when it is
     * null or returns null.
     */
    static Namer namer;
    /**
     * Key size handed to CipherHalf.create when getDeviceKey makes the device key; a value outside
     * 1..16 (including the default 0) makes it use 4.
     */
    public static int rsaBits;
    /**
     * One progress span for all syncs in the process: runSync and Replicator set codes 1 to 4
     * around sending, committing and flushing, and count entries as they go out.
     */
    public static TaskManager.Span progress = new TaskManager.Span();
    /**
     * The vault's own credential; setCredential fills it only while it is empty, and isDeletable
     * refuses to delete the node it points at.
     */
    @Persist.Version(2)
    ObjectDomain.Ref<Credential> credentialRef;
    /**
     * Set by Operations.confirmCredential; while credentialRef is set and this is empty,
     * needsConfirmation is true and the first sync round adds a CredentialQuery.
     */
    @Persist.Version(2)
    ObjectDomain.Ref<Credential> confirmedCredentialRef;
    /**
     * The name the server keeps for the vault, sealed; written only through
     * Operations.setSealedName and read back by Operations.getName.
     */
    @Persist.Version(2)
    @Persist.Optional
    StringCodecs<String> sealedName;
    @Persist.Optional
    String description;
    /**
     * Made on demand by getSyncOptions; isLegacyMode checks the ref first so that asking does not
     * create options.
     */
    @Persist.Optional
    ObjectDomain.Ref<SyncOptions> syncOptionsRef;
    /**
     * Made on demand by getOutbox; hasOutbox checks the ref first so that asking does not create
     * an outbox.
     */
    @Persist.Optional
    ObjectDomain.Ref<Outbox> outboxRef;
    /**
     * Made on demand by getThreadGroup; hasThreadGroup checks the ref before resolving.
     */
    @Persist.Version(2)
    @Persist.Optional
    ObjectDomain.Ref<MailConversation.ThreadGroup> threadGroupRef;
    @Persist.Optional
    ObjectDomain.Ref<MailConversation.ThreadGroup> otherThreadGroupRef;
    @Persist.Optional
    ObjectDomain.Ref<Reminders> remindersRef;
    @Persist.Optional
    ObjectDomain.Ref<AliasBook> aliasBookRef;
    /**
     * Selects the branch of accessLevel (0, 1, 2, or any other value); changed through
     * Operations.setCredentialMode, which journals a SharingChanged while active.
     */
    byte credentialMode;
    /**
     * Set through Operations.setPublished; canImportMail requires it.
     */
    boolean published;
    /**
     * Bit i set means slot SlotCodes.SOURCES[i] is read through SlotCodes.TARGETS[i]; only bits 0
     * to 2 can be set, one per source.
     */
    @Persist.Optional
    int redirectMask;
    /**
     * Raised by nextSequence; also written and read by Serializer, so the number survives reloads.
     */
    @Persist.Optional
    int sequence;
    /**
     * The list that stamps this device's own changes; getCurrentListRef makes one when empty, and
     * leaveSync replaces it.
     */
    ObjectDomain.Ref<VaultItem> currentListRef;
    @Persist.Version(2)
    @Persist.Optional
    ObjectDomain.Ref<Profile> profileRef;
    /**
     * Selected notes; ListProvider creates the list on first use, and pushChanges and collectNotes
     * read it along with the current list's filters.
     */
    @Persist.Version(2)
    @Persist.Optional
    WrappedList<Note> selection;
    /**
     * Accessor.ownerInfos returns null while this is false; Accessor.clear resets it.
     */
    @Persist.Version(2)
    boolean dirty;
    /**
     * Set by OpQueue.begin to the current list and restored by end; countersChanged skips this
     * list, and wasSentFrom looks for its marker in the journal.
     */
    @Persist.Transient
    ObjectDomain.Ref<VaultItem> sourceListRef;
    @Persist.Transient
    long timestamp;
    @Persist.Transient
    boolean busy;
    /**
     * Set by setLastSynced only for a non-empty ref; runSync clears it after each list it syncs.
     */
    @Persist.Transient
    ObjectDomain.Ref<VaultItem> lastSyncedListRef;
    /**
     * Taken from the ParoleMessage store in attachStore; every notify* method loops over its
     * items.
     */
    @Persist.Transient
    private ListenerList<SyncListener> listeners;
    /**
     * Replaced in attachStore; waitIdle waits on its signal and finish stops it.
     */
    @Persist.Transient
    private AttachedNotifier notifier;
    /**
     * True while a journal exists; each journal* method and each OpQueue recorder returns early
     * while it is false, so edits are then not recorded for syncing.
     */
    @Persist.Transient
    private boolean active;
    /**
     * Counts edits to value nodes, undo records and placements; transient, so it restarts at zero
     * after a load.
     */
    @Persist.Transient
    int changeCount;
    /**
     * Produced by PasswordToken.toSeed in setTypedPassword; with lockType it lets onLoaded rebuild
     * the PasswordToken when the token list is missing.
     */
    byte[] seed;
    @Persist.Transient
    private Note.NoteOrdering noteOrdering;
    /**
     * Opaque number for callers, kept in memory only through setMark and getMark.
     */
    @Persist.Transient
    private int mark;
    /**
     * Bit 0x10 is the pending flag that clearPendingFlag, hasPendingFlag and settlePending work
     * on; raiseFlag and setFlags change the rest.
     */
    byte flags;
    /**
     * Bits 8 and 9 hold the rule mode and 0x400 the manual fetch option (see Operations); every
     * change goes through setOptions so that it is journaled.
     */
    int options;
    /**
     * isRootAttached reports whether this is set; Serializer writes it first.
     */
    ObjectDomain.Ref<Knoten> baseRef;
    ObjectDomain.Ref<Knoten> trashRef;
    /**
     * Undo stack made by getUndo only while writable; findUndo and the can* methods read it
     * without creating it.
     */
    ObjectDomain.Ref<UndoStack> undoRef;
    /**
     * The sync journal; startJournal makes it, leaveSync deletes it, and onLoaded derives active
     * from whether it is set.
     */
    ObjectDomain.Ref<Journal> journalRef;
    /**
     * This device's key, made on first use by getDeviceKey; getUsableToken and pickToken fall back
     * to it when the main token is not usable.
     */
    ObjectDomain.Ref<DeviceKey> deviceKeyRef;
    ObjectDomain.Ref<KeyAccess> keyAccessRef;
    /**
     * Set once by Operations.setServerKey together with serverKeyAccessRef; leaveSync clears both.
     */
    @Persist.Version(2)
    ObjectDomain.Ref<DeviceKey> serverKeyRef;
    @Persist.Version(2)
    ObjectDomain.Ref<KeyAccess> serverKeyAccessRef;
    /**
     * Token for the server account; made by Operations.createRemoteToken or getEndpoint(true), and
     * keyed with the credential's key.
     */
    @Persist.Version(2)
    ObjectDomain.Ref<RemoteToken> remoteTokenRef;
    /**
     * Made by Operations.ensurePairing once a credential, a server key and a usable main token
     * exist.
     */
    @Persist.Version(2)
    ObjectDomain.Ref<Pairing> pairingRef;
    /**
     * Operations.getBinding replaces it whenever it is bound to a token other than the current
     * main token.
     */
    @Persist.Optional
    ObjectDomain.Ref<TokenBinding> bindingRef;
    @Persist.Optional
    ObjectDomain.Ref<FetchQueue> fetchQueueRef;
    @Persist.Optional
    ObjectDomain.Ref<VaultSettings> settingsRef;
    /**
     * Strength of the password token, copied in setTypedPassword; hasPassword reads it below level
     * 2, and hasStrongLock treats 0, 1 and 4 as weak.
     */
    int lockType = 0;
    /**
     * Defaults to 3; Serializer writes and reads it last.
     */
    @Persist.Optional
    int minLevel = 3;
    @Persist.Optional
    WrappedList<ProfileRecord> profileRecords;
    @Persist.Transient
    private PendingStore pendingStore;
    /**
     * Actions built from unlock results below level 2; runPendingActions runs the due ones and
     * removePendingAction drops them.
     */
    @Persist.Transient
    private ArrayList<PendingAction> pendingActions = new ArrayList<>();
    /**
     * Created in both constructors because it is transient; setOptions and setTypedPassword report
     * changes to it.
     */
    @Persist.Transient
    OpQueue opQueue;
    @Persist.Transient
    final Changes changes = new Changes();
    /**
     * Created in both constructors; it shares this vault's fields, and onLoaded uses it to make a
     * missing remote token.
     */
    @Persist.Transient
    public Operations operations;
    /**
     * Random at construction; onLoaded replaces a nil id and leaveSync issues a new one, so a
     * vault that left syncing looks like a new vault to servers.
     */
    UUID id;
    /**
     * Index 0 is the main token that getToken returns; a NullToken is added first, pushToken and
     * setTypedPassword insert new main tokens at 0, and appendToken inserts just before the last
     * entry.
     */
    WrappedList<Token> tokens;
    @Persist.Version(2)
    @Persist.Optional
    Stats stats;
    /**
     * Both point at the same RootNode in a new vault; setCurrent moves currentRef.
     */
    ObjectDomain.Ref<Knoten> rootRef;
    ObjectDomain.Ref<Knoten> currentRef;
    /**
     * The synced lists; addList starts the journal before adding, and getActiveList picks the
     * first syncable one.
     */
    WrappedList<VaultItem> lists;
    /**
     * Slot table with indices 0 to 47; setSlot pads it with empty wrappers, and getSlot returns
     * null past its end.
     */
    @Persist.Version(2)
    WrappedList<Knoten> slots;
    /**
     * Registry of downloads into nodes; hasPendingOps is true while it holds any.
     */
    private final transient Attachment.Registry downloads = new Attachment.Registry();
    byte level;
    /**
     * Filled as language + "/" + country from the default locale, e.g. "de/AT".
     */
    String locale;

    /**
     * New vault with a random id; see the package-private constructor for how it is set up.
     */
    public SyncVault(ObjectDomain store) {
        this(store, UUID.randomUUID());
    }

    /**
     * True only when the main token is usable, a thread group exists and is not empty, and that
     * group has an active thread.
     */
    private boolean threadGroupReady() {
        if (!isUnlocked()) {
            return false;
        }
        if (!hasThreadGroup()) {
            return false;
        }
        return getThreadGroup().hasActiveThread();
    }

    private boolean hasThreadGroup() {
        // Checking the ref first keeps getThreadGroup from creating a new group just to answer the
        // question.
        if (ObjectDomain.isEmptyRef(threadGroupRef)) {
            return false;
        }
        return !getThreadGroup().isGroupEmpty();
    }

    /**
     * Milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting in deep sleep
     * and does not jump when the wall clock is set.
     */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }

    private void clearPendingFlag() {
        // Touches only when bit 0x10 was set, so a clear on an already clear flag does not mark
        // the vault for writing.
        byte current = this.flags;
        // 0x10 equals 16, so this returns when the pending bit is already clear.
        if ((current & 0x10) != 16) {
            return;
        }
        this.flags = (byte) (current & ~0x10);
        touch();
    }

    /**
     * Orders vaults by last sync: Long.MAX_VALUE without a password, Long.MIN_VALUE when the
     * password token has no status or an invalid one, else the status time.
     */
    public long getSyncTime() {
        if (!hasPassword()) {
            return Long.MAX_VALUE;
        }
        SyncStatus status = getSyncStatus();
        if (status == null) {
            return Long.MIN_VALUE;
        }
        if (status.isValid()) {
            return status.getTime();
        }
        return Long.MIN_VALUE;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMark() {
        return mark;
    }

    public boolean hasPassword() {
        // Below level 2 the stored lockType decides (any value above 0 means a password); from
        // level 2 on, only the type of the main token does.
        if (level < 2) {
            return lockType > 0;
        }
        return getToken() instanceof PasswordToken;
    }

    /** The file is locked by a password, so it syncs with a password and is opened with one. */
    public boolean hasActiveSyncer() {
        return hasPassword();
    }

    public boolean hasOutbox() {
        // Checks the ref first so that getOutbox does not create an empty outbox just to answer
        // false.
        if (ObjectDomain.isEmptyRef(outboxRef)) {
            return false;
        }
        return getOutbox().size() > 0;
    }

    public boolean hasDeviceKey() {
        return !ObjectDomain.isEmptyRef(deviceKeyRef);
    }

    public boolean hasUnsyncedChanges() {
        // Only the first syncable list counts; its journal view says whether every entry has been
        // settled with its server.
        VaultItem list = getActiveList();
        if (list == null) {
            return false;
        }
        return !new JournalView(list).isSettled();
    }

    public boolean isLegacyMode() {
        // Resolves existing options only; without options the vault is not in legacy mode, and
        // runServe then answers with control 75 instead of 76.
        if (ObjectDomain.isEmptyRef(syncOptionsRef)) {
            return false;
        }
        return getSyncOptions().isLegacy();
    }

    public boolean isActive() {
        return active;
    }

    /** True while the vault is loaded: it has its domain and its root node. */
    public boolean isOpen() {
        return getDomain() != null && rootRef != null && rootRef.get() != null;
    }

    public boolean isUndoEmpty() {
        UndoStack undo = ObjectDomain.resolve(undoRef);
        // A vault with no undo stack counts as empty; Stats.rotate needs this to be true before it
        // recounts.
        return undo == null || undo.isEmpty();
    }

    public boolean hasStrongLock() {
        // Example: lockType 2 or 3 gives true, while 0, 1 and 4 give false.
        int type = this.lockType;
        return type != 0 && type != 1 && type != 4;
    }

    public boolean hasPendingFlag() {
        // 0x10 equals 16, so this is true exactly when the pending bit is set.
        return (flags & 0x10) == 16;
    }

    public boolean hasRealToken() {
        // Any token other than a PlainToken or NullToken counts, including a PasswordToken that is
        // still locked.
        Token token = getToken();
        return !(token instanceof PlainToken) && !(token instanceof NullToken);
    }

    public boolean isOldLevel() {
        return level < 2;
    }

    public boolean isStoreLocked() {
        // A vault with no domain counts as locked without asking the domain.
        if (!isWritable()) {
            return true;
        }
        return getDomain().isLocked();
    }

    public boolean isUnlocked() {
        // Passes true to isUsable, unlike getUsableToken and pickToken, which pass false.
        Token holder = getToken();
        return holder != null && holder.isUsable(true);
    }

    // blocks until all listeners and the notifier are idle
    void waitIdle() {
        // Closes the loaded current node before waiting; the ref is checked first, and getLoaded
        // gives null when nothing is loaded.
        if (!ObjectDomain.isEmptyRef(currentRef)) {
            Knoten current = currentRef.getLoaded();
            if (current != null) {
                current.close();
            }
        }
        ArrayList<SyncListener> list = new ArrayList<>();
        for (SyncListener listener : listeners.items) {
            list.add(listener);
        }
        // One slot per listener plus a last one for the notifier, so the wait covers both.
        Signal[] signals = new Signal[list.size() + 1];
        for (int index = 0; index < list.size(); index++) {
            signals[index] = list.get(index).getSignal();
        }
        signals[list.size()] = notifier.getSignal();
        Signal.awaitAll(signals);
    }

    /**
     * Sends the notes of the current list's filters and of the selection, without duplicates,
     * grouped by each note's syncable parent list, one TokenCreator per list. A list that throws
     * does not stop the others; the last error is rethrown once every list has been tried. Returns
     * true when any list reported a send.
     */
    public boolean pushChanges() {
        try {
            ArrayList notes = new ArrayList<>();
            WrappedList<Note> currentNotes = getCurrentList().getFilters();
            Exception error = null;
            addNotes(currentNotes, notes, null);
            addNotes(selection, notes, null);
            int size = notes.size();
            boolean sent = false;
            if (size < 1) {
                return false;
            }
            ArrayList targets = new ArrayList<>();
            // Collects each syncable parent list once; notes without a parent, or whose parent
            // does not sync, are left out.
            for (Note note : (ArrayList<Note>) notes) {
                VaultItem list = note.getParent();
                if (list != null && list.isSyncable() && !targets.contains(list)) {
                    targets.add(list);
                }
            }
            if (targets.size() < 1) {
                return false;
            }
            for (VaultItem list : (ArrayList<VaultItem>) targets) {
                ArrayList matching = new ArrayList<>();
                // belongsTo decides membership, so a note can go out with more than one list.
                for (Note note : (ArrayList<Note>) notes) {
                    if (note.belongsTo(list)) {
                        matching.add(note);
                    }
                }
                Note[] toSend = (Note[]) matching.toArray(new Note[matching.size()]);
                try {
                    if (new TokenCreator(list).send(toSend)) {
                        sent = true;
                    }
                } catch (Exception e) {
                    error = e;
                }
            }
            // Only the last caught exception survives; earlier ones from other lists are
            // overwritten.
            if (error != null) {
                throw error;
            }
            return sent;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original Throwable unchanged, checked or not, without
            // declaring it.
            throw sneakyThrow(thrown);
        }
    }

    void clearSelection() {
        // Touches only when there is a selection to clear.
        WrappedList<Note> selected = selection;
        if (selected == null) {
            return;
        }
        selected.clear();
        touch();
    }

    public void emptyTrash() {
        // No trash node yet means nothing to empty, so no trash is created here.
        if (ObjectDomain.isEmptyRef(trashRef)) {
            return;
        }
        Knoten trash = trashRef.get();
        int size = trash.getLinks().size();
        if (size < 1) {
            return;
        }
        // The links are copied into an array first, so the loop works over a copy taken before any
        // delete.
        Knoten[] nodes = new Knoten[size];
        trash.getLinks().toArray(nodes);
        for (int index = 0; index < size; index++) {
            if (nodes[index] != null) {
                nodes[index].delete();
            }
        }
    }

    public void notifyChanged() {
        // Each listener is told in turn; the store supplies the list (see attachStore).
        for (SyncListener listener : listeners.items) {
            listener.onChanged();
        }
    }

    void notifyCurrentChanged() {
        for (SyncListener listener : listeners.items) {
            listener.onCurrentChanged();
        }
    }

    /**
     * Runs every action whose isDue is true and reports whether any ran.
     */
    public boolean runPendingActions() {
        boolean ran = false;
        // Iterates a copy, so removePendingAction can shrink pendingActions during the loop.
        for (Iterator iterator = new ArrayList<>(pendingActions).iterator(); iterator.hasNext();) {
            PendingAction action = (PendingAction) iterator.next();
            if (!action.isDue()) {
                continue;
            }
            action.run();
            ran = true;
        }
        return ran;
    }

    /**
     * Ties the main token to the device key and credential when they exist, then gives the root a
     * ref to it; without a main token nothing happens.
     */
    public void registerToken() {
        Token token = getToken();
        if (token == null) {
            return;
        }
        DeviceKey key = ObjectDomain.resolve(deviceKeyRef);
        if (key != null) {
            key.bind(token);
        }
        Credential credential = ObjectDomain.resolve(credentialRef);
        if (credential != null) {
            credential.bind(token);
        }
        getRoot().setToken(ObjectDomain.refOf(token), true);
    }

    public void notifyStateChanged() {
        for (SyncListener listener : listeners.items) {
            listener.onStateChanged(null);
        }
    }

    /**
     * Makes the journal once; a second call while active returns false and keeps the existing
     * journal.
     */
    boolean startJournal() {
        if (active) {
            return false;
        }
        ObjectDomain store = getDomain();
        journalRef = new Journal(store).ref();
        active = true;
        return true;
    }

    /**
     * Syncs every list (null names) in the foreground; background syncs also fetch background
     * items (Replicator.fetchAll).
     */
    public SyncState sync() throws VersionException, SyncAbortedException, IOException {
        return runSync((ArrayList) null, false);
    }

    public SyncState syncInBackground() throws VersionException, SyncAbortedException, IOException {
        return runSync((ArrayList) null, true);
    }

    /**
     * The current node is closed only when loaded (peekCurrent), and the undo stack is trimmed
     * before a sync starts.
     */
    void prepareSync() {
        Knoten current = peekCurrent();
        if (current != null) {
            current.close();
        }
        trimUndo();
    }

    /**
     * Each bump also tells listeners that the state changed.
     */
    void bumpChanges() {
        changeCount++;
        notifyStateChanged();
    }

    public boolean isDefaultRedirected() {
        // Slot 9 is SlotCodes.SOURCES[0], so this reads bit 0 of redirectMask.
        return isRedirected(9);
    }

    ObjectDomain.Ref<Journal> getJournalRef() {
        return journalRef;
    }

    public Stats getStats() {
        return stats;
    }

    public SyncInfo getSyncInfo() {
        VaultItem list = getActiveList();
        return list == null ? null : list.getSyncInfo();
    }

    public WrappedList<VaultItem> getLists() {
        return lists;
    }

    /**
     * The first syncable list in list order; null when lists is null or none syncs.
     */
    public VaultItem getActiveList() {
        WrappedList<VaultItem> all = lists;
        if (all == null) {
            return null;
        }
        for (Iterator<VaultItem> iterator = all.iterator(); iterator.hasNext();) {
            VaultItem list = iterator.next();
            if (list.isSyncable()) {
                return list;
            }
        }
        return null;
    }

    /** The list of the server that the file was put on or fetched from (sealed, tagged with its location); null for none. */
    public VaultItem getVaultItem() {
        WrappedList<VaultItem> all = lists;
        if (all != null) {
            for (VaultItem list : all) {
                if (list.isUntagged()) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Whether the file is on a server: it holds that server's list. */
    public boolean isOnServer() {
        return getVaultItem() != null;
    }

    public Knoten getRoot() {
        return rootRef.get();
    }

    ObjectDomain.Ref<Knoten> getRootRef() {
        return rootRef;
    }

    public VaultSettings getSettings() {
        // Made on first use and touched, so the new settings are written with the vault.
        VaultSettings settings = ObjectDomain.resolve(settingsRef);
        if (settings != null) {
            return settings;
        }
        VaultSettings created = new VaultSettings(getDomain());
        settingsRef = ObjectDomain.refOf(created);
        touch();
        return created;
    }

    public Knoten getCurrent() {
        return BaseStream.fromRef(currentRef);
    }

    public ObjectDomain.Ref<Knoten> getCurrentRef() {
        return currentRef;
    }

    public SyncResult getStatus() {
        return queryStatus(false);
    }

    AttachedNotifier getNotifier() {
        return notifier;
    }

    /** The downloads into this vault's nodes that are kept to be resumed or looked at. */
    public Attachment.Registry getStatusRef() {
        return downloads;
    }

    /**
     * True while the downloads registry keeps any download.
     */
    public boolean hasPendingOps() {
        return !downloads.isEmpty();
    }

    /**
     * The main token is always at index 0; both constructors and onLoaded put at least a NullToken
     * in the list.
     */
    public Token getToken() {
        return tokens.get(0);
    }

    /**
     * Only a PasswordToken has a strength; any other main token gives 0.
     */
    public int getTokenStrength() {
        Token token = getToken();
        if (token instanceof PasswordToken) {
            return ((PasswordToken) token).getStrength();
        }
        return 0;
    }

    // moves the newest plain token to the end of the list
    public Token findPlainToken() {
        // Scans from the end. Example: [Pwd, Plain, Null] returns Null at once since it is last;
        // [Plain, Pwd] moves Plain behind Pwd, giving [Pwd, Plain], and touches. Returns null when
        // no PlainToken or NullToken is present.
        int index;
        int last = index = tokens.size() - 1;
        while (index >= 0) {
            Token token = tokens.get(index);
            if (!isPlainToken(token)) {
                index--;
                continue;
            }
            if (last == index) {
                return token;
            }
            tokens.remove(index);
            tokens.add(token);
            touch();
            return token;
        }
        return null;
    }

    WrappedList<Token> getTokens() {
        return tokens;
    }

    /**
     * New vault: the token list holds just a NullToken, one RootNode serves as both root and
     * current node, the level is 2, and the locale is recorded. The store must be a ParoleMessage,
     * because attachStore casts it.
     */
    SyncVault(ObjectDomain store, UUID id) {
        super(store, true);
        new ArrayList<>();
        opQueue = new OpQueue();
        operations = new Operations();
        this.id = id;
        tokens = new WrappedList<>();
        NullToken nullToken = new NullToken(store);
        tokens.add(nullToken);
        stats = new Stats(this);
        BaseStream root = new RootNode(this);
        rootRef = root.ref();
        currentRef = root.ref();
        lists = new WrappedList<>();
        slots = new WrappedList<>();
        level = 2;
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null) {
            locale = defaultLocale.getLanguage() + "/" + defaultLocale.getCountry();
        }
        attachStore((ParoleMessage) store);
    }

    /**
     * A recount: the root fills a fresh Stats through attachStats; Stats.rotate compares it with
     * the kept one.
     */
    public Stats newStats() {
        Stats fresh = new Stats(this);
        getRoot().attachStats(fresh);
        return fresh;
    }

    public SyncRequest getSyncRequest() {
        // Only a PasswordToken carries a request; any other main token gives null.
        Token token = getToken();
        if (!(token instanceof PasswordToken)) {
            return null;
        }
        return ((PasswordToken) token).getRequest();
    }

    public void trimUndo() {
        // Does nothing when the vault has no undo stack.
        UndoStack undo = ObjectDomain.resolve(undoRef);
        if (undo != null) {
            undo.trim();
        }
    }

    /**
     * The same notes pushChanges sends: current list filters first, then the selection, each note
     * once.
     */
    public ArrayList<Note> collectNotes() {
        ArrayList<Note> notes = new ArrayList<>();
        addNotes(getCurrentList().getFilters(), notes, null);
        addNotes(selection, notes, null);
        return notes;
    }

    public SyncStatus getSyncStatus() {
        // Null unless the main token is a PasswordToken; getSyncTime and register read it.
        Token token = getToken();
        if (token instanceof PasswordToken) {
            return ((PasswordToken) token).getStatus();
        }
        return null;
    }

    public UUID getId() {
        return id;
    }

    /**
     * Accessor for the nil id, the default entry of each list.
     */
    public Accessor newDefaultAccessor() {
        return new Accessor(FileNames.NIL);
    }

    public Profile getProfile() {
        // Made on first use; leaveSync deletes it and clears the ref.
        if (!ObjectDomain.isEmptyRef(profileRef)) {
            return ObjectDomain.resolve(profileRef);
        }
        Profile profile = new Profile(getDomain());
        profileRef = profile.ref();
        touch();
        return profile;
    }

    ObjectDomain.Ref<Profile> getProfileRef() {
        return profileRef;
    }

    public DeviceKey getPrimaryKey() {
        return getDeviceKey();
    }

    public String getLocale() {
        return locale;
    }

    public Outbox getOutbox() {
        // Made on first use and touched so that it is written with the vault.
        Outbox outbox = ObjectDomain.resolve(outboxRef);
        if (outbox != null) {
            return outbox;
        }
        Outbox created = new Outbox(getDomain());
        outboxRef = created.ref();
        touch();
        return created;
    }

    public AliasBook getAliasBook() {
        // Made on first use; runSync refreshes it only when the ref is already set.
        if (!ObjectDomain.isEmptyRef(aliasBookRef)) {
            return ObjectDomain.resolve(aliasBookRef);
        }
        AliasBook book = new AliasBook(getDomain());
        aliasBookRef = book.ref();
        touch();
        return book;
    }

    public UndoStack findUndo() {
        // Unlike getUndo this never creates; a vault without a domain gets null.
        if (isWritable() && !ObjectDomain.isEmptyRef(undoRef)) {
            return undoRef.get();
        }
        return null;
    }

    public Knoten getDefaultSlot() {
        // Slot 9, read through slot 8 when bit 0 of redirectMask is set.
        return getResolvedSlot(9);
    }

    public int getOptions() {
        return options;
    }

    public DeviceKey getDeviceKey() {
        // Made on first use with a CipherHalf of rsaBits (1 to 16, else 4). When the algorithm is
        // missing it logs and returns null, so getKeyAccess and getUsableToken must cope with
        // null.
        if (!ObjectDomain.isEmptyRef(deviceKeyRef)) {
            return deviceKeyRef.get();
        }
        try {
            CipherHalf key = CipherHalf.create(rsaBits >= 1 && rsaBits <= 16 ? rsaBits : 4);
            DeviceKey deviceKey = new DeviceKey(getDomain(), key);
            deviceKeyRef = ObjectDomain.refOf(deviceKey);
            touch();
            return deviceKey;
        } catch (NoSuchAlgorithmException e) {
            Log.e("rsa", "?", e);
            return null;
        }
    }

    public KeyAccess getKeyAccess() {
        // Made on first use as a DeviceToken over the device key; null when no device key can be
        // made.
        if (!ObjectDomain.isEmptyRef(keyAccessRef)) {
            return keyAccessRef.get();
        }
        DeviceKey key = getDeviceKey();
        if (key == null) {
            return null;
        }
        KeyAccess access = new DeviceToken(key);
        keyAccessRef = access.ref();
        touch();
        return access;
    }

    MailConversation.ThreadGroup getThreadGroup() {
        // Made on first use and touched; hasThreadGroup avoids this path when the ref is empty.
        MailConversation.ThreadGroup group = ObjectDomain.resolve(threadGroupRef);
        if (group != null) {
            return group;
        }
        MailConversation.ThreadGroup created = new MailConversation.ThreadGroup(getDomain());
        threadGroupRef = created.ref();
        touch();
        return created;
    }

    ObjectDomain.Ref<MailConversation.ThreadGroup> getThreadGroupRef() {
        return threadGroupRef;
    }

    WrappedList<Note> getSelection() {
        return selection;
    }

    Note.NoteOrdering getNoteOrdering() {
        // Made lazily since it is transient; it is a ListProvider backed by selection.
        if (noteOrdering == null) {
            noteOrdering = new ListProvider(this);
        }
        return noteOrdering;
    }

    public Note findSelectedNote() {
        // The first selected note that has flag 2; null when nothing is selected or none has it.
        WrappedList<Note> selected = selection;
        if (selected != null && selected.size() >= 1) {
            for (Iterator<Note> iterator = selection.iterator(); iterator.hasNext();) {
                Note note = iterator.next();
                if (note.hasFlag(2)) {
                    return note;
                }
            }
        }
        return null;
    }

    public Note getActiveNote() {
        // The note for the first syncable list; findNote makes one when the current list has no
        // filter for it.
        return findNote(getActiveList());
    }

    public Knoten peekCurrent() {
        // Returns null when currentRef is null, otherwise whatever the ref has loaded.
        ObjectDomain.Ref<Knoten> ref = currentRef;
        return ref == null ? null : ref.getLoaded();
    }

    public VaultItem getCurrentList() {
        // The cast is safe as getCurrentListRef always returns a ref to a VaultItem, creating one
        // when empty.
        return (VaultItem) getCurrentListRef().get();
    }

    ObjectDomain.Ref<VaultItem> getCurrentListRef() {
        // An empty ref gets a new VaultItem with its tag set up; unlike the other lazy getters
        // this does not call touch().
        if (ObjectDomain.isEmptyRef(currentListRef)) {
            VaultItem list = new VaultItem(getDomain(), false);
            list.initTag();
            currentListRef = list.ref();
        }
        return currentListRef;
    }

    public FetchQueue getFetchQueue() {
        // Made on first use; settlePending and runSend read it.
        if (!ObjectDomain.isEmptyRef(fetchQueueRef)) {
            return ObjectDomain.resolve(fetchQueueRef);
        }
        FetchQueue queue = new FetchQueue(getDomain());
        fetchQueueRef = queue.ref();
        touch();
        return queue;
    }

    public UndoStack getUndo() {
        // Makes the stack only while writable; otherwise null.
        if (ObjectDomain.isEmptyRef(undoRef)) {
            if (!isWritable()) {
                return null;
            }
            UndoStack undo = new UndoStack(this);
            undoRef = undo.ref();
            touch();
            return undo;
        }
        return undoRef.get();
    }

    public byte getLevel() {
        return level;
    }

    String getName() {
        // The static namer is copied into a local before use.
        Namer currentNamer = SyncVault.namer;
        String name;
        if (currentNamer == null) {
            name = null;
        } else {
            name = currentNamer.nameOf(this);
        }
        return name == null ? "N" : name;
    }

    public int nextSequence() {
        // Example: sequence 4 becomes 5, which is returned and stored.
        sequence++;
        touch();
        return sequence;
    }

    Knoten getTrash() {
        // A new trash node lowers the node count in stats by one when it is made.
        if (!ObjectDomain.isEmptyRef(trashRef)) {
            return trashRef.get();
        }
        Knoten trash = new Knoten(this);
        trashRef = trash.ref();
        getStats().addNodes(-1);
        touch();
        return trash;
    }

    Reminders getReminders() {
        // Made on first use; Operations.refreshReminders only updates an existing one.
        Reminders reminders = ObjectDomain.resolve(remindersRef);
        if (reminders != null) {
            return reminders;
        }
        Reminders created = new Reminders(getDomain());
        remindersRef = created.ref();
        touch();
        return created;
    }

    SyncOptions getSyncOptions() {
        // Made on first use; initDefaults calls this so every vault has options.
        SyncOptions syncOptions = ObjectDomain.resolve(syncOptionsRef);
        if (syncOptions != null) {
            return syncOptions;
        }
        SyncOptions created = new SyncOptions(getDomain());
        syncOptionsRef = created.ref();
        touch();
        return created;
    }

    MailConversation.ThreadGroup getOtherThreadGroup() {
        // Second thread group, made on first use; Operations.hasMailWork prunes and checks it.
        MailConversation.ThreadGroup group = ObjectDomain.resolve(otherThreadGroupRef);
        if (group != null) {
            return group;
        }
        MailConversation.ThreadGroup created = new MailConversation.ThreadGroup(getDomain());
        otherThreadGroupRef = created.ref();
        touch();
        return created;
    }

    void clearTargets() {
        // Empties all seven target slots; setSlot leaves a slot alone when it is already past the
        // table's end.
        for (int index = 0; index < SlotCodes.TARGETS.length; index++) {
            setSlot(SlotCodes.TARGETS[index], (Knoten) null);
        }
    }

    public static Knoten liveOrNull(Knoten node) {
        // Null for a missing node or one that is no longer live.
        return node == null || !node.isLive() ? null : node;
    }

    void finish(boolean silent) {
        // A silent finish neither stops the notifier nor tells listeners about the close.
        if (!silent) {
            notifier.stop();
            for (SyncListener listener : listeners.items) {
                listener.onClosed();
            }
        }
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    /**
     * A null node is deletable. The root and undo nodes are not, nor is the credential node: a
     * detached credential is put back at the end of the root (index -1) and kept.
     */
    boolean isDeletable(Knoten node) {
        if (node == null) {
            return true;
        }
        if (ObjectDomain.refersTo(node, rootRef)) {
            return false;
        }
        if (ObjectDomain.refersTo(node, undoRef)) {
            return false;
        }
        if (ObjectDomain.refersTo(node, credentialRef)) {
            if (node.getParent() == null) {
                getRoot().insert(node, -1);
            }
            return false;
        }
        return true;
    }

    boolean moveToTrash(Knoten node) {
        // Only a detached node (no parent) goes to the trash, which is made when missing; the
        // result says whether it moved.
        if (node == null) {
            return false;
        }
        if (node.getParent() != null) {
            return false;
        }
        getTrash().add(node);
        return true;
    }

    public void notifyAdded(Knoten node) {
        for (SyncListener listener : listeners.items) {
            listener.onNodeAdded(node);
        }
    }

    public void setCurrent(Knoten node) {
        // Setting the node that is already current does nothing; otherwise the old one is closed
        // before the switch and listeners hear onCurrentChanged.
        if (BaseStream.sameRef(BaseStream.toRef(node), currentRef)) {
            return;
        }
        Knoten current = getCurrent();
        if (current != null) {
            current.close();
        }
        currentRef = BaseStream.toRef(node);
        notifyCurrentChanged();
        touch();
    }

    @Override
    protected void onLoaded() {
        ObjectDomain store = getDomain();
        attachStore((ParoleMessage) store);
        if (ObjectDomain.isNilUuid(id)) {
            id = UUID.randomUUID();
            touch();
        }
        // Syncing resumes after a load exactly when a journal was stored.
        active = !ObjectDomain.isEmptyRef(journalRef);
        if (tokens == null) {
            tokens = new WrappedList<>();
            NullToken nullToken = new NullToken(store);
            tokens.add(nullToken);
            // hasPassword sees only the NullToken here, so at level 2 or above it is false and a
            // PlainToken is appended; below level 2, lockType above 0 rebuilds the PasswordToken
            // from lockType and seed at index 0.
            if (hasPassword()) {
                tokens.add(0, PasswordToken.restore(store, lockType, seed));
            } else {
                tokens.add(new PlainToken(store));
            }
            touch();
        }
        if (lists == null) {
            lists = new WrappedList<>();
            touch();
        }
        if (currentListRef == null) {
            // Built bound to the main token that was just settled above.
            currentListRef = new VaultItem(store, ObjectDomain.refOf(getToken())).ref();
            touch();
        }
        if (slots == null) {
            slots = new WrappedList<>();
            touch();
        }
        if (stats == null) {
            stats = new Stats(this);
            touch();
        }
        // The back link is transient, so a loaded Stats needs it before addNodes and the other
        // counters can touch the vault.
        stats.vault = this;
        // A credential without a remote token gets one, keyed with the credential's key (see
        // Operations.createRemoteToken).
        if (ObjectDomain.isEmptyRef(remoteTokenRef) && !BaseStream.isMissing(credentialRef)) {
            operations.createRemoteToken(ObjectDomain.resolve(credentialRef));
        }
    }

    @Override
    protected void beforeWrite() {
        super.beforeWrite();
    }

    public boolean isEditable() {
        // Editing needs a domain, an unlocked domain and a usable main token.
        return isWritable() && !isStoreLocked() && isUnlocked();
    }

    public boolean hasActiveList() {
        // Same test as getActiveList, but it reads lists through getLists.
        for (Iterator<VaultItem> iterator = getLists().iterator(); iterator.hasNext();) {
            VaultItem list = iterator.next();
            if (list.isSyncable()) {
                return true;
            }
        }
        return false;
    }

    public boolean canUndo() {
        // False when the vault has no undo stack or no domain.
        UndoStack undo = findUndo();
        return undo != null && undo.canUndo();
    }

    public boolean canRedo() {
        UndoStack undo = findUndo();
        return undo != null && undo.canRedo();
    }

    public boolean canRepeat() {
        UndoStack undo = findUndo();
        return undo != null && undo.canRepeat();
    }

    void settlePending() {
        // The pending bit is cleared only once the fetch queue has no work, background work
        // included (hasWork(true)).
        if (hasPendingFlag() && !getFetchQueue().hasWork(true)) {
            clearPendingFlag();
        }
    }

    public void compact() {
        // Drops empty entries from slots and lists, touching only when either changed; prepareSave
        // calls it before every write.
        WrappedList<Knoten> allSlots = slots;
        if (allSlots != null && allSlots.prune(false)) {
            touch();
        }
        WrappedList<VaultItem> allLists = lists;
        if (allLists != null && allLists.prune(true)) {
            touch();
        }
    }

    public boolean isRedirected(int slot) {
        // Example: slot 14 is SOURCES[1], so this tests bit 1 (value 2); slots that are not
        // sources give false.
        int index = redirectIndex(slot);
        return index >= 0 && (1 << index & redirectMask) != 0;
    }

    public boolean leaveSync(boolean force) {
        // Leaving a sync returns false when no journal is active.
        if (!active) {
            return false;
        }
        if (hasPassword()) {
            ObjectDomain.isEmptyRef(deviceKeyRef);
        }
        // A fresh current list bound to the main token replaces the old one, so earlier local
        // changes are no longer stamped with the old list.
        VaultItem list = new VaultItem(getDomain(), ObjectDomain.refOf(getToken()));
        list.initTag();
        currentListRef = list.ref();
        journalRef.get().delete();
        journalRef = null;
        active = false;
        // Every synced list is released with mode 2 and then dropped; a new id follows, so the
        // vault no longer matches its server copy.
        for (Iterator<VaultItem> iterator = lists.iterator(); iterator.hasNext();) {
            VaultItem item = iterator.next();
            item.release((byte) 2);
        }
        lists.clear();
        id = UUID.randomUUID();
        getRoot().setList(currentListRef, true);
        // The domain checkpoints after the list swap and before the credential, profile and server
        // keys are dropped.
        getDomain().checkpoint();
        Credential credential = ObjectDomain.resolve(credentialRef);
        if (credential != null) {
            credential.release((byte) 2);
            credentialRef = null;
        }
        Profile profile = ObjectDomain.resolve(profileRef);
        if (profile != null) {
            profile.delete();
            profileRef = null;
        }
        serverKeyRef = null;
        serverKeyAccessRef = null;
        remoteTokenRef = null;
        WrappedList<Note> selected = selection;
        if (selected != null) {
            selected.clear();
        }
        // The current list is reset to zeros last, once every server link is gone.
        getCurrentList().reset(0L, 0L);
        touch();
        return true;
    }

    public boolean hasOptions(int mask) {
        // Every bit of mask must be set. Example: options 0x500 and mask 0x400 give true; mask
        // 0x300 gives false.
        return (options & mask) == mask;
    }

    private boolean isPlainToken(Token token) {
        return token instanceof PlainToken || token instanceof NullToken;
    }

    void setFlags(byte flags) {
        // Setting the same flags again does not touch.
        if (this.flags == flags) {
            return;
        }
        this.flags = flags;
        touch();
    }

    public Token getUsableToken(boolean create) {
        // The main token when it is usable, else the device key as a token. With create, a missing
        // device key is made; without it the result may be null.
        Token token = getToken();
        if (token.isUsable(false)) {
            return token;
        }
        Token keyToken = ObjectDomain.resolve(deviceKeyRef);
        if (keyToken == null && create) {
            return getDeviceKey();
        }
        return keyToken;
    }

    public void setOptions(int options) {
        // The old and new values are handed to opQueue before the field changes, so the journal
        // records the change; an equal value does nothing.
        int old = this.options;
        if (old == options) {
            return;
        }
        opQueue.optionsChanged(old, options);
        this.options = options;
        touch();
    }

    void notifyNodeState(Knoten node) {
        for (SyncListener listener : listeners.items) {
            listener.onStateChanged(node);
        }
    }

    // position of the slot among the redirectable ones, or -1
    private int redirectIndex(int slot) {
        // Example: slot 40 gives 2 and slot 8 gives -1; slots outside 0..47 skip the search.
        if (slot >= 0 && slot <= 47) {
            for (int index = 0; index < SlotCodes.SOURCES.length; index++) {
                if (SlotCodes.SOURCES[index] == slot) {
                    return index;
                }
            }
        }
        return -1;
    }

    void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    public ObjectDomain.Ref<Knoten> getSlotRef(int index) {
        // Outside 0..47 or past the end of the table the result is null.
        if (index >= 0 && index <= 47) {
            if (index >= slots.size()) {
                return null;
            }
            return slots.canRemove(index);
        }
        return null;
    }

    public Knoten getResolvedSlot(int slot) {
        // Example: with bit 1 set, slot 14 reads slot 15; without it, or for a slot that is not a
        // source, the slot itself is read.
        int index = redirectIndex(slot);
        if (index < 0) {
            return getSlot(slot);
        }
        if ((redirectMask & 1 << index) == 0) {
            return getSlot(slot);
        }
        return getSlot(SlotCodes.TARGETS[index]);
    }

    void removeList(ObjectDomain.Ref<VaultItem> ref) {
        // The list's journal view is detached after removal, so its entries stop tying the journal
        // to it.
        VaultItem list = ObjectDomain.resolve(ref);
        lists.remove(list);
        new JournalView(list).detach();
    }

    /**
     * Records a created node while active and returns the current list ref either way. Creating
     * the node that the last entry already names only restamps that entry with the current list,
     * so repeated calls do not stack duplicates.
     */
    ObjectDomain.Ref<VaultItem> journalCreated(Knoten node) {
        if (node instanceof ValueNode) {
            changeCount++;
        }
        if (!active) {
            return currentListRef;
        }
        Journal journal = journalRef.get();
        JournalEntry last = journal.last();
        if (last instanceof Ops.NodeCreated) {
            Ops.NodeCreated created = (Ops.NodeCreated) last;
            if (ObjectDomain.refersTo(node, created.node)) {
                created.setList(currentListRef);
                return currentListRef;
            }
        }
        journal.append(new Ops.NodeCreated(node));
        return currentListRef;
    }

    void journalDeleted(Knoten node) {
        // Only value nodes raise changeCount; the journal entry is written only while active.
        if (node instanceof ValueNode) {
            changeCount++;
        }
        if (!active) {
            return;
        }
        journalRef.get().append(new Ops.NodeDeleted(node));
    }

    public void setDefaultRedirected(boolean on) {
        setRedirected(9, on);
    }

    public void setRedirected(int slot, boolean on) {
        // Sources only; any other slot is ignored.
        int index = redirectIndex(slot);
        if (index < 0) {
            return;
        }
        int bit = 1 << index;
        // Reads as ((redirectMask & bit) != 0) == on, so asking for the current state returns
        // without touching.
        if ((redirectMask & bit) != 0 == on) {
            return;
        }
        // XOR flips the one bit. Turning redirection on also has SlotFactory link the source slot
        // to its target; turning it off only clears the bit.
        redirectMask ^= bit;
        touch();
        if (!on) {
            return;
        }
        new SlotFactory(this).redirect(SlotCodes.SOURCES[index], SlotCodes.TARGETS[index]);
    }

    private void attachStore(ParoleMessage store) {
        // Both constructors and onLoaded call this, so each instance gets its own notifier and the
        // store's listener list.
        notifier = new AttachedNotifier();
        listeners = store.getListeners();
    }

    void pushToken(Token token) {
        // The new token becomes main at index 0; earlier tokens stay in the list, where refresh
        // maps them to it.
        if (token == null) {
            return;
        }
        tokens.add(0, token);
        touch();
    }

    public SyncResult queryStatus(boolean background) {
        // NONE when no Replicator can be built: not active, no syncable list, or no endpoint or
        // transport for its server.
        Replicator replicator = newSyncer(getActiveList(), false);
        if (replicator == null) {
            return SyncResult.NONE;
        }
        SyncResult result = replicator.probe(background);
        return result == null ? SyncResult.NONE : result;
    }

    void setLastSynced(ObjectDomain.Ref<VaultItem> ref) {
        // An empty ref is ignored, so an earlier value stays.
        if (ObjectDomain.isEmptyRef(ref)) {
            return;
        }
        lastSyncedListRef = ref;
    }

    void addListener(SyncListener listener) {
        // Ignores null and a listener that is already registered, so each is called once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static boolean isLongEnough(String password) {
        // Example: "abc" is too short, "abcd" passes; null is rejected.
        return password != null && password.length() >= 4;
    }

    /**
     * Passes a null status through. Below level 2, a non-null status also schedules a pending
     * action with its key and time; listeners are told in every case.
     */
    private SyncStatus applySyncStatus(SyncStatus status) {
        if (status == null) {
            return null;
        }
        if (level < 2) {
            addPendingAction(status);
        }
        notifyStateChanged();
        threadGroupReady();
        return status;
    }

    public void setOption(int mask, boolean on) {
        // Example: options 0x100 with setOption(0x400, true) gives 0x500; with false it clears
        // 0x400 and keeps 0x100.
        setOptions(on ? mask | options : ~mask & options);
    }

    void setDirty(boolean dirty) {
        // Touches only on a real change.
        if (this.dirty == dirty) {
            return;
        }
        this.dirty = dirty;
        touch();
    }

    public Note findNote(VaultItem list) {
        // Uses the current list's filter for that list, else a note from the ordering
        // (createNote); null list gives null.
        if (list == null) {
            return null;
        }
        Note note = getCurrentList().getFilterFor(list);
        return note == null ? createNote(list) : note;
    }

    public boolean isRegularNode(Knoten node) {
        // Null and credential nodes are not regular.
        if (node == null) {
            return false;
        }
        return !(node instanceof Credential);
    }

    public Knoten getSlot(int index) {
        // Outside 0..47 or past the table's end gives null, so an unset slot reads as null.
        if (index >= 0 && index <= 47) {
            if (index >= slots.size()) {
                return null;
            }
            return slots.get(index);
        }
        return null;
    }

    /** Opens the vault for millis ms (0 or less: until locked); null when the password is wrong. */
    public SyncStatus unlockWithPassword(String password, int millis) {
        // A main token that is not a PasswordToken also gives null.
        Token token = getToken();
        if (!(token instanceof PasswordToken)) {
            return null;
        }
        return applySyncStatus(((PasswordToken) token).unlock(password, millis));
    }

    /**
     * Records a restore as NodeRestored followed by NodeCreated, in that order, so a peer sees the
     * node come back before it is placed.
     */
    void journalRestored(Knoten node) {
        if (node instanceof ValueNode) {
            changeCount++;
        }
        if (!active) {
            return;
        }
        journalRef.get().append(new Ops.NodeRestored(node));
        journalRef.get().append(new Ops.NodeCreated(node));
    }

    /**
     * Indices outside 0..47 are ignored. Example: table size 3, setSlot(5, n) pads 3 and 4 with
     * empty wrappers and appends n at 5; setSlot(5, null) on size 3 does nothing. Setting the same
     * node does nothing; any other change touches and is journaled unless the slot is a
     * redirection target.
     */
    public void setSlot(int index, Knoten node) {
        if (index >= 0 && index <= 47) {
            if (index > slots.size() && node == null) {
                return;
            }
            while (index > slots.size()) {
                slots.addWrapper((ObjectDomain.Ref) null);
            }
            if (index >= slots.size()) {
                if (node == null) {
                    return;
                }
                slots.add(node);
            } else {
                if (node == slots.get(index)) {
                    return;
                }
                slots.set(index, node);
            }
            touch();
            journalSlot(index, node);
        }
    }

    void setCurrentListRef(ObjectDomain.Ref<VaultItem> ref) {
        // Unlike getCurrentListRef this takes any ref, even an empty one.
        currentListRef = ref;
        touch();
    }

    /**
     * Used by Serializer.create; only transient helpers are built here, while read fills the
     * stored fields and onLoaded fills the rest.
     */
    protected SyncVault(Context3 context) {
        super(context, true);
        new ArrayList<>();
        opQueue = new OpQueue();
        operations = new Operations();
    }

    /**
     * Chooses the token to use for one that a value names. Examples: the device key gives the main
     * token when it is usable, else the device key; a token outside the vault's list is returned
     * unchanged; one of the vault's older tokens gives the usable main token, else the device key,
     * else itself.
     */
    public Token pickToken(Token token) {
        if (token == null) {
            return null;
        }
        Token keyToken = ObjectDomain.resolve(deviceKeyRef);
        Token current = getToken();
        if (token == keyToken) {
            return current.isUsable(false) ? current : token;
        }
        if (tokens.indexOf(token) < 0) {
            return token;
        }
        if (current.isUsable(false)) {
            return current;
        }
        return keyToken != null ? keyToken : token;
    }

    /**
     * Example, mode 1: no credential gives 3, one with flag 26 gives 2, flag 25 gives 4, otherwise
     * 3. Mode 0 gives 2 with flag 26, else 4; mode 2 gives 4 with flag 25, else 2; any other mode
     * gives 2.
     */
    public byte accessLevel(ObjectDomain.Ref<Credential> ref) {
        boolean present = !ObjectDomain.isEmptyRef(ref);
        byte mode = credentialMode;
        if (mode != 0) {
            if (mode != 1) {
                if (mode != 2) {
                    return 2;
                }
                if (present && credentialHas(ref, 25)) {
                    return 4;
                }
                return 2;
            }
            if (!present) {
                return 3;
            }
            if (credentialHas(ref, 26)) {
                return 2;
            }
            if (credentialHas(ref, 25)) {
                return 4;
            }
            return 3;
        }
        if (present && credentialHas(ref, 26)) {
            return 2;
        }
        return 4;
    }

    void setDeviceKeys(ObjectDomain.Ref<DeviceKey> deviceKeyRef, ObjectDomain.Ref<KeyAccess> keyAccessRef) {
        // Replaces both refs together so the key and its access stay a pair.
        this.deviceKeyRef = deviceKeyRef;
        this.keyAccessRef = keyAccessRef;
        touch();
    }

    /**
     * The token that stands for source now: the main token when source is one of the vault's
     * older tokens (a password was changed), else source.
     */
    public Token refresh(Token source) {
        // Unchanged when source is null, already the main token, or when there is no main token.
        Token main = getToken();
        if (source == null || main == null || source == main) {
            return source;
        }
        return tokens != null && tokens.contains(source) ? main : source;
    }

    /** The access to protected values now: reading while unlocked, writing while also writable. */
    public Permission recryptAll() {
        // The lambda reads the vault's state on each call, so a later lock or unlock is seen by
        // permissions handed out earlier.
        return write -> isUnlocked() && (!write || isWritable());
    }

    /** The title of the node in slot, e.g. the name that a new folder of that kind takes. */
    public String getText(int slot) {
        Knoten node = getSlot(slot);
        return node == null ? null : node.getTitle();
    }

    /**
     * How the vault stands with its servers: No without a syncing list, Pendings while a list
     * has items waiting to go, else Synced.
     */
    public SyncState getSyncState(boolean background) {
        boolean any = false;
        // The first syncable list with queued outgoing items gives Pendings at once; the
        // background flag plays no part.
        for (VaultItem list : lists) {
            if (!list.isSyncable()) {
                continue;
            }
            any = true;
            if (!list.getOutgoing().isEmpty()) {
                return SyncState.Pendings;
            }
        }
        return any ? SyncState.Synced : SyncState.No;
    }

    /** The profile records of the whole vault, beside those that each node keeps. */
    public Knoten.ProfileList getOrCreateVault() {
        // The record list is made once and touched; each call wraps it in a new ProfileList.
        if (profileRecords == null) {
            profileRecords = new WrappedList<ProfileRecord>();
            touch();
        }
        return new Knoten.ProfileList(this, profileRecords);
    }

    public Note createNote(VaultItem list) {
        // The ordering's first note for that list; ListProvider backs it with the selection.
        return getNoteOrdering().findFirstIn(list);
    }

    private void addPendingAction(SyncStatus status) {
        // Nothing is queued for a null status or while there is no root.
        if (status == null) {
            return;
        }
        Knoten root = getRoot();
        if (root == null) {
            return;
        }
        pendingActions.add(new PendingAction(root, status.getKey(), status.getTime()));
    }

    void journalUpdated(Knoten node) {
        // Appends an update for the node's ref while active; unlike journalCreated there is no
        // merge.
        if (!active) {
            return;
        }
        journalRef.get().append(new Ops.NodeUpdated(ObjectDomain.refOf(node)));
    }

    void setLevel(byte level) {
        // A change touches and tells listeners; equal values do nothing.
        if (this.level == level) {
            return;
        }
        this.level = level;
        touch();
        notifyChanged();
    }

    public SyncStatus unlockWith(SyncRequest request) {
        // A null request, or a main token that is not a PasswordToken, gives null.
        if (request == null) {
            return null;
        }
        Token token = getToken();
        if (!(token instanceof PasswordToken)) {
            return null;
        }
        return applySyncStatus(((PasswordToken) token).unlockWith(request));
    }

    void addList(VaultItem list) {
        // Starting the journal first means adding the first list turns on change recording.
        startJournal();
        lists.add(list);
        touch();
    }

    /** Adds a list that is not listed yet; one already listed (a put's start page) stays listed once. */
    void attachList(VaultItem list) {
        if (!lists.contains(list)) {
            addList(list);
        }
    }

    final void removePendingAction(PendingAction action) {
        // Listeners are told only when the action was actually in the list.
        if (pendingActions.remove(action)) {
            notifyStateChanged();
        }
    }

    public VaultItem findListById(UUID uuid) {
        // Compares each ref's uuid and resolves only the match; a nil uuid gives null at once.
        if (FileNames.isNil(uuid)) {
            return null;
        }
        for (ObjectDomain.Ref<VaultItem> ref : lists.markDirty()) {
            if (FileNames.sameUuid(uuid, ref.getUuid())) {
                return ObjectDomain.resolve(ref);
            }
        }
        return null;
    }

    void appendToken(Token token) {
        if (token == null) {
            return;
        }
        // Inserts just before the last token. Example: [Pwd, Null] becomes [Pwd, X, Null]; an
        // empty list gets X at index 0.
        int index = Math.max(0, tokens.size() - 1);
        tokens.add(index, token);
        touch();
    }

    boolean recordUndo(Knoten node, boolean merge) {
        // Nodes from another vault are refused; recording creates the undo stack when needed.
        if (node == null) {
            return false;
        }
        if (node.getVault() != this) {
            return false;
        }
        changeCount++;
        return getUndo().record(node, merge);
    }

    public VaultItem findListByName(String name) {
        // Matches by server name; an empty name gives null.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        for (Iterator<VaultItem> iterator = lists.iterator(); iterator.hasNext();) {
            VaultItem list = iterator.next();
            if (StringUtils.equal(name, list.getServerName())) {
                return list;
            }
        }
        return null;
    }

    public boolean setPassword(String password) {
        // Password of type 21 (see setTypedPassword).
        return setTypedPassword(21, password);
    }

    // true if the node was updated in the journal after the source list marker
    boolean wasSentFrom(Knoten node) {
        // Needs an active journal and a resolvable source list; otherwise false.
        if (!active) {
            return false;
        }
        if (ObjectDomain.isEmptyRef(sourceListRef)) {
            return false;
        }
        Journal.Cursor cursor = new Journal.Cursor(journalRef.get());
        VaultItem source = ObjectDomain.resolve(sourceListRef);
        if (source == null) {
            return false;
        }
        while (true) {
            JournalEntry entry = cursor.current();
            if (entry == null) {
                return false;
            }
            // Only the first marker for the source counts: from there the cursor runs forward
            // until a NodeUpdated for this node, or the end, which gives false.
            if (entry instanceof ListMarker && ((ListMarker) entry).isFor(source)) {
                JournalEntry next;
                do {
                    next = cursor.advance();
                    if (next == null) {
                        return false;
                    }
                } while (!(next instanceof Ops.NodeUpdated) || !((Ops.NodeUpdated) next).concerns(node));
                return true;
            }
            cursor.advance();
        }
    }

    /**
     * Replaces the main token with a PasswordToken built from the password. It needs at least four
     * characters and a derived key. A current PasswordToken must have a status, and its key hands
     * over to the new one through a KeyTransition. A PlainToken or NullToken is simply covered;
     * any other main token refuses. The old token stays in the list behind the new one.
     */
    public boolean setTypedPassword(int type, String password) {
        if (!isLongEnough(password)) {
            return false;
        }
        Token token = getToken();
        PassKey passKey = PasswordToken.deriveKey(type, password);
        if (passKey == null) {
            return false;
        }
        DeviceKey deviceKey = ObjectDomain.resolve(deviceKeyRef);
        boolean hadPassword = token instanceof PasswordToken;
        KeyTransition transition = null;
        PasswordToken current;
        if (hadPassword) {
            current = (PasswordToken) token;
            // A password token without a status cannot supply the old key for the transition, so
            // the change is refused.
            if (current.getStatus() == null) {
                return false;
            }
            if (deviceKey != null) {
                deviceKey.getKey(false);
            }
        } else {
            if (!(token instanceof PlainToken) && !(token instanceof NullToken)) {
                return false;
            }
            current = null;
        }
        if (current != null) {
            transition = KeyTransition.create(current.getStatus().getKey(), passKey);
            if (transition == null) {
                return false;
            }
        }
        PasswordToken next = new PasswordToken(getDomain());
        next.setKey(passKey, password);
        if (transition != null) {
            current.handOver(next, transition.getData());
        }
        tokens.add(0, next);
        // The token list is not stored: the vault keeps the lock type and seed that restore it.
        lockType = next.getStrength();
        seed = next.toSeed();
        touch();
        // Journals the replacement while active; with no previous PasswordToken nothing is
        // recorded.
        opQueue.tokenReplaced(current, next);
        return true;
    }

    private void journalSlot(int index, Knoten node) {
        // Untracked slots (the redirection targets) do not go into the journal.
        if (!active) {
            return;
        }
        if (!SlotCodes.isTracked(index)) {
            return;
        }
        journalRef.get().append(new Ops.SlotSet(getDomain(), node, index));
    }

    /**
     * Listeners hear about the insert even when the journal is off. Inserts into the parent that
     * the last NodeMoved names are added to that entry and restamped with the current list, so a
     * run of inserts into one parent becomes one entry.
     */
    void journalInserted(Knoten node, Knoten parent, int index) {
        notifyChanged();
        if (node instanceof ValueNode) {
            changeCount++;
        }
        if (!active) {
            return;
        }
        Journal journal = journalRef.get();
        JournalEntry last = journal.last();
        if (last instanceof Ops.NodeMoved) {
            Ops.NodeMoved moved = (Ops.NodeMoved) last;
            if (ObjectDomain.refersTo(parent, moved.target)) {
                moved.setList(currentListRef);
                moved.add(node, index);
                return;
            }
        }
        journal.append(new Ops.NodeMoved(node, parent, index));
    }

    public static void setNamer(Namer namer) {
        // Static, so the namer serves every vault in the process.
        SyncVault.namer = namer;
    }

    public Accessor newAccessor(UUID uuid) {
        // Accessor for the entry with that id in each list.
        return new Accessor(uuid);
    }

    void journalLinked(Knoten node, Knoten target, boolean flag) {
        // Appended only while active.
        if (!active) {
            return;
        }
        journalRef.get().append(new Ops.NodeLinked(node, target, flag));
    }

    void journalPlaced(Knoten node, Knoten parent, int index) {
        // Counts every placed node, not only value nodes; while active a new NodeMoved is always
        // appended, with no merge.
        changeCount++;
        if (!active) {
            return;
        }
        journalRef.get().append(new Ops.NodeMoved(node, parent, index));
    }

    void journalListMarked(VaultItem list) {
        // A start marker (true) and an end marker (false) back to back; wasSentFrom and
        // logProtocol look for these.
        if (!active) {
            return;
        }
        Journal journal = journalRef.get();
        journal.append(new ListMarker(list, true));
        journal.append(new ListMarker(list, false));
    }

    private SyncState syncList(VaultItem list, boolean background) throws VersionException, SyncAbortedException, IOException {
        // No Replicator means No. Synced and Pendings both clear the pending bit; Some and
        // ServerError leave it.
        Replicator replicator = newSyncer(list, background);
        if (replicator == null) {
            return SyncState.No;
        }
        SyncState state = replicator.run();
        if (state == SyncState.Synced || state == SyncState.Pendings) {
            clearPendingFlag();
        }
        return state;
    }

    SyncState serve(VaultItem list, ObjectDomain.ReplicationSession incoming) throws VersionException, SyncAbortedException, IOException {
        // Server side: the same preparation as runSync, then a Replicator over the incoming
        // session, which takes the runServe path.
        prepareSync();
        return new Replicator(list, incoming).run();
    }

    boolean confirm(ActionHandlers.SyncMessage control, ObjectDomain.ReplicationSession incoming) {
        // Acknowledges a round for the list named in control; see Replicator.confirm.
        return new Replicator(ObjectDomain.resolve(control.item), incoming).confirm(control);
    }

    void dropCounters(Counters counters) {
        // Only tracked counters are queued, as Removed, for the next fetch.
        if (counters != null && counters.isTracked()) {
            getFetchQueue().add(counters, FetchQueue.Kind.Removed);
        }
    }

    private Replicator newSyncer(VaultItem list, boolean background) {
        // Needs an active journal, a syncable list, an endpoint for its server name and a
        // transport opened with the vault's uuid; otherwise null.
        if (active && list != null) {
            if (!list.isSyncable()) {
                return null;
            }
            Endpoints.Entry endpoint = Endpoints.lookup(list.getServerName());
            if (endpoint == null) {
                return null;
            }
            Transport transport = endpoint.open(getOrCreateUuid());
            if (transport == null) {
                return null;
            }
            // The current list's attachment wraps the transport, and SenderTransport adds the list
            // owner's token before Replicator uses it.
            Transport wrapped = getCurrentList().getAttachment().wrap(transport);
            SenderTransport sender = new SenderTransport(wrapped, list.getOwner());
            return new Replicator(list, sender, background);
        }
        return null;
    }

    public SyncState syncListed(ArrayList<String> names) throws VersionException, SyncAbortedException, IOException {
        // Only lists whose server name is among names are synced.
        return runSync(names, false);
    }

    /**
     * Syncs each list (filtered by server name when names is given) and merges the results.
     * Precedence: nothing synced gives No, then Pendings, then ServerError, then Some, else
     * Synced. Example: A Synced and B Some give synced=1 and partial=1, so the trash stays and the
     * result is Some.
     */
    public SyncState runSync(ArrayList<String> names, boolean background) throws VersionException, SyncAbortedException, IOException {
        prepareSync();
        int synced = 0;
        int partial = 0;
        int pendings = 0;
        int failed = 0;
        // Iterates a copy, so lists can change while a sync runs.
        for (Iterator iterator = new ArrayList<>(lists).iterator(); iterator.hasNext();) {
            VaultItem list = (VaultItem) iterator.next();
            if (names != null) {
                String name = list.getServerName();
                if (StringUtils.isEmpty(name) || !names.contains(name)) {
                    continue;
                }
            }
            SyncState state = syncList(list, background);
            lastSyncedListRef = null;
            // Flags are ORed across lists, so one Pendings or Some list marks the whole run.
            synced |= state != SyncState.No ? 1 : 0;
            pendings |= state == SyncState.Pendings ? 1 : 0;
            partial |= state == SyncState.Some ? 1 : 0;
            if (state == SyncState.ServerError) {
                Log.e("Baum", "Error on Server" + list.getServerName());
                // A server error is logged and posted as an unhandled error, and the other lists
                // still sync.
                TaskManager.postUnhandledError(new Exception(list.getLastError()));
                failed = 1;
            }
        }
        if (synced != 0) {
            if (partial == 0) {
                // The trash is emptied only when every synced list finished fully, so deletions
                // are purged only after each server has taken them.
                emptyTrash();
            }
            trimUndo();
            if (!ObjectDomain.isEmptyRef(aliasBookRef)) {
                getAliasBook().refresh();
            }
            // Progress code 2 spans the flush and code 3 marks it done, as in runSession.
            progress.setCode(2);
            getDomain().flush();
            progress.setCode(3);
        }
        // Listeners are told even when nothing synced.
        notifyChanged();
        notifyStateChanged();
        if (synced == 0) {
            return SyncState.No;
        }
        if (pendings != 0) {
            return SyncState.Pendings;
        }
        if (failed != 0) {
            return SyncState.ServerError;
        }
        if (partial == 0) {
            return SyncState.Synced;
        }
        return SyncState.Some;
    }

    private boolean credentialHas(ObjectDomain.Ref<Credential> ref, int flag) {
        // False for a missing credential.
        Knoten node = (Credential) ObjectDomain.resolve(ref);
        return node != null && node.hasFlag(flag);
    }

    public boolean requestCounters(Counters counters) {
        // Only active counters are requested, through the first syncable list's server.
        boolean requested = false;
        if (counters != null && counters.isActive()) {
            Replicator replicator = newSyncer(getActiveList(), false);
            if (replicator != null && replicator.requestCounters(counters)) {
                requested = true;
            }
        }
        return requested;
    }

    void setSelection(WrappedList<Note> selection) {
        // Sets the field without touch(), unlike the other setters.
        this.selection = selection;
    }

    public void addToSelection(Note note, boolean announce) {
        // The note goes through the ordering, which refuses notes outside the current folder; a
        // NoteSelected is posted only when it was taken and announce is set.
        if (!getNoteOrdering().add(note, false)) {
            return;
        }
        if (announce) {
            new Ops.NoteSelected(note, true).post();
        }
    }

    /**
     * Appends each note of source not yet in notes; with a list, notes that do not belong to it
     * are skipped. A null source adds nothing.
     */
    private void addNotes(WrappedList<Note> source, ArrayList<Note> notes, VaultItem list) {
        if (source == null) {
            return;
        }
        for (Iterator<Note> iterator = source.iterator(); iterator.hasNext();) {
            Note note = iterator.next();
            if (list != null && !note.belongsTo(list) || notes.contains(note)) {
                continue;
            }
            notes.add(note);
        }
    }

    public void update() {}

    /**
     * The cast to T is unchecked and erased, so any Throwable is thrown as is; the declared
     * RuntimeException return lets callers write "throw sneakyThrow(x)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Type id 1 in reference mode: writes the BaseStream parent's fields, then nine of the vault's
     * fields in a fixed order that read must mirror. Everything else is restored through the
     * Persist annotations or by onLoaded.
     */
    public static class Serializer extends SerializerBase<SyncVault> {
        private app.hydrate.Serializer<ObjectDomain.Ref<Knoten>> refCodec;
        private app.hydrate.Serializer<Integer> intCodec;
        private app.hydrate.Serializer<UUID> uuidCodec;
        private app.hydrate.Serializer<byte[]> bytesCodec;
        private app.hydrate.Serializer<ObjectDomain.Ref<Journal>> journalCodec;

        public Serializer() {
            super((short) 1, SyncVault.class);
            setMode(ReferenceMode.REFERENCE);
        }

        @Override
        protected void initFields() {
            // The fields must be set up before write and read use them; refCodec and journalCodec
            // share one type code.
            setParent(field((short) -36, BaseStream.class));
            refCodec = field((short) -34, ObjectDomain.Ref.class);
            intCodec = field((short) -9, int.class);
            uuidCodec = field((short) -30, UUID.class);
            bytesCodec = field((short) -20, byte[].class);
            journalCodec = field((short) -34, ObjectDomain.Ref.class);
        }

        @Override
        public void write(ObjectWriter writer, SyncVault vault) {
            // A null vault cannot be written.
            if (vault == null) {
                throw new NullPointerException();
            }
            getParent().writeFields(writer, vault);
            refCodec.write(writer, vault.baseRef);
            intCodec.write(writer, vault.lockType);
            uuidCodec.write(writer, vault.id);
            intCodec.write(writer, vault.sequence);
            bytesCodec.write(writer, vault.seed);
            journalCodec.write(writer, vault.journalRef);
            refCodec.write(writer, vault.rootRef);
            refCodec.write(writer, vault.currentRef);
            intCodec.write(writer, vault.minLevel);
        }

        @Override
        protected void read(Input reader, SyncVault vault) {
            // Same order as write: baseRef, lockType, id, sequence, seed, journalRef, rootRef,
            // currentRef, minLevel; changing one side alone misaligns every later value.
            vault.baseRef = refCodec.readValue(reader);
            vault.lockType = intCodec.readValue(reader);
            vault.id = uuidCodec.readValue(reader);
            vault.sequence = intCodec.readValue(reader);
            vault.seed = bytesCodec.readValue(reader);
            vault.journalRef = journalCodec.readValue(reader);
            vault.rootRef = refCodec.readValue(reader);
            vault.currentRef = refCodec.readValue(reader);
            vault.minLevel = intCodec.readValue(reader);
        }

        @Override
        protected SyncVault create(Input reader) {
            // The context constructor leaves the stored fields for read to fill.
            return new SyncVault(reader.context);
        }
    }

    // a transport that also names the sending token
    private static class SenderTransport implements Transport, TokenProvider {
        private Transport inner;
        private Token sender;

        /**
         * process forwards bytes unchanged; getToken reports the owner token of the list being
         * synced.
         */
        public SenderTransport(Transport inner, Token sender) {
            this.inner = inner;
            this.sender = sender;
        }

        @Override
        public Token getToken() {
            return sender;
        }

        @Override
        public byte[] process(byte[] data) {
            return inner.process(data);
        }
    }

    // replicates the journal of this vault with one list on a server
    private class Replicator extends ObjectDomain.ReplicationBuilder {
        /**
         * ackCursor marks the last entry the peer acknowledged and sendCursor the last one sent;
         * commitRound moves the first up to the second.
         */
        private Journal.Cursor ackCursor;
        private Journal.Cursor sendCursor;
        /**
         * Control 73 from a reply is kept here until dispatchTo sends it back as command 10.
         */
        private ActionHandlers.SyncMessage pendingReply;
        private boolean logging = false;
        /**
         * Set by replies 75 and 76 and cleared by 78 or by an ack request; with nothing pending to
         * dispatch it lets runSession finish.
         */
        private boolean waitingReply = false;
        /**
         * Set by reply 76 and cleared by 75; it picks Pendings over Synced at the end of a
         * session.
         */
        private boolean serverPending = false;
        /**
         * Batch count right after an ack request was queued; above 0 it blocks a second request in
         * the same batch, and commit resets it.
         */
        private int retryWait = 0;
        private VaultItem peer;
        /**
         * True for the client constructor and false for the incoming-session one; it picks runSend
         * or runServe, the control code scheduleAck uses, and whether handshake runs.
         */
        private boolean sender;
        /**
         * The background flag of runSync; runSend then also takes Background items from the fetch
         * queue.
         */
        private boolean fetchAll;

        public Replicator(VaultItem peer, Transport transport, boolean fetchAll) {
            super(SyncVault.this.getDomain(), transport);
            this.peer = peer;
            sender = true;
            this.fetchAll = fetchAll;
        }

        /**
         * Treats everything sent as acknowledged; with reply the peer is also marked synced. The
         * journal view is compacted afterwards.
         */
        private void commitRound(boolean reply) {
            ackCursor.moveTo(sendCursor);
            if (reply) {
                peer.markSynced();
            }
            new JournalView(ObjectDomain.resolve(SyncVault.this.journalRef), null).compact();
        }

        /**
         * Prints each journal entry with its index, class, key and subject list, plus whether a
         * list marker starts or ends; only when logging is on.
         */
        private void logProtocol(boolean send) {
            if (!logging) {
                return;
            }
            Journal.Cursor cursor = new Journal.Cursor(SyncVault.this.journalRef.get());
            System.out.printf("-- Protokoll in %s --\r\n", SyncVault.this.getCurrentList().getUuid());
            System.out.printf("-- SyncWith %d %s --\r\n", peer.getObjectId(), peer.getUuid());
            if (sender) {
                System.out.printf("onSender\r\n");
            } else {
                System.out.printf("onServer\r\n");
            }
            int index = 0;
            while (true) {
                JournalEntry entry = cursor.current();
                if (entry == null) {
                    System.out.println("-- EOP --");
                    return;
                }
                VaultItem list = ObjectDomain.resolve(entry.getSubjectRef());
                System.out.printf("%d: %s Key %d Changing ", index, entry.getClass().getCanonicalName(), entry.getKey());
                if (list == null) {
                    System.out.print("NULL\r\n");
                } else {
                    System.out.printf("%s\r\n", list.getUuid());
                }
                if (entry instanceof ListMarker) {
                    ListMarker marker = (ListMarker) entry;
                    System.out.print(marker.isStart() ? "Start " : "End   ");
                    System.out.printf("%s\r\n", ((VaultItem) marker.getListRef().get()).getUuid());
                }
                cursor.advance();
                index++;
            }
        }

        private MessageHandler.TransferQueue newQueue() {
            // Transfer queue over this session's sink, with the same 100000 limit that isBatchFull
            // uses for size.
            return new MessageHandler.TransferQueue(domain, sink, 100000, null, false);
        }

        private void loadIter() {
            // Builds both cursors for this peer from the journal view; run and confirm stop when
            // the ack cursor comes back null.
            JournalView view = new JournalView(SyncVault.this.journalRef, peer);
            ackCursor = view.getAckCursor();
            sendCursor = view.getSendCursor();
        }

        private boolean isBatchFull() {
            // Example: 5000 messages, or 100000 size units, ends a batch in sendAll.
            return getCount() >= 5000 || getSize() >= 100000L;
        }

        /**
         * A cancel leaves the outgoing queue untouched and reports failure. Otherwise the queue is
         * cleared only after a successful transfer attempt. Only a success clears the peer's
         * pending state.
         */
        private boolean pushOutgoing() {
            if (TaskManager.isThreadCanceled()) {
                return false;
            }
            // An empty outgoing queue counts as success, so runSession goes on to send the
            // journal.
            OutgoingQueue outgoing = peer.getOutgoing();
            if (outgoing.isEmpty()) {
                return true;
            }
            MessageHandler.TransferQueue queue = newQueue();
            queue.add(outgoing.take());
            boolean sent = queue.run();
            if (sent) {
                outgoing.clear();
                peer.clearPending();
            }
            return sent;
        }

        /**
         * Client session. After the handshake and the outgoing queue, each round sends journal
         * entries (resending unacknowledged ones in the first round), adds controls and commits
         * the batch. It then reads the replies: 73 is kept, 74 confirms the round, 75 and 76
         * record the stamp and end the wait, and 78 records an error. It finishes with Synced or
         * Pendings once the server has answered and nothing is left to dispatch, and with Some on
         * cancel or after a note reply without items.
         */
        private SyncState runSession() throws VersionException, SyncAbortedException, IOException {
            if (!handshake()) {
                return SyncState.No;
            }
            if (!pushOutgoing()) {
                return SyncState.Some;
            }
            int ignoreItems = 0;
            int firstRound = 1;
            int serverError = 0;
            while (!TaskManager.isThreadCanceled()) {
                // A note reply without items in the last round ends the session: the kept reply
                // goes back in a final commit and the result is Some.
                if (ignoreItems != 0) {
                    if (dispatchPending()) {
                        commit();
                    }
                    return SyncState.Some;
                }
                SyncVault.progress.setCode(4);
                // In the first round a resend of unacknowledged entries replaces sending new ones;
                // later rounds always call sendAll.
                if (firstRound == 0 || !sendPending()) {
                    sendAll();
                }
                if (TaskManager.isThreadCanceled()) {
                    return SyncState.Some;
                }
                int expectAck;
                // An ack request was queued for this batch, so controls 9 and 16 follow, and this
                // round must end with a matching 74 or the session aborts.
                if (retryWait > 0) {
                    super.add(newControl((byte) 9));
                    super.add(newControl((byte) 16));
                    waitingReply = false;
                    expectAck = 1;
                } else {
                    // Nothing in this batch needs an ack, so what was sent counts as acknowledged.
                    commitRound(false);
                    // The server has answered (75 or 76) and no 73 is waiting, so the session
                    // closes: after the first round control 4 is added, the pending batch is
                    // committed and serverPending chooses the result.
                    if (!dispatchPending() && waitingReply) {
                        if (firstRound == 0) {
                            super.add(newControl((byte) 4));
                        }
                        commitPending();
                        return serverPending ? SyncState.Pendings : SyncState.Synced;
                    }
                    if (!waitingReply) {
                        super.add(newControl((byte) 16));
                    }
                    expectAck = 0;
                }
                // Only the first batch carries the EndMarker and, while the credential is not yet
                // confirmed, a CredentialQuery.
                if (firstRound != 0) {
                    add(new Ops.EndMarker());
                    if (SyncVault.this.operations.needsConfirmation()) {
                        super.add(new MessageHandler.CredentialQuery((byte) 1));
                    }
                }
                SyncVault.progress.setCode(1);
                Object[] replies = commit();
                if (TaskManager.isThreadCanceled()) {
                    return SyncState.Some;
                }
                ArrayList list = new ArrayList<>();
                for (Object reply : replies) {
                    if (reply instanceof Ops.CounterAction) {
                        list.add((Ops.CounterAction) reply);
                    }
                    boolean isAck = reply instanceof Ops.Ack;
                    if (reply instanceof MessageHandler.NoteReply) {
                        Note note = ((MessageHandler.NoteReply) reply).getNote();
                        if (note != null && note.getItems().size() <= 0L) {
                            ignoreItems = 1;
                        }
                    }
                    if (reply instanceof ActionHandlers.SyncMessage) {
                        ActionHandlers.SyncMessage control = (ActionHandlers.SyncMessage) reply;
                        switch (control.command) {
                            case 73:
                                pendingReply = control;
                                break;
                            case 74:
                                // An ack only counts when one was asked for and it names the
                                // peer's current serial; any other 74 is ignored.
                                if (expectAck == 0 || peer.getSerial() != control.version) {
                                    break;
                                }
                                commitRound(true);
                                expectAck = 0;
                                break;
                            case 75:
                                {
                                    serverPending = false;
                                    peer.setStamp(control.stamp);
                                    SyncVault.this.getCurrentList().setStamp(control.stamp);
                                    waitingReply = true;
                                    break;
                                }
                            case 76:
                                {
                                    serverPending = true;
                                    peer.setStamp(control.stamp);
                                    SyncVault.this.getCurrentList().setStamp(control.stamp);
                                    waitingReply = true;
                                    break;
                                }
                            case 78:
                                {
                                    peer.setStamp(control.stamp);
                                    SyncVault.this.getCurrentList().setStamp(control.stamp);
                                    waitingReply = false;
                                    serverError = 1;
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
                SyncVault.progress.setCode(2);
                SyncVault.this.getDomain().flush();
                SyncVault.progress.setCode(3);
                if (serverError != 0) {
                    return SyncState.ServerError;
                }
                // Asked for an ack and did not get it, so the sync aborts with code 1 rather than
                // treat unconfirmed entries as delivered.
                if (expectAck != 0) {
                    throw new SyncAbortedException(1);
                }
                // Counter actions from the replies are carried out only when the round had no
                // empty note reply.
                if (ignoreItems == 0) {
                    for (Ops.CounterAction action : (ArrayList<Ops.CounterAction>) list) {
                        if (TaskManager.isThreadCanceled()) {
                            break;
                        }
                        sendItem(action);
                    }
                }
                firstRound = 0;
            }
            return SyncState.Some;
        }

        /**
         * After a Synced or Pendings session it also runs the fetch queue: Fetch items, plus
         * Background items when fetchAll is set. A failed transfer turns the result into Some;
         * other session results are returned as they are.
         */
        private SyncState runSend() throws VersionException, SyncAbortedException, IOException {
            SyncState state = runSession();
            if (state != SyncState.Pendings && state != SyncState.Synced) {
                return state;
            }
            FetchQueue fetchQueue = SyncVault.this.getFetchQueue();
            if (!fetchQueue.hasWork(fetchAll)) {
                return state;
            }
            MessageHandler.TransferQueue queue = newQueue();
            queue.request(fetchQueue.take(FetchQueue.Kind.Fetch));
            if (fetchAll) {
                queue.request(fetchQueue.take(FetchQueue.Kind.Background));
            }
            if (queue.run()) {
                return state;
            }
            return SyncState.Some;
        }

        /**
         * Server side: opens a message session, then resends entries or, when none were pending,
         * sends new ones. Anything added gets a trailing control 73 so the client replies; an
         * empty batch counts as acknowledged. When the send cursor reached the journal's end it
         * adds 75 (76 in legacy mode) stamped with the current time and reports Synced; otherwise
         * Some.
         */
        private SyncState runServe() {
            MessageHandler.Session.open(SyncVault.this);
            int hasData;
            if (!sendPending()) {
                sendAll();
                if (getCount() <= 0) {
                    hasData = 0;
                } else {
                    hasData = 1;
                }
            } else {
                hasData = 1;
            }
            if (hasData != 0) {
                add((StreamHandler) newControl((byte) 73));
            } else {
                commitRound(false);
            }
            if (sendCursor.atEnd()) {
                ActionHandlers.SyncMessage control = newControl(SyncVault.this.isLegacyMode() ? (byte) 76 : (byte) 75);
                control.stamp = Timestamp.now();
                peer.setStamp(control.stamp);
                add((StreamHandler) control);
                logProtocol(true);
                return SyncState.Synced;
            }
            logProtocol(true);
            return SyncState.Some;
        }

        private boolean dispatchPending() {
            // Sends the kept 73 reply through this builder's own add path.
            return dispatchTo(this);
        }

        // resends journal entries between the acknowledged and the current position
        private boolean sendPending() {
            // Walks from the entry after the ack cursor up to the entry at the send cursor, the
            // last one sent. List markers are skipped and do not count toward progress.
            Journal.Cursor cursor = ackCursor.next();
            // stop is the entry after the send cursor, so the loop ends there or at the journal's
            // end; a cancel stops it too.
            JournalEntry stop = sendCursor.next().current();
            SyncVault.progress.setProgress(0L);
            boolean sent = false;
            while (!TaskManager.isThreadCanceled()) {
                JournalEntry entry = cursor.current();
                if (entry == null || entry == stop) {
                    break;
                }
                Journal.Cursor next = cursor.next();
                if (entry instanceof ListMarker) {
                    cursor = next;
                    continue;
                }
                SyncVault.progress.addProgress(1L);
                if (!sent) {
                    Log.i("Syncer", "sendOld");
                    logProtocol(true);
                }
                entry.send(this, peer, cursor);
                cursor = next;
                sent = true;
            }
            // When resent entries left the batch empty, an ack request is queued here, since add
            // queues one only for journal entries it carries.
            if (sent && getCount() < 1) {
                scheduleAck();
            }
            return sent;
        }

        /**
         * Client only: sends control 1 with the peer's version and checks the first reply. An
         * empty or null answer gives false, and runSession then returns No.
         */
        private boolean handshake() throws VersionException {
            if (!sender) {
                return true;
            }
            ActionHandlers.SyncMessage hello = newControl((byte) 1);
            hello.peerVersion = peer.getVersion();
            super.add(hello);
            Object[] replies = commit();
            // Only the first reply is read, and it is cast to ActionHandlers.SyncMessage. Code 67 raises
            // VersionException 2, 66 raises 1, 68 raises 3, and any code other than 65 raises a
            // protocol error.
            if (replies != null && replies.length >= 1) {
                ActionHandlers.SyncMessage reply = (ActionHandlers.SyncMessage) replies[0];
                byte code = reply.command;
                if (code == 67) {
                    throw new VersionException((byte) 2);
                }
                if (code == 66) {
                    throw new VersionException((byte) 1);
                }
                if (code == 68) {
                    throw new VersionException((byte) 3);
                }
                if (code != 65) {
                    throw new SyncProtocolException("server");
                }
                // The reply must name this very peer list.
                if (!ObjectDomain.refersTo(peer, reply.item)) {
                    throw new SyncProtocolException("server replik");
                }
                // Example: a difference of -1 accepts everything sent as acknowledged through
                // commitRound(true); 0 and 1 go on unchanged; -2 and below or 2 and above throw.
                int versionDiff = reply.compareVersions();
                if (versionDiff <= -2) {
                    throw new VersionException((byte) 1);
                }
                if (versionDiff >= 2) {
                    throw new VersionException((byte) 2);
                }
                if (versionDiff == -1) {
                    commitRound(true);
                }
                return true;
            }
            return false;
        }

        /**
         * One ack request per batch: control 8 when sending, 72 when serving. retryWait takes the
         * count after adding, at least 1, so later calls return until commit resets it.
         */
        private void scheduleAck() {
            if (retryWait > 0) {
                return;
            }
            super.add(newControl(sender ? (byte) 8 : (byte) 72));
            retryWait = getCount();
        }

        /**
         * Sends entries after the send cursor, moving the cursor to each entry before sending it,
         * until the end, a full batch or a cancel. An entry that added messages and ends a batch
         * stops the loop; one that needs a reply moves the cursor to it and stops. Entries that
         * add no messages do not stop it.
         */
        private void sendAll() {
            Journal.Cursor cursor = sendCursor.next();
            SyncVault.progress.setProgress(0L);
            Journal.Cursor next;
            for (; cursor.current() != null && !isBatchFull() && !TaskManager.isThreadCanceled(); cursor = next) {
                next = cursor.next();
                JournalEntry entry = cursor.current();
                int before = getCount();
                sendCursor.stepTo(cursor);
                entry.send(this, peer, cursor);
                SyncVault.progress.addProgress(1L);
                if (getCount() > before) {
                    if (entry.endsBatch()) {
                        return;
                    }
                    if (entry.needsReply()) {
                        sendCursor.moveTo(cursor);
                        return;
                    }
                }
            }
        }

        /**
         * Server side: confirms a round only when the control's version equals the peer's serial
         * and the cursors could be built.
         */
        public boolean confirm(ActionHandlers.SyncMessage control) {
            logProtocol(false);
            loadIter();
            if (ackCursor == null) {
                return false;
            }
            if (peer.getSerial() != control.version) {
                return false;
            }
            commitRound(true);
            logProtocol(true);
            return true;
        }

        @Override
        protected Token getToken() {
            return SyncVault.this.getToken();
        }

        /**
         * No acknowledged position means nothing to replicate, so No; otherwise the client sends
         * and the server serves.
         */
        public SyncState run() throws VersionException, SyncAbortedException, IOException {
            logProtocol(false);
            loadIter();
            if (ackCursor == null) {
                return SyncState.No;
            }
            SyncVault.progress.setCode(1);
            if (sender) {
                return runSend();
            }
            return runServe();
        }

        private ActionHandlers.SyncMessage newControl(byte code) {
            // Each control carries the current list ref and the peer's serial, so the other side
            // can match 74 replies against its serial.
            trace(code);
            return new ActionHandlers.SyncMessage(SyncVault.this.getCurrentListRef(), peer.getSerial(), code);
        }

        /**
         * Asks the server for its state without sending the journal: control 3 with the peer
         * version plus the current list's state. Local changes are an unsettled journal or queued
         * outgoing items. A commit that throws leaves answered false; any non-65 control sets
         * refused; a ListState sets mustFetch when the server's fetch is not done, plus its
         * pending flag and count.
         */
        public SyncResult probe(boolean background) {
            boolean settled = new JournalView(peer).isSettled();
            boolean answered = false;
            boolean reachable = true;
            boolean hasLocalChanges = !settled || !peer.getOutgoing().isEmpty();
            boolean mustFetch = SyncVault.this.getFetchQueue().hasWork(background);
            ActionHandlers.SyncMessage hello = newControl((byte) 3);
            hello.peerVersion = peer.getVersion();
            super.add(hello);
            super.add(new Ops.ListState(SyncVault.this.getCurrentList()));
            boolean refused = false;
            boolean serverPendings = false;
            int pendingCount = 0;
            done: {
                failed: {
                    Object[] replies;
                    try {
                        replies = commit();
                    } catch (Exception e) {
                        reachable = false;
                        break failed;
                    }
                    if (replies != null) {
                        int index = 0;
                        answered = false;
                        refused = false;
                        serverPendings = false;
                        pendingCount = 0;
                        while (true) {
                            int length;
                            try {
                                length = replies.length;
                            } catch (Exception e) {
                                reachable = answered;
                                break failed;
                            }
                            if (index >= length) {
                                break;
                            }
                            try {
                                if (replies[index] instanceof ActionHandlers.SyncMessage) {
                                    ActionHandlers.SyncMessage control = (ActionHandlers.SyncMessage) replies[index];
                                    // Any control other than 65 counts as a refusal.
                                    if (control.command == 67 || control.command == 66 || control.command == 68 || control.command != 65) {
                                        refused = true;
                                    }
                                } else if (replies[index] instanceof Ops.ListState) {
                                    Ops.ListState state = (Ops.ListState) replies[index];
                                    mustFetch |= !state.fetchDone;
                                    serverPendings = state.pending;
                                    pendingCount = state.pendingCount;
                                }
                                index++;
                                answered = true;
                            } catch (Exception e) {
                                break failed;
                            }
                        }
                    } else {
                        refused = false;
                        serverPendings = false;
                        pendingCount = 0;
                    }
                    break done;
                }
                // Reached only through break failed: a commit that threw leaves answered false,
                // while a reply that failed to read after a good commit leaves it true.
                answered = reachable;
            }
            return new SyncResult(hasLocalChanges, answered, refused, mustFetch, serverPendings, pendingCount);
        }

        /**
         * Incoming side: sender false, and the session takes the peer list's owner token.
         */
        public Replicator(VaultItem peer, ObjectDomain.ReplicationSession incoming) {
            super(incoming);
            this.peer = peer;
            sender = false;
            incoming.setToken(peer.getOwner());
        }

        /**
         * A reset action resets the counters locally; any other action sends them in a transfer
         * queue of their own, and the queue's result is not checked.
         */
        private void sendItem(Ops.CounterAction action) {
            if (action == null) {
                return;
            }
            Counters counters = action.getCounters();
            if (counters == null) {
                return;
            }
            if (action.isReset()) {
                counters.reset();
            } else {
                MessageHandler.TransferQueue queue = newQueue();
                queue.add(counters);
                queue.run();
            }
        }

        @Override
        public ObjectDomain.ReplicationBuilder add(StreamHandler message) {
            if (getCount() < 1) {
                dispatchPending();
            }
            if (message instanceof JournalEntry) {
                scheduleAck();
            }
            super.add(message);
            return this;
        }

        @Override
        public Object[] commit() {
            // A new batch may ask for an ack again.
            retryWait = 0;
            return super.commit();
        }

        /**
         * Returns false when no 73 reply is kept. The kept reply is sent back as command 10 naming
         * the current list. For this builder, super.add is required: the override would call
         * dispatchPending again on an empty batch before pendingReply is cleared, and repeat
         * without end.
         */
        private boolean dispatchTo(ObjectDomain.ReplicationBuilder builder) {
            ActionHandlers.SyncMessage reply = pendingReply;
            if (reply == null) {
                return false;
            }
            reply.command = 10;
            reply.item = SyncVault.this.getCurrentListRef();
            if (builder == this) {
                super.add(pendingReply);
            } else {
                builder.add(pendingReply);
            }
            pendingReply = null;
            return true;
        }

        /**
         * After a successful transfer, pending counters leave the fetch queue; inactive counters
         * give false.
         */
        public boolean requestCounters(Counters counters) {
            if (counters != null && counters.isActive()) {
                MessageHandler.TransferQueue queue = newQueue();
                queue.request(counters);
                if (!queue.run()) {
                    return false;
                }
                if (counters.isPending()) {
                    SyncVault.this.getFetchQueue().remove(counters);
                }
                return true;
            }
            return false;
        }

        private void trace(byte code) {}
    }

    /**
     * runSync ranks them when merging lists: No, then Pendings, ServerError, Some, Synced.
     */
    public enum SyncState {
        No,
        Some,
        ServerError,
        Synced,
        Pendings
    }

    public static class SyncResult {
        /**
         * All flags false; queryStatus returns it when no server can be asked.
         */
        public static final SyncResult NONE = new SyncResult();
        public final boolean hasServerPendings;
        public final boolean mustFetch;
        public final boolean hasLocalChanges;

        public SyncResult() {
            hasServerPendings = false;
            mustFetch = false;
            hasLocalChanges = false;
        }

        public SyncResult(boolean hasLocalChanges, boolean answered, boolean refused, boolean mustFetch, boolean hasServerPendings, int pendingCount) {
            this.hasLocalChanges = hasLocalChanges;
            this.mustFetch = mustFetch;
            this.hasServerPendings = hasServerPendings;
        }

        public SyncResult(boolean hasLocalChanges) {
            this.hasLocalChanges = hasLocalChanges;
            hasServerPendings = false;
            mustFetch = false;
        }
    }

    // talks to the credential service of a list
    private class ServiceClient extends ObjectDomain.ReplicationBuilder {
        public ServiceClient(ObjectDomain store, ByteTransform transport) {
            super(store, transport);
        }

        @Override
        public ObjectDomain.ReplicationBuilder add(StreamHandler message) {
            // Each batch starts with a SenderHeader naming this domain, ahead of the first
            // message.
            if (isEmpty()) {
                super.add(new MessageHandler.SenderHeader(domain));
            }
            super.add(message);
            return this;
        }

        /**
         * Sends the public key with nonce, derived bytes and mode; the first KeyReply of the
         * answers, or null.
         */
        public MessageHandler.KeyReply requestKey(CipherHalf key, byte[] nonce, byte[] derived, byte mode) {
            add(new MessageHandler.KeyRequest(key.getPublic(), nonce, derived, mode));
            return (MessageHandler.KeyReply) firstOf(commit(), MessageHandler.KeyReply.class);
        }

        public Credential queryById(UUID uuid, boolean create) {
            // A nil uuid is not sent.
            if (ObjectDomain.isNilUuid(uuid)) {
                return null;
            }
            return query(new MessageHandler.CredentialQuery(uuid, create));
        }

        public Credential queryByIdOnly(UUID uuid) {
            // Same query by id with the three flags true, false, false.
            if (ObjectDomain.isNilUuid(uuid)) {
                return null;
            }
            return query(new MessageHandler.CredentialQuery(uuid, true, false, false));
        }

        /**
         * The first CredentialReply of the answers; the resolved credential is refreshed before it
         * is returned.
         */
        Credential query(MessageHandler.CredentialQuery request) {
            if (request == null) {
                return null;
            }
            add((StreamHandler) request);
            MessageHandler.CredentialReply reply = (MessageHandler.CredentialReply) firstOf(commit(), MessageHandler.CredentialReply.class);
            if (reply == null) {
                return null;
            }
            Credential credential = ObjectDomain.resolve(reply.credentialRef);
            if (credential != null) {
                credential.refresh();
            }
            return credential;
        }

        public Credential queryByName(String name) {
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            return query(new MessageHandler.CredentialQuery(name, true));
        }

        public Credential queryFor(String name, UUID uuid) {
            // A query needs at least a name or a uuid.
            if (StringUtils.isEmpty(name) && FileNames.isNil(uuid)) {
                return null;
            }
            return query(new MessageHandler.CredentialQuery(name, uuid));
        }

        /**
         * All names go in one batch: names that parse as a uuid are asked by id, others by name.
         * The result follows the order of the CredentialReply answers and skips other replies;
         * null or empty names give null.
         */
        public Credential[] queryAll(Collection<String> names) {
            if (names != null && names.size() >= 1) {
                for (String name : names) {
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    UUID uuid = FileNames.parse(name);
                    if (uuid != null) {
                        add((StreamHandler) new MessageHandler.CredentialQuery(null, uuid));
                        continue;
                    }
                    add((StreamHandler) new MessageHandler.CredentialQuery(name, FileNames.NIL));
                }
                Object[] replies = commit();
                ArrayList list = new ArrayList<>();
                for (int index = 0; index < replies.length; index++) {
                    if (replies[index] instanceof MessageHandler.CredentialReply) {
                        list.add((Credential) ObjectDomain.resolve(((MessageHandler.CredentialReply) replies[index]).credentialRef));
                    }
                }
                return (Credential[]) list.toArray(new Credential[list.size()]);
            }
            return null;
        }

        /**
         * Level the server returns for the address and subject, or 0 for a missing or invalid
         * address, a missing subject or no reply.
         */
        public byte queryService(Address address, String subject, byte mode) {
            byte level = 0;
            if (address != null && subject != null) {
                if (!address.isValid()) {
                    return 0;
                }
                add(new MessageHandler.ServiceQuery(address.toString(), subject, mode));
                MessageHandler.ServiceQuery reply = (MessageHandler.ServiceQuery) commitFor(MessageHandler.ServiceQuery.class);
                if (reply != null) {
                    level = reply.level;
                }
            }
            return level;
        }
    }

    /**
     * Reads and writes the entry with one id across the vault's lists; the read methods return
     * null while the vault is locked.
     */
    public class Accessor {
        public final UUID id;

        Accessor(UUID id) {
            this.id = id;
        }

        /**
         * The entry owner's name for this id in that list, or null.
         */
        private String nameIn(VaultItem list) {
            if (list == null) {
                return null;
            }
            VaultEntry entry = list.findEntry(id);
            if (entry == null) {
                return null;
            }
            VaultEntry.Owner owner = entry.getOwner();
            return owner != null ? owner.getName() : null;
        }

        /**
         * Builds a fresh list of active entries from every list on each call; nothing is cached.
         */
        private WrappedList<VaultEntry> activeEntries() {
            WrappedList<VaultEntry> entries = new WrappedList<>();
            for (Iterator<VaultItem> iterator = SyncVault.this.getLists().iterator(); iterator.hasNext();) {
                VaultItem list = iterator.next();
                WrappedList<VaultEntry> listEntries = list.getEntries();
                if (listEntries == null) {
                    continue;
                }
                for (Iterator<VaultEntry> entryIterator = listEntries.iterator(); entryIterator.hasNext();) {
                    VaultEntry entry = entryIterator.next();
                    if (entry.isActive()) {
                        entries.add(entry);
                    }
                }
            }
            return entries;
        }

        public VaultEntry.Info[] currentInfos() {
            // Only the current list's entries are collected, each name once.
            if (!SyncVault.this.isUnlocked()) {
                return null;
            }
            ArrayList<VaultEntry.Info> list = new ArrayList<>();
            collectInfos(SyncVault.this.getCurrentList(), list);
            return list.toArray(new VaultEntry.Info[list.size()]);
        }

        public VaultEntry.Owner[] ownerInfos() {
            // Needs dirty set and a usable token; the owners are copied.
            if (!SyncVault.this.dirty) {
                return null;
            }
            if (!SyncVault.this.isUnlocked()) {
                return null;
            }
            ArrayList<VaultEntry.Owner> list = new ArrayList<>();
            for (Iterator<VaultEntry> iterator = activeEntries().iterator(); iterator.hasNext();) {
                VaultEntry entry = iterator.next();
                VaultEntry.Owner owner = entry.getOwner();
                if (owner != null) {
                    list.add(owner.copy());
                }
            }
            return list.toArray(new VaultEntry.Owner[list.size()]);
        }

        // names used in the other lists, without the current one
        public String[] names() {
            if (!SyncVault.this.isUnlocked()) {
                return null;
            }
            ArrayList<String> list = new ArrayList<>();
            // The own name goes first so that equal names from the other lists are skipped, then
            // it is removed. Example: own "A" and lists naming "A" and "B" give ["B"].
            String own = name();
            if (own != null) {
                list.add(own);
            }
            for (Iterator<VaultItem> iterator = SyncVault.this.getLists().iterator(); iterator.hasNext();) {
                VaultItem item = iterator.next();
                String found = nameIn(item);
                if (found != null && !list.contains(found)) {
                    list.add(found);
                }
            }
            if (own != null) {
                list.remove(0);
            }
            return list.toArray(new String[list.size()]);
        }

        public VaultEntry.Info[] allInfos() {
            if (!SyncVault.this.isUnlocked()) {
                return null;
            }
            ArrayList<VaultEntry.Info> list = new ArrayList<>();
            // The current list is read first, so its entry wins when another list uses the same
            // name.
            collectInfos(SyncVault.this.getCurrentList(), list);
            for (Iterator<VaultItem> iterator = SyncVault.this.getLists().iterator(); iterator.hasNext();) {
                VaultItem item = iterator.next();
                collectInfos(item, list);
            }
            return list.toArray(new VaultEntry.Info[list.size()]);
        }

        public boolean isKnown() {
            // Looks only in the current list.
            return SyncVault.this.getCurrentList().hasEntry(id);
        }

        public void clear() {
            // Resets dirty, touching only when it was set, then clears every active entry.
            if (SyncVault.this.dirty) {
                SyncVault.this.dirty = false;
                SyncVault.this.touch();
            }
            for (Iterator<VaultEntry> iterator = activeEntries().iterator(); iterator.hasNext();) {
                VaultEntry entry = iterator.next();
                entry.clear();
            }
        }

        public String name() {
            // Null while the vault is locked or the current list has no entry for this id.
            return SyncVault.this.isUnlocked() ? nameIn(SyncVault.this.getCurrentList()) : null;
        }

        public boolean setName(String name) {
            // Changes the entry in the current list only.
            return SyncVault.this.getCurrentList().setEntryName(id, name);
        }

        public boolean setNames(String name, String group) {
            return SyncVault.this.getCurrentList().setEntryNames(id, name, group);
        }

        /**
         * Skips null infos and empty names; the first info with a given name stays.
         */
        private void addInfo(VaultEntry.Info info, ArrayList<VaultEntry.Info> list) {
            if (info == null) {
                return;
            }
            if (StringUtils.isEmpty(info.name)) {
                return;
            }
            for (VaultEntry.Info known : list) {
                if (StringUtils.equal(known.name, info.name)) {
                    return;
                }
            }
            list.add(info);
        }

        private void collectInfos(VaultItem list, ArrayList<VaultEntry.Info> infos) {
            // Null lists and lists without entries add nothing.
            if (list == null) {
                return;
            }
            WrappedList<VaultEntry> entries = list.getEntries();
            if (entries == null) {
                return;
            }
            for (Iterator<VaultEntry> iterator = entries.iterator(); iterator.hasNext();) {
                VaultEntry entry = iterator.next();
                addInfo(entry.getInfo(), infos);
            }
        }

        public void markFrom(UUID uuid) {
            // Applies to every active entry in every list.
            for (Iterator<VaultEntry> iterator = activeEntries().iterator(); iterator.hasNext();) {
                VaultEntry entry = iterator.next();
                entry.markFrom(uuid);
            }
        }
    }

    /**
     * Note ordering kept in the vault's selection: the list is made on first use, changes touch
     * the vault, and only notes in the current folder are taken.
     */
    private static class ListProvider extends Note.NoteOrdering {
        public final SyncVault vault;

        public ListProvider(SyncVault vault) {
            this.vault = vault;
        }

        @Override
        WrappedList<Note> getList() {
            if (vault.selection != null) {
                return vault.selection;
            }
            // Making the selection is itself a change, so onChanged touches the vault.
            vault.selection = new WrappedList<>();
            onChanged();
            return vault.selection;
        }

        @Override
        boolean isReady() {
            return vault.selection != null;
        }

        @Override
        void onChanged() {
            vault.touch();
        }

        @Override
        boolean accepts(Note note) {
            return note != null && note.isInCurrentFolder();
        }
    }

    public class Operations {
        /** The vault's own credential. */
        public ObjectDomain.Ref<Credential> getOwnerRef() {
            return SyncVault.this.credentialRef;
        }

        /** The key of the vault's root values, made on first use. */
        public RootKey getRootKey() {
            RootKey key = ObjectDomain.resolve(SyncVault.this.rootKeyRef);
            if (key == null && SyncVault.this.getDomain() != null) {
                key = new RootKey(SyncVault.this.getDomain());
                attachRootKey(key);
            }
            return key;
        }

        /** Takes a root key that came with a copy or a sync. */
        void attachRootKey(RootKey key) {
            if (key == null || ObjectDomain.refersTo(key, SyncVault.this.rootKeyRef)) {
                return;
            }
            SyncVault.this.rootKeyRef = ObjectDomain.refOf(key);
            SyncVault.this.touch();
        }

        /** The streams that carry the vault's keys: this device's key and the access made with it. */
        public BaseStream getPrimaryStream() {
            return SyncVault.this.getDeviceKey();
        }

        public BaseStream getSecondaryStream() {
            return SyncVault.this.getKeyAccess();
        }

        /** The stream of the vault's server account token. */
        public BaseStream getStreamRef() {
            return ObjectDomain.resolve(SyncVault.this.remoteTokenRef);
        }

        /**
         * True when a pairing exists. Otherwise it needs a usable main token, a credential and a
         * server key; then the pairing is made, announced and stored.
         */
        private boolean ensurePairing() {
            if (!ObjectDomain.isEmptyRef(SyncVault.this.pairingRef)) {
                return true;
            }
            Token token = SyncVault.this.getToken();
            if (!token.isUsable(false)) {
                return false;
            }
            if (!hasCredential()) {
                return false;
            }
            DeviceKey key = ObjectDomain.resolve(SyncVault.this.serverKeyRef);
            if (key == null) {
                return false;
            }
            Pairing pairing = new Pairing(token, key, null);
            SyncVault.this.pairingRef = ObjectDomain.refOf(pairing);
            new Ops.PairingCreated(pairing).post();
            SyncVault.this.touch();
            return true;
        }

        private VaultItem findSyncList() {
            // The first syncable list, found on a copy of lists.
            for (VaultItem list : new ArrayList<>(SyncVault.this.lists)) {
                if (list.isSyncable()) {
                    return list;
                }
            }
            return null;
        }

        private Transport openService() {
            // The service of the first syncable list's server, opened with the vault's uuid; null
            // when any step is missing.
            VaultItem list = findSyncList();
            if (list == null) {
                return null;
            }
            if (!list.isSyncable()) {
                return null;
            }
            Endpoints.Entry endpoint = Endpoints.lookup(list.getServerName());
            if (endpoint == null) {
                return null;
            }
            return endpoint.open(SyncVault.this.getOrCreateUuid());
        }

        /**
         * Made once; the domain keys the new token with the credential's key.
         */
        private void createRemoteToken(Credential credential) {
            if (credential == null) {
                return;
            }
            if (!ObjectDomain.isEmptyRef(SyncVault.this.remoteTokenRef)) {
                return;
            }
            ObjectDomain store = SyncVault.this.getDomain();
            RemoteToken token = new RemoteToken(store);
            SyncVault.this.remoteTokenRef = ObjectDomain.refOf(token);
            store.setKey(token.getObjectId(), credential.getKey());
            SyncVault.this.touch();
        }

        /**
         * Takes the credential as the vault's own once the vault is published, and marks it
         * confirmed; false when another credential is already the vault's.
         */
        public boolean register(Credential credential) {
            // setCredential changes nothing when another credential is already held, so the
            // refersTo check then fails.
            setCredential(credential);
            if (!ObjectDomain.refersTo(credential, SyncVault.this.credentialRef)) {
                return false;
            }
            confirmCredential(credential);
            return true;
        }

        /** The nodes that came in and wait to be placed: the items of the incoming node (slot 30). */
        public WrappedList<Knoten> bump() {
            Knoten node = SyncVault.this.getSlot(30);
            return node == null ? null : node.getItems();
        }

        /** The store that values leave their temporary stores for, made on first use. */
        public PendingStore current() {
            // Transient and made on first use, so it is rebuilt after each load.
            if (SyncVault.this.pendingStore == null) {
                SyncVault.this.pendingStore = new PendingStore(SyncVault.this.getDomain());
            }
            return SyncVault.this.pendingStore;
        }

        /** The domain of the vault's addresses: the server name of its syncing list. */
        public String getDomain() {
            // Null when no list syncs.
            VaultItem list = findSyncList();
            return list == null ? null : list.getServerName();
        }

        public boolean isPublished() {
            return SyncVault.this.published;
        }

        /**
         * Registers with mode 0.
         */
        public boolean register() throws NoSuchAlgorithmException {
            return register((byte) 0);
        }

        public void refreshReminders() {
            // Does nothing while locked or when no reminders exist.
            if (!SyncVault.this.isUnlocked()) {
                return;
            }
            Reminders reminders = ObjectDomain.resolve(SyncVault.this.remindersRef);
            if (reminders != null) {
                reminders.update();
            }
        }

        /**
         * Repeats explode requests until no reply comes, a reply leads nowhere and says there is
         * no more, or the thread is canceled. A busy sink retries; any other error is logged and
         * ends the loop.
         */
        public void collectCertificates() {
            Transport transport = openService();
            if (transport == null) {
                return;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            while (!TaskManager.isThreadCanceled()) {
                MessageHandler.ExplodeReply reply;
                try {
                    if (false) {
                        throw (BusyException) null;
                    }
                    client.add(new MessageHandler.ExplodeRequest());
                    reply = (MessageHandler.ExplodeReply) client.firstOf(client.commit(), MessageHandler.ExplodeReply.class);
                    if (reply == null) {
                        return;
                    }
                } catch (BusyException e) {
                    Log.w("Baum", "sink busy");
                    continue;
                } catch (Exception e) {
                    Log.e("Baum", "verteile", e);
                    return;
                }
                if (!handleExplode(client, reply) && !reply.more) {
                    break;
                }
            }
        }

        void confirmCredential(Credential credential) {
            // A new confirmation is stored, touched and announced; confirming the same credential
            // again does nothing.
            if (credential != null && !ObjectDomain.refersTo(credential, SyncVault.this.confirmedCredentialRef)) {
                SyncVault.this.confirmedCredentialRef = ObjectDomain.refOf(credential);
                SyncVault.this.touch();
                new Ops.CredentialConfirmed(credential, (byte) 1).post();
            }
        }

        void setCredential(Credential credential) {
            // Only the first credential is taken; it also gets a remote token.
            if (ObjectDomain.isEmptyRef(SyncVault.this.credentialRef) && credential != null) {
                if (ObjectDomain.refersTo(credential, SyncVault.this.credentialRef)) {
                    return;
                }
                SyncVault.this.credentialRef = ObjectDomain.refOf(credential);
                createRemoteToken(credential);
                SyncVault.this.touch();
            }
        }

        public Credential getConfirmed() {
            return ObjectDomain.resolve(SyncVault.this.confirmedCredentialRef);
        }

        public Ledger getLedger() {
            // Null without a credential.
            Credential credential = getCredential();
            return credential == null ? null : credential.getLedger();
        }

        TokenBinding getBinding() {
            // The stored binding is reused only when it is bound to the current main token;
            // otherwise a new one replaces it, e.g. after a password change.
            TokenBinding binding = ObjectDomain.resolve(SyncVault.this.bindingRef);
            Token token = SyncVault.this.getToken();
            if (binding != null) {
                Token bound = binding.getToken();
                if (bound != null && bound == token) {
                    return binding;
                }
            }
            if (token == null) {
                return null;
            }
            TokenBinding created = new TokenBinding(token);
            SyncVault.this.bindingRef = ObjectDomain.refOf(created);
            SyncVault.this.touch();
            return created;
        }

        public int reminderCount() {
            // Checks the ref first, so counting does not create reminders.
            if (ObjectDomain.isEmptyRef(SyncVault.this.remindersRef)) {
                return 0;
            }
            return SyncVault.this.getReminders().count();
        }

        public Token getRemoteToken() {
            return ObjectDomain.resolve(SyncVault.this.remoteTokenRef);
        }

        public int pendingCount() {
            // Number of items in slot 27; 0 when the slot is empty.
            Knoten node = SyncVault.this.getSlot(27);
            return node == null ? 0 : node.getItems().size();
        }

        public Knoten getIncomingNode() {
            // Slot 30 when set, else a node from SlotFactory.create(28).
            Knoten node = SyncVault.this.getSlot(30);
            return node == null ? new SlotFactory(SyncVault.this).create(28) : node;
        }

        public Credential getCredential() {
            return ObjectDomain.resolve(SyncVault.this.credentialRef);
        }

        /**
         * How mail of unknown senders is taken (0 refused, 1 held, 2 accepted, 3 no rule), kept in
         * bits 8 and 9 of the vault's options.
         */
        public byte getRuleMode() {
            return (byte) ((SyncVault.this.options >> 8) & 3);
        }

        public void setRuleMode(byte mode) {
            // Example: options 0x100 and mode 2 give (0x100 & ~0x300) | (2 << 8) = 0x200; only the
            // low two bits of mode count.
            SyncVault.this.setOptions((SyncVault.this.options & ~0x300) | ((mode & 3) << 8));
        }

        /** Mail is fetched only when asked for (option bit 0x400). */
        public boolean isManual() {
            return SyncVault.this.hasOptions(0x400);
        }

        public void setManual(boolean manual) {
            SyncVault.this.setOption(0x400, manual);
        }

        /** The extra accounts of the vault's own identity, or null without one. */
        public AccountStore getAccountStore() {
            Credential credential = getCredential();
            return credential == null ? null : credential.getExtras();
        }

        /** Stores a mail account of the identity; a null password removes it. */
        public void store(Address address, String password) {
            AccountStore accounts = getAccountStore();
            if (accounts != null) {
                accounts.store(address, password);
            }
        }

        /**
         * Has the server check a mail account before it is stored (mode 3 when it is added, 0 when
         * it changes): 1 when it works, 2 for an unknown domain, 3 for a refused login, 0 when no
         * server answered.
         */
        public byte storeWithMode(Address address, String password, byte mode) {
            if (address == null) {
                return 0;
            }
            // Type 5 record, with the mode as status, the address and the password as code; the
            // server's status comes back.
            MessageHandler.ProfileRecord record = new MessageHandler.ProfileRecord();
            record.type = 5;
            record.status = mode;
            record.name = address.getName();
            record.address = address.address;
            record.code = password;
            MessageHandler.ProfileRecord reply = bookRecord(record);
            return reply == null ? 0 : (byte) reply.status;
        }

        public UUID getCredentialId() {
            // A vault without credential answers FileNames.NIL.
            if (ObjectDomain.isEmptyRef(SyncVault.this.credentialRef)) {
                return FileNames.NIL;
            }
            return SyncVault.this.credentialRef.getUuid();
        }

        public ObjectDomain.Ref<Credential> getCredentialRef() {
            return SyncVault.this.credentialRef;
        }

        public byte getCredentialMode() {
            return SyncVault.this.credentialMode;
        }

        public Knoten getOutgoingNode() {
            // Slot 31 when set, else a node from SlotFactory.create(28).
            Knoten node = SyncVault.this.getSlot(31);
            return node == null ? new SlotFactory(SyncVault.this).create(28) : node;
        }

        public String getProfileName() {
            // Checks the ref first, so asking does not create a profile.
            if (ObjectDomain.isEmptyRef(SyncVault.this.profileRef)) {
                return null;
            }
            if (!SyncVault.this.isUnlocked()) {
                return null;
            }
            Profile profile = SyncVault.this.getProfile();
            if (profile == null) {
                return null;
            }
            Profile.Entry entry = profile.getPrimary();
            if (entry == null) {
                return null;
            }
            return entry.getName();
        }

        public Pairing getPairing() {
            // Tries to make the pairing first; null when it cannot yet be made.
            ensurePairing();
            return ObjectDomain.resolve(SyncVault.this.pairingRef);
        }

        public DeviceKey getServerKey() {
            return ObjectDomain.resolve(SyncVault.this.serverKeyRef);
        }

        public KeyAccess getServerKeyAccess() {
            return ObjectDomain.resolve(SyncVault.this.serverKeyAccessRef);
        }

        public int openCount() {
            // Empty entries in slot 22's items are pruned before counting.
            Knoten node = SyncVault.this.getSlot(22);
            if (node == null) {
                return 0;
            }
            node.getItems().prune(true);
            return node.getItems().size();
        }

        public boolean hasMailWork() {
            // Open mail threads (getMailItems) or a non-empty second thread group after pruning.
            WrappedList<Knoten> items = getMailItems();
            if (items != null && items.size() > 0) {
                return true;
            }
            MailConversation.ThreadGroup group = ObjectDomain.resolve(SyncVault.this.otherThreadGroupRef);
            if (group != null) {
                group.pruneEmpty();
                if (!group.isGroupEmpty()) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasCredential() {
            return !ObjectDomain.isEmptyRef(SyncVault.this.credentialRef);
        }

        public boolean hasPending() {
            return pendingCount() > 0;
        }

        public boolean hasOpen() {
            return openCount() > 0;
        }

        public boolean needsConfirmation() {
            // True while a credential exists but is not yet confirmed; runSession then asks for
            // confirmation.
            return hasCredential() && ObjectDomain.isEmptyRef(SyncVault.this.confirmedCredentialRef);
        }

        /**
         * Explodes toward one uuid's service on the credential's behalf: the targeted request and
         * a plain one go in each batch, repeating while the reply says more. It returns true when
         * done, when no transport opens, or on an error, and false only when canceled.
         */
        private boolean explode(UUID uuid) {
            MessageHandler.ExplodeRequest request = new MessageHandler.ExplodeRequest();
            request.target = getCredential().getUuid();
            Transport transport = openServiceFor(uuid);
            if (transport == null) {
                return true;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            while (!TaskManager.isThreadCanceled()) {
                client.add(request);
                try {
                    if (false) {
                        throw (BusyException) null;
                    }
                    client.add(new MessageHandler.ExplodeRequest());
                    MessageHandler.ExplodeReply reply = (MessageHandler.ExplodeReply) client.firstOf(client.commit(), MessageHandler.ExplodeReply.class);
                    if (reply != null && reply.more) {
                        continue;
                    }
                    return true;
                } catch (BusyException e) {
                    Log.w("Baum", "sink busy");
                } catch (Exception e) {
                    Log.e("Baum", "verteile", e);
                    return true;
                }
            }
            return false;
        }

        void setServerKey(DeviceKey key) {
            // Only the first server key is taken. Part 1 of its key goes into the domain under the
            // key's id, and part 2 under the new KeyAccess's id.
            if (ObjectDomain.isEmptyRef(SyncVault.this.serverKeyRef) && key != null) {
                if (ObjectDomain.refersTo(key, SyncVault.this.serverKeyRef)) {
                    return;
                }
                SyncVault.this.serverKeyRef = ObjectDomain.refOf(key);
                KeyAccess access = new KeyAccess(key);
                SyncVault.this.serverKeyAccessRef = ObjectDomain.refOf(access);
                CipherHalf asymmetricKey = key.getKey(true);
                key.getDomain().setKey(key.getObjectId(), asymmetricKey.part(1));
                key.getDomain().setKey(access.getObjectId(), asymmetricKey.part(2));
                SyncVault.this.touch();
            }
        }

        public Credential loadCredential(UUID uuid) {
            // Looks locally first, then asks the server and lets it create.
            return fetchCredential(uuid, true);
        }

        /** Books the record with the list's server; its reply, or null without a server or reply. */
        public MessageHandler.ProfileRecord bookRecord(MessageHandler.ProfileRecord record) {
            Transport transport = openService();
            if (transport == null || record == null) {
                return null;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            client.add(record);
            return (MessageHandler.ProfileRecord) client.firstOf(client.commit(), MessageHandler.ProfileRecord.class);
        }

        /**
         * An empty name or no service gives null.
         */
        public Credential findCredentialByName(String name) {
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            Transport transport = openService();
            if (transport == null) {
                return null;
            }
            return new ServiceClient(SyncVault.this.getDomain(), transport).queryByName(name);
        }

        public void forgetCredential(UUID uuid) {
            // A nil uuid is ignored; others are journaled as a CredentialUpdated by id.
            if (FileNames.isNil(uuid)) {
                return;
            }
            SyncVault.this.opQueue.credentialIdChanged(uuid);
        }

        public String getName() {
            // Null while no sealed name is stored.
            return StringCodecs.valueOf(SyncVault.this.sealedName);
        }

        private Transport openServiceFor(UUID uuid) {
            // Like openService, but the transport is opened with the given uuid instead of the
            // vault's.
            if (FileNames.isNil(uuid)) {
                return null;
            }
            VaultItem list = findSyncList();
            if (list == null) {
                return null;
            }
            if (!list.isSyncable()) {
                return null;
            }
            Endpoints.Entry endpoint = Endpoints.lookup(list.getServerName());
            if (endpoint == null) {
                return null;
            }
            return endpoint.open(uuid);
        }

        /**
         * A valid user address gets the user's domain. Otherwise it is built from the vault's
         * name, a host and a domain. The host is the credential's uuid when there is neither
         * address nor profile name, else the formatted address, and a matching custom field value
         * replaces the domain. Null without credential or name.
         */
        public Address getAddress() {
            Credential credential = getCredential();
            if (credential == null) {
                return null;
            }
            Address user = credential.getUserAddress();
            String address = user == null ? null : user.getAddress();
            Address result = new Address(address);
            String domain = user == null ? null : user.getDomain();
            if (result.isValid()) {
                return result.withDomain(domain);
            }
            String name = getName();
            if (name == null) {
                return null;
            }
            if (address == null) {
                address = getProfileName();
            }
            String host;
            if (address == null) {
                host = FileNames.format(credential.getUuid(), false);
            } else {
                String found = credential.findCustomFieldValue(address);
                host = AddressFormat.format(address, false);
                if (found != null) {
                    domain = found;
                }
            }
            return new Address(name, host, domain);
        }

        public boolean setCredentialMode(byte mode) {
            // Returns false for the same mode; a change is touched, and journaled as a
            // SharingChanged while syncing.
            if (SyncVault.this.credentialMode == mode) {
                return false;
            }
            SyncVault.this.credentialMode = mode;
            SyncVault.this.touch();
            if (SyncVault.this.active) {
                new Ops.SharingChanged(SyncVault.this.getDomain()).post();
            }
            return true;
        }

        void setServerKeyFrom(CipherHalf key) {
            // Wraps the key in a new DeviceKey only while no server key is set.
            if (ObjectDomain.isEmptyRef(SyncVault.this.serverKeyRef) && key != null) {
                setServerKey(new DeviceKey(SyncVault.this.getDomain(), key));
            }
        }

        void setPairing(Pairing pairing) {
            SyncVault.this.pairingRef = ObjectDomain.refOf(pairing);
            SyncVault.this.touch();
        }

        /**
         * Needs a usable key access and a service. A non-empty answer that can be read is stored
         * in the alias book for the own credential and returned.
         */
        public String resolveName(String query) {
            if (!SyncVault.this.getKeyAccess().isUsable(false)) {
                return null;
            }
            Transport transport = openService();
            if (transport == null) {
                return null;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            client.add(new MessageHandler.NameQuery(query));
            MessageHandler.NameQuery reply = (MessageHandler.NameQuery) client.commitFor(MessageHandler.NameQuery.class);
            if (reply != null && !StringCodecs.isEmpty(reply.value)) {
                String text = reply.value.tryGet();
                if (text == null) {
                    return null;
                }
                SyncVault.this.getAliasBook().put(getCredential(), text, true);
                return text;
            }
            return null;
        }

        public boolean isCredential(Credential credential) {
            return ObjectDomain.refersTo(credential, SyncVault.this.credentialRef);
        }

        public Knoten getMailRoot() {
            // Slot 21 when set, else a node made for slot 21 by SlotFactory.
            Knoten node = SyncVault.this.getSlot(21);
            return node == null ? new SlotFactory(SyncVault.this).create(21) : node;
        }

        void setSealedName(StringCodecs<String> value) {
            // Empty values and the value already held are ignored; a change is touched and
            // announced.
            if (StringCodecs.isEmpty(value)) {
                return;
            }
            if (value.sameAs(SyncVault.this.sealedName)) {
                return;
            }
            SyncVault.this.sealedName = value;
            SyncVault.this.touch();
            new Ops.NameChanged(value).post();
        }

        /**
         * The alias book keeps the link for later; false tells mergeCredentials that nothing was
         * merged now.
         */
        private boolean linkLater(UUID from, UUID to) {
            SyncVault.this.getAliasBook().link(from, to);
            return false;
        }

        /**
         * The name is sealed with the key access before it is sent, so a locked access refuses.
         */
        public boolean storeName(String name) {
            KeyAccess access = SyncVault.this.getKeyAccess();
            if (!access.isUsable(false)) {
                return false;
            }
            Transport transport = openService();
            if (transport == null) {
                return false;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            client.add(new MessageHandler.NameQuery(new StringCodecs<String>(access, name, true)));
            MessageHandler.NameQuery reply = (MessageHandler.NameQuery) client.commitFor(MessageHandler.NameQuery.class);
            if (reply == null) {
                return false;
            }
            // the name the server keeps is the vault's name, from which its address is made
            setSealedName(reply.value);
            return true;
        }

        /**
         * Registers the vault's identity once. It needs a service, no existing credential and a
         * valid sync status. A new key, random nonce and derived bytes are sent; the server's key
         * must verify its signature over our public key. Then the server key is set and a
         * credential node is made in the prepared slots and registered with the vault.
         */
        public boolean register(byte mode) throws NoSuchAlgorithmException {
            Transport transport = openService();
            if (transport == null) {
                return false;
            }
            if (!ObjectDomain.isEmptyRef(SyncVault.this.credentialRef)) {
                return false;
            }
            SyncStatus status = SyncVault.this.getSyncStatus();
            if (status != null && status.isValid()) {
                // The nonce is as long as the key.
                CipherHalf key = CipherHalf.create(4);
                byte[] nonce = ArrayUtil.randomBytes(key.length());
                byte[] derived = key.derive(nonce);
                MessageHandler.KeyReply reply = new ServiceClient(SyncVault.this.getDomain(), transport).requestKey(key, nonce, derived, mode);
                if (reply == null) {
                    return false;
                }
                CipherHalf serverKey = CipherHalf.parse(reply.keyData);
                if (serverKey == null) {
                    return false;
                }
                // A server key that does not verify the signature over our public key is refused
                // before anything is stored.
                if (!serverKey.verify(key.getPublic(), reply.signature)) {
                    return false;
                }
                setServerKeyFrom(serverKey);
                SlotFactory factory = new SlotFactory(SyncVault.this);
                factory.prepare();
                Knoten node = factory.create(18);
                Credential credential = new Credential(node, key, nonce, derived, reply.signature, mode);
                setCredential(credential);
                credential.registerWithVault();
                return true;
            }
            return false;
        }

        public Credential findLocalCredential(UUID uuid) {
            // Looks only in the local domain; an object that is not a Credential gives null.
            BaseStream object = SyncVault.this.getDomain().findByUuid(uuid);
            return object instanceof Credential ? (Credential) object : null;
        }

        public Credential fetchCredential(UUID uuid, boolean create) {
            // Local first; the server is asked only for unknown uuids, with create passed on.
            if (FileNames.isNil(uuid)) {
                return null;
            }
            Credential credential = findLocalCredential(uuid);
            if (credential != null) {
                return credential;
            }
            Transport transport = openService();
            if (transport == null) {
                return null;
            }
            return new ServiceClient(SyncVault.this.getDomain(), transport).queryById(uuid, create);
        }

        /**
         * Local first; otherwise the given store serves as the channel for an id-only query; a
         * null store gives null.
         */
        public Credential lookupCredential(UUID uuid, ObjectDomain store) {
            if (FileNames.isNil(uuid)) {
                return null;
            }
            Credential credential = findLocalCredential(uuid);
            if (credential != null) {
                return credential;
            }
            if (store == null) {
                return null;
            }
            return new ServiceClient(SyncVault.this.getDomain(), store).queryByIdOnly(uuid);
        }

        public Credential findCredentialFor(String name, UUID uuid) {
            // Needs a name or a uuid, and a service.
            if (StringUtils.isEmpty(name) && FileNames.isNil(uuid)) {
                return null;
            }
            Transport transport = openService();
            if (transport == null) {
                return null;
            }
            return new ServiceClient(SyncVault.this.getDomain(), transport).queryFor(name, uuid);
        }

        public Credential[] findCredentials(Collection<String> names) {
            // Null or empty names, or no service, give null.
            if (names != null && names.size() >= 1) {
                Transport transport = openService();
                if (transport == null) {
                    return null;
                }
                return new ServiceClient(SyncVault.this.getDomain(), transport).queryAll(names);
            }
            return null;
        }

        public void setPublished(boolean published) {
            // A change is journaled as a SharingChanged while syncing, then touched.
            if (SyncVault.this.published == published) {
                return;
            }
            SyncVault.this.published = published;
            if (SyncVault.this.active) {
                new Ops.SharingChanged(SyncVault.this.getDomain()).post();
            }
            SyncVault.this.touch();
        }

        /**
         * A reply with a target explodes it; when that finishes, a follow-up request with the
         * reply's token is queued, and the caller keeps looping. A reply without target returns
         * false.
         */
        private boolean handleExplode(ServiceClient client, MessageHandler.ExplodeReply reply) {
            if (reply == null) {
                return false;
            }
            if (!FileNames.isNil(reply.target)) {
                if (explode(reply.target)) {
                    client.add(new MessageHandler.ExplodeRequest(reply.token));
                }
                return true;
            }
            if (!StringCodecs.isEmpty(reply.payload)) {}
            return false;
        }

        private boolean isOpenThread(Knoten node) {
            // Only a MailConversation whose lead is not ready counts as open.
            return node instanceof MailConversation && !((MailConversation) node).isLeadReady();
        }

        // open mail threads in slot 21; closed ones are removed
        public WrappedList<Knoten> getMailItems() {
            Knoten root = SyncVault.this.getSlot(21);
            if (root == null) {
                return null;
            }
            WrappedList<Knoten> items = root.getItems();
            root.refreshItems();
            if (items.size() < 1) {
                return items;
            }
            // Iterates a copy, since removeItem changes the items list.
            for (Knoten item : new ArrayList<>(items)) {
                if (!isOpenThread(item)) {
                    root.removeItem(item);
                }
            }
            return items;
        }

        /**
         * Address of the own identity under name: the vault's name, the formatted name as host,
         * and a custom field's value or else the user address's domain as domain.
         */
        public Address addressFor(String name) {
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            Credential credential = getCredential();
            if (credential == null) {
                return null;
            }
            String own = getName();
            if (own == null) {
                return null;
            }
            String found = credential.findCustomFieldValue(name);
            String host = AddressFormat.format(name, false);
            String domain = found == null ? (credential.getUserAddress() == null ? null : credential.getUserAddress().getDomain()) : found;
            return new Address(own, host, domain);
        }

        public boolean verify(Address address, String text) {
            // Only a valid address can be verified, and only against the own credential's ledger.
            boolean verified = false;
            if (address != null && address.isValid()) {
                Ledger ledger = getLedger();
                if (ledger != null && ledger.verify(address, text)) {
                    verified = true;
                }
            }
            return verified;
        }

        /**
         * A name must pass the validator and the request must be valid before it is sent. Busy
         * sinks retry; the result is true only for reply status 1.
         */
        public boolean registerName(String name, boolean enabled, boolean force) {
            if (!UserNames.Validator.isValid(name)) {
                return false;
            }
            Transport transport = openService();
            if (transport == null) {
                return false;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            MessageHandler.RegisterRequest request = new MessageHandler.RegisterRequest(SyncVault.this, name, enabled, force);
            if (!request.isValid()) {
                return false;
            }
            MessageHandler.RegisterRequest reply = null;
            while (!TaskManager.isThreadCanceled()) {
                try {
                    if (false) {
                        throw (BusyException) null;
                    }
                    client.add(request);
                    reply = (MessageHandler.RegisterRequest) client.firstOf(client.commit(), MessageHandler.RegisterRequest.class);
                } catch (BusyException e) {
                    Log.w("Baum", "sink busy");
                    continue;
                }
                break;
            }
            if (reply == null) {
                return false;
            }
            return reply.status == 1;
        }

        /** The server's reply to one RegisterRequest, null for none. */
        private MessageHandler.RegisterRequest askRegistration(String name, boolean enabled, boolean force) {
            // One request and at most one reply; null without service or reply.
            Transport transport = openService();
            if (transport == null) {
                return null;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            client.add(new MessageHandler.RegisterRequest(SyncVault.this, name, enabled, force));
            return client.tryCommitFor(MessageHandler.RegisterRequest.class);
        }

        /** Asks the server to mail the address a token that binds it to the identity; false when refused. */
        public boolean requestBinding(String address) {
            MessageHandler.RegisterRequest reply = askRegistration(address, true, false);
            return reply != null && reply.status == 1;
        }

        /** Binds the address that the server mailed token to: it joins the identity's tags. The address, null when refused. */
        public String bindEmail(String token) {
            Credential own = getCredential();
            MessageHandler.RegisterRequest reply = own == null ? null : askRegistration(token, true, true);
            if (reply == null || reply.status != 1) {
                return null;
            }
            own.addTag(reply.name);
            return reply.name;
        }

        /** Unbinds the addresses from the identity, each first with the server; false when one is refused. */
        public boolean unbindEmails(ArrayList<String> addresses) {
            // Stops at the first refusal, so the addresses before it stay unbound and removed from
            // the tags.
            Credential own = getCredential();
            if (own == null) {
                return false;
            }
            for (String address : addresses) {
                MessageHandler.RegisterRequest reply = askRegistration(address, false, false);
                if (reply == null || reply.status != 1) {
                    return false;
                }
                own.removeTag(address);
            }
            return true;
        }

        /**
         * Both uuids must be set. A uuid unknown locally is kept in the alias book for later and
         * gives false; non-credentials give false. Only a pending source is copied into a target
         * that is not pending.
         */
        public boolean mergeCredentials(UUID from, UUID to) {
            if (!FileNames.isNil(from) && !FileNames.isNil(to)) {
                ObjectDomain store = SyncVault.this.getDomain();
                if (store == null) {
                    return false;
                }
                BaseStream first = store.findByUuid(from);
                if (first == null) {
                    return linkLater(from, to);
                }
                if (!(first instanceof Credential)) {
                    return false;
                }
                BaseStream second = store.findByUuid(to);
                if (second == null) {
                    return linkLater(from, to);
                }
                if (!(second instanceof Credential)) {
                    return false;
                }
                Credential source = (Credential) first;
                Credential target = (Credential) second;
                if (source.isPending() && !target.isPending()) {
                    source.copyTo(target, false, false);
                    return true;
                }
            }
            return false;
        }

        /**
         * All names go sealed in one batch; an error on commit gives false. An empty or null list
         * counts as done.
         */
        public boolean storeNames(ArrayList<String> names) {
            if (names != null && names.size() >= 1) {
                KeyAccess access = SyncVault.this.getKeyAccess();
                if (!access.isUsable(false)) {
                    return false;
                }
                Transport transport = openService();
                if (transport == null) {
                    return false;
                }
                ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
                for (String name : names) {
                    client.add(new MessageHandler.NameQuery(new StringCodecs<String>(access, name, true), (byte) 2));
                }
                try {
                    client.commit();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Needs a valid address, a subject and a service; 0 otherwise.
         */
        public byte queryService(Address address, String subject, byte mode) {
            if (address != null && subject != null) {
                if (!address.isValid()) {
                    return 0;
                }
                Transport transport = openService();
                if (transport == null) {
                    return 0;
                }
                return new ServiceClient(SyncVault.this.getDomain(), transport).queryService(address, subject, mode);
            }
            return 0;
        }

        /** Mail can be taken from the vault's server: the vault is published there and has its identity. */
        public boolean canImportMail() {
            return isPublished() && hasCredential() && findSyncList() != null;
        }

        /**
         * Fetches the mail whose page id is mailId from the vault's server and adds it to the mail
         * folder (slot 28) as received by the identity from its sender, as a blind copy (flag 2) with bcc; with
         * bind the address it was sent to is bound to the identity. One with an HTML body is kept as
         * it came, a TagContainer. False when none came.
         */
        public boolean importMail(String mailId, boolean bcc, boolean bind) {
            if (StringUtils.isEmpty(mailId) || !canImportMail()) {
                return false;
            }
            Transport transport = openService();
            if (transport == null) {
                return false;
            }
            ServiceClient client = new ServiceClient(SyncVault.this.getDomain(), transport);
            client.add(new MessageHandler.MailImport(mailId));
            MessageHandler.MailImport mail = client.tryCommitFor(MessageHandler.MailImport.class);
            // A missing mail gives an invalid address here, so mail is non-null past this check.
            Address from = new Address(mail == null ? null : mail.from);
            if (!from.isValid()) {
                return false;
            }
            Credential own = getCredential();
            // The sender is the contact of the address book with its address, else a new one.
            Credential sender = getProfile().resolve(from, false, true);
            if (sender == null) {
                return false;
            }
            // The folder of kind 28 holds both forms of imported mail.
            Knoten folder = new CardFactory(SyncVault.this).getFolder(28);
            if (mail.html != null) {
                // A mail with an HTML body is kept as it came (ActivityHtmlEMail shows it): its
                // addresses as frames (1 from, 2 to), the subject as its first field, the body as
                // its first attachment.
                TagContainer html = new TagContainer(folder);
                html.getFrameEntries().add(new TagContainer.TagEntry((byte) 1, mail.from));
                html.getFrameEntries().add(new TagContainer.TagEntry((byte) 2, mail.to));
                html.getTagList().addNamed("", mail.subject);
                byte[] body = mail.html.getBytes(StandardCharsets.UTF_8);
                html.attachBytes(new AttachmentInfo("text/html", body.length, null), body);
                html.setRead(false);
            } else {
                MailConversation thread = new MailConversation(folder);
                thread.setTitle(mail.subject);
                thread.setRead(false);
                if (mail.text != null) {
                    thread.getTagList().addNamed("", mail.text);
                }
                thread.getTagList().commit();
                // The received connection ties the own identity to the sender before the report is
                // made for it.
                Connection received = new Connection(own);
                received.setRef(ObjectDomain.refOf(sender));
                received.attachTo(thread);
                ReportChannel report = thread.createReportFor(received);
                if (bcc) {
                    report.addFlags(2);
                }
            }
            Address to = new Address(mail.to);
            // The recipient's address is added as a tag only once.
            if (bind && to.isValid() && !own.getTags().contains(to.getAddress())) {
                own.addTag(to.getAddress());
            }
            return true;
        }
    }

    // records a mail's changes as the handlers that carry them to the peers
    class Changes {
        /**
         * A report sent or taken; one taken from a peer (fromPeer) goes on to the other peers only.
         * ReportSend hands a member's report on only to that member's copy of the thread, so the
         * thread also goes again whole, with the reports it keeps for its members.
         */
        void recordReport(MailConversation conversation, ReportChannel report, boolean fromPeer) {
            ActionHandlers.ReportSend send = new ActionHandlers.ReportSend(conversation, report);
            if (fromPeer) {
                send.renew();
            } else {
                journalUpdated(conversation);
            }
            send.attach();
        }

        /**
         * Marks a local change, so it is journaled and not renewed.
         */
        void recordReportFlags(MailConversation conversation, ReportChannel report) {
            recordReport(conversation, report, false);
        }

        /**
         * Each member change becomes a ConversationMember handler attached for sending.
         */
        void recordMember(MailConversation conversation, Credential member, boolean add) {
            new ActionHandlers.ConversationMember(conversation, member, add).attach();
        }

        void recordMemberRef(MailConversation conversation, ObjectDomain.Ref<Credential> member, boolean add) {
            new ActionHandlers.ConversationMember(conversation, member, add).attach();
        }
    }

    // records changes in the journal while it is active
    class OpQueue {
        /**
         * Keeps sourceListRef across a begin and end pair; a second begin before end overwrites
         * it.
         */
        private ObjectDomain.Ref<VaultItem> savedSourceRef;

        private Journal journal() {
            // Callers check active first, since journalRef is null otherwise.
            return (Journal) SyncVault.this.journalRef.get();
        }

        /**
         * Journals a stream that changed on its own (a watched node, a field, a credential, a
         * removed record); false while the vault does not sync.
         */
        boolean accept(BaseStream stream) {
            if (stream instanceof JournalEntry) {
                return add((JournalEntry) stream);
            }
            return stream != null && add(new Journal.Changed(stream));
        }

        /**
         * Appends while active; a null entry or an inactive journal gives false.
         */
        boolean add(JournalEntry entry) {
            if (SyncVault.this.active && entry != null) {
                journal().append(entry);
                return true;
            }
            return false;
        }

        /**
         * Appended only while active.
         */
        void nodeCreated(Knoten node) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.NodeAdded(node));
        }

        /**
         * A list dirtied again keeps the last ListDirty for it instead of adding another.
         */
        void listTouched(VaultItem list) {
            if (SyncVault.this.active && list != null) {
                Journal journal = journal();
                Ops.ListDirty marker = (Ops.ListDirty) journal.findLast(Ops.ListDirty.class);
                if (marker != null && marker.isFor(list)) {
                    marker.keep();
                    return;
                }
                journal.append(new Ops.ListDirty(list));
            }
        }

        void countersMoved(ObjectDomain.Ref<VaultItem> listRef, ObjectDomain.Ref<Counters> countersRef) {
            if (!SyncVault.this.active) {}
        }

        /**
         * The current list becomes the source until end, so countersChanged does not queue changes
         * back to it.
         */
        public void begin() {
            SyncVault vault = SyncVault.this;
            savedSourceRef = vault.sourceListRef;
            vault.sourceListRef = vault.currentListRef;
        }

        /**
         * Queues the counters on every syncable list except the source list; empty refs and an
         * inactive journal are ignored.
         */
        void countersChanged(ObjectDomain.Ref<Counters> countersRef) {
            if (!SyncVault.this.active) {
                return;
            }
            if (ObjectDomain.isEmptyRef(countersRef)) {
                return;
            }
            for (VaultItem list : SyncVault.this.lists) {
                if (list.isSyncable() && !ObjectDomain.refersTo(list, SyncVault.this.sourceListRef)) {
                    list.getOutgoing().add(ObjectDomain.resolve(countersRef));
                }
            }
        }

        /**
         * Appended while active with a node and value; deep changes also queue the value's
         * counters.
         */
        void slotReplaced(Knoten node, SlotValue value, boolean deep) {
            if (SyncVault.this.active && node != null && value != null) {
                journal().append(new Ops.SlotReplaced(node, value));
                if (deep) {
                    countersChanged(value.getCountersRef());
                }
            }
        }

        /**
         * Deep changes also queue the counters of the resolved entry, when there is one.
         */
        void valueReplaced(Knoten node, StringCodecs<Value> value, ObjectDomain.Ref<CounterEntry> entryRef, boolean deep) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.SlotReplaced(node, value, entryRef));
            if (deep) {
                CounterEntry entry = ObjectDomain.resolve(entryRef);
                if (entry != null) {
                    countersChanged(entry.getCountersRef());
                }
            }
        }

        /**
         * Appended only while active.
         */
        void entryInserted(Knoten node, ObjectDomain.Ref<CounterEntry> entryRef, int index) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.EntryPlaced(node, entryRef, index));
        }

        /**
         * Appended only while active.
         */
        void entryMoved(ObjectDomain.Ref<Knoten> nodeRef, ObjectDomain.Ref<CounterEntry> entryRef, Knoten target) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.EntryPlaced(nodeRef, entryRef, target));
        }

        /**
         * Appended only while active; the node is journaled by ref.
         */
        void valuePatched(Knoten node, ObjectDomain.Ref<CounterEntry> entryRef, StringCodecs<Value> value) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.ValuePatched(ObjectDomain.refOf(node), entryRef, value));
        }

        /**
         * The counters of each revision entry are queued (and announced with announce) before the
         * RevisionAdded entry goes in, so they precede it in the journal.
         */
        void revisionAdded(MailConversation conversation, RevisionInfo info, boolean announce) {
            if (!SyncVault.this.active) {
                return;
            }
            Journal journal = journal();
            RevisionSet revisions = info.getRevisions();
            WrappedList<CounterEntry> entries;
            if (revisions == null) {
                entries = null;
            } else {
                entries = revisions.getCounters();
            }
            if (entries != null) {
                for (Iterator<CounterEntry> iterator = entries.iterator(); iterator.hasNext();) {
                    CounterEntry entry = iterator.next();
                    if (entry == null) {
                        continue;
                    }
                    ObjectDomain.Ref<Counters> countersRef = entry.getCountersRef();
                    if (ObjectDomain.isEmptyRef(countersRef)) {
                        continue;
                    }
                    countersChanged(countersRef);
                    if (announce) {
                        new Ops.CountersCreated(countersRef).post();
                    }
                }
            }
            journal.append(new Ops.RevisionAdded(conversation, info));
        }

        /**
         * Needs an active journal, info, conversation and a credential ref; otherwise nothing is
         * recorded.
         */
        void revisionRemoved(MailConversation conversation, RevisionInfo info) {
            if (!SyncVault.this.active) {
                return;
            }
            if (info == null) {
                return;
            }
            if (conversation == null) {
                return;
            }
            ObjectDomain.Ref<Credential> credentialRef = info.getCredentialRef();
            if (ObjectDomain.isEmptyRef(credentialRef)) {
                return;
            }
            journal().append(new Ops.RevisionRemoved(conversation, credentialRef, info.getId()));
        }

        void counterRegistered(CounterEntry entry) {
            if (!SyncVault.this.active) {}
        }

        /**
         * Appended only while active.
         */
        public void accessChanged(MailConversation conversation, Credential credential, boolean granted) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.AccessChanged(conversation, credential, granted));
        }

        /**
         * The same as accessChanged, for a credential known only by ref.
         */
        public void accessRefChanged(MailConversation conversation, ObjectDomain.Ref<Credential> credentialRef, boolean granted) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.AccessChanged(conversation, credentialRef, granted));
        }

        /**
         * Appended only while active.
         */
        final void credentialChanged(Credential credential) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.CredentialUpdated(credential));
        }

        /**
         * Journals an update by uuid alone; Operations.forgetCredential uses this.
         */
        final void credentialIdChanged(UUID uuid) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.CredentialUpdated(SyncVault.this.getDomain(), uuid));
        }

        /**
         * Appended only while active.
         */
        void entryLinked(ObjectDomain.Ref<VaultEntry> entryRef, ObjectDomain.Ref<VaultItem> listRef) {
            if (!SyncVault.this.active) {
                return;
            }
            journal().append(new Ops.EntryLinked(entryRef, listRef));
        }

        /**
         * Appended only while active, with the list and both values.
         */
        void listOptionsChanged(VaultItem list, int from, int to) {
            if (SyncVault.this.active) {
                journal().append(new Ops.OptionsChanged(list, from, to));
            }
        }

        /**
         * setOptions calls this with the old and new options before storing them.
         */
        void optionsChanged(int from, int to) {
            if (SyncVault.this.active) {
                journal().append(new Ops.OptionsChanged(SyncVault.this, from, to));
            }
        }

        /**
         * Only a replaced PasswordToken is journaled; covering a plain token is not.
         */
        void tokenReplaced(PasswordToken previous, PasswordToken next) {
            if (SyncVault.this.active && previous != null) {
                journal().append(new Ops.TokenReplaced(previous));
            }
        }

        /**
         * Restores the source saved by begin and forgets it.
         */
        public void end() {
            SyncVault.this.sourceListRef = savedSourceRef;
            savedSourceRef = null;
        }

        /**
         * Appended only while active, for a non-null node.
         */
        void nodeRemoved(Knoten node) {
            if (SyncVault.this.active && node != null) {
                journal().append(new Ops.NodeRemoved(node));
            }
        }

        /**
         * Posted as an event rather than appended; only while syncing.
         */
        void deviceChanged(Device device) {
            if (SyncVault.this.active && device != null) {
                new Ops.DeviceChanged(device).post();
            }
        }

        /**
         * Posted as an event only while syncing.
         */
        void gateChanged(Gate gate) {
            if (SyncVault.this.active && gate != null) {
                new Ops.GateChanged(gate).post();
            }
        }
    }

    /**
     * Counts embedded in the vault; every change touches the vault so the counts are written with
     * it.
     */
    @Persist.Embedded
    @Persist.Stored(level = Persist.Level.Values, uses = 2)
    public static class Stats {
        int nodes;
        int values;
        int items;
        long weight;
        @Persist.Transient
        SyncVault vault;

        Stats(SyncVault vault) {
            this.vault = vault;
        }

        /**
         * Counts may be negative (getTrash adds -1), and each change touches the vault.
         */
        final void addValues(int count) {
            values += count;
            vault.touch();
        }

        final void addNodes(int count) {
            nodes += count;
            vault.touch();
        }

        public final int getNodes() {
            return nodes;
        }

        // replaces the vault's stats with fresh ones when they differ
        public boolean rotate() {
            // Only the vault's current stats rotate, and only while the undo stack is empty; then
            // a recount that differs replaces them.
            if (vault.stats != this) {
                return false;
            }
            if (!vault.isUndoEmpty()) {
                return false;
            }
            Stats fresh = vault.newStats();
            if (fresh != null && !sameAs(fresh)) {
                vault.stats = fresh;
                vault.touch();
                return true;
            }
            return false;
        }

        /**
         * Used when loading; onLoaded sets vault afterwards.
         */
        protected Stats(Context3 context) {}

        /**
         * Example: 3 items of size 200 add 3 to items and 600 to weight.
         */
        final void addItems(int count, int size) {
            items += count;
            weight += (long) (count * size);
            vault.touch();
        }

        public final long getWeight() {
            return weight;
        }

        public final int getValues() {
            return values;
        }

        /**
         * Null is never equal; all four counts must match.
         */
        public boolean sameAs(Stats other) {
            if (other == null) {
                return false;
            }
            return nodes == other.nodes && values == other.values && items == other.items && weight == other.weight;
        }
    }

    /**
     * Set through SyncVault.setNamer; getName asks it.
     */
    public interface Namer {
        String nameOf(SyncVault vault);
    }

    /**
     * SOURCES[i] redirects to TARGETS[i] for i 0 to 2 (9→8, 14→15, 40→41); the last four targets
     * have no source, but clearTargets and isTracked still cover them.
     */
    public static final class SlotCodes {
        private static final int[] TARGETS = {8, 15, 41, 0, 16, 17, 47};
        private static final int[] SOURCES = {9, 14, 40};

        // slots that are redirection targets are not journaled
        public static boolean isTracked(int slot) {
            for (int index = 0; index < TARGETS.length; index++) {
                if (TARGETS[index] == slot) {
                    return false;
                }
            }
            return true;
        }
    }

    // ------- What the vault's tasks, records and payloads use -------

    /** Keeps the last step of an import or load, for the log. */
    public static final class DebugLog {
        private int step;

        public void log(int step) {
            this.step = step;
            Log.d("Baum", "step " + step);
        }

        public int last() {
            return step;
        }
    }

    /**
     * One log shared by all vaults.
     */
    public static final DebugLog debugLog = new DebugLog();

    /** The list whose watchers hear this vault's changes, and a page that waits to be attached. */
    ObjectDomain.Ref<VaultItem> backupList;
    /**
     * Set by pushRef and touched.
     */
    ObjectDomain.Ref<VaultItem> pendingList;
    /**
     * Set together with blobSourceRef by bindRefs.
     */
    ObjectDomain.Ref<EncryptedPayload> cryptoRef;
    ObjectDomain.Ref<EncryptedBlob> blobSourceRef;
    ObjectDomain.Ref<RecordStore> recordStoreRef;
    /**
     * Made on first use by Operations.getRootKey.
     */
    ObjectDomain.Ref<RootKey> rootKeyRef;

    /** Before the domain writes: drops empty slots and lists. */
    void prepareSave() {
        // Empty slot and list entries are dropped before the write.
        compact();
    }

    /** After a failed save the listeners hear that the state may be stale. */
    void afterSave(boolean saved) {
        if (!saved) {
            notifyStateChanged();
        }
    }

    /** The vault holds no cached streams of its own, so an eviction leaves it as it is. */
    void evict(CachedStream stream) {
    }

    /** The token for values that stay in this vault: the main token. */
    public Token getLocalToken() {
        return getToken();
    }

    /** The payload that authors records when the local token cannot: the vault's key payload. */
    public EncryptedPayload getLocalAuthor() {
        return getRsaKeyPair();
    }

    /** The token shared with the vault's server account; with create it is made when missing. */
    public Token getEndpoint(boolean create) {
        // Made only with create, and then touched.
        Token token = ObjectDomain.resolve(remoteTokenRef);
        if (token == null && create) {
            RemoteToken created = new RemoteToken(getDomain());
            remoteTokenRef = ObjectDomain.refOf(created);
            touch();
            token = created;
        }
        return token;
    }

    /**
     * The ledger of the vault's identity, an empty one for an open vault without identity; a screen
     * keeps it while the file is closed and opened again, a copy takes it over.
     */
    public Ledger getDevice() {
        Ledger ledger = operations.getLedger();
        // An unlocked vault without identity gets an empty ledger without domain; a locked one
        // gets null.
        return ledger != null || !isUnlocked() ? ledger : new Ledger((ObjectDomain) null);
    }

    /**
     * Takes over what the ledger kept from before a reopen knew: its verified digests. Returns the
     * vault's lock: its open state, and for a vault without password one without a time limit.
     */
    public AutoLock getResult(Ledger earlier) {
        Ledger own = operations.getLedger();
        if (earlier != null && own != null && own != earlier) {
            // The earlier ledger's digests are copied into the current one, overwriting equal
            // keys.
            own.digests.putAll(earlier.digests);
            own.touch();
        }
        return hasPassword() ? getSyncStatus() : new AutoLock(System.currentTimeMillis(), 0);
    }

    /**
     * The vault can be read now: the token of its server account is open, or, for a vault without
     * one (never published, or a copy), its own key is (the unlock screens and imports ask this).
     */
    public boolean hasValidEndpoint() {
        // The remote token when present, else the main token, decides, with isUsable(false).
        Token token = getEndpoint(false);
        if (token == null) {
            token = getToken();
        }
        return token != null && token.isUsable(false);
    }

    /** The token of this device. */
    public Token getActiveDevice() {
        return getDeviceKey();
    }

    /** The token of the vault's first device, this one: its key access, a DeviceToken. */
    public Token getDevice0() {
        return getKeyAccess();
    }

    /** The vault hangs below a base (root) vault. */
    public boolean isRootAttached() {
        return !ObjectDomain.isEmptyRef(baseRef);
    }

    /** Keeps the key payload and the blob coded with it. */
    void bindRefs(ObjectDomain.Ref<EncryptedPayload> crypto, ObjectDomain.Ref<EncryptedBlob> blob) {
        cryptoRef = crypto;
        blobSourceRef = blob;
        touch();
    }

    public EncryptedPayload getRsaKeyPair() {
        // getKeys first makes sure the payload exists, so a vault without keys gets them here.
        getKeys();
        return ObjectDomain.resolve(cryptoRef);
    }

    public EncryptedBlob getBlobSource() {
        return ObjectDomain.resolve(blobSourceRef);
    }

    /**
     * The vault's keys (Credential.requestShare codes with them): the blob source, made on first
     * use for a vault that got none from another device.
     */
    public EncryptedBlob getKeys() {
        // When no blob exists and there is a domain, a payload with a CipherHalf of size 1 and a
        // blob over it are made and bound together; when the algorithm is missing the result is
        // null.
        EncryptedBlob blob = getBlobSource();
        if ((blob == null) && (getDomain() != null)) {
            try {
                EncryptedPayload payload = new EncryptedPayload(getDomain(), CipherHalf.create(1), true);
                blob = new EncryptedBlob(payload);
                bindRefs(ObjectDomain.refOf(payload), ObjectDomain.refOf(blob));
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
        return blob;
    }

    /** The store of the vault's records, made on first use. */
    public RecordStore getRecordStore() {
        RecordStore store = ObjectDomain.resolve(recordStoreRef);
        // Made on first use and touched.
        if (store == null) {
            store = new RecordStore(getDomain());
            recordStoreRef = ObjectDomain.refOf(store);
            touch();
        }
        return store;
    }

    ObjectDomain.Ref<RecordStore> getRecordStoreRef() {
        // Makes the store first so the ref is set.
        getRecordStore();
        return recordStoreRef;
    }

    /** Keeps a page that waits to be attached. */
    void pushRef(ObjectDomain.Ref<VaultItem> page) {
        pendingList = page;
        touch();
    }

    void raiseFlag(byte flag) {
        // Example: flags 0x01 raised by 0x10 give 0x11; raising bits already set does not touch.
        if ((flags & flag) == flag) {
            return;
        }
        flags = (byte) (flags | flag);
        touch();
    }

    void refreshPending() {
        // Runs the due pending actions.
        runPendingActions();
    }

    /** Makes the settings and sync options that every vault has. */
    void initDefaults() {
        // Each getter makes its object when missing.
        getSettings();
        getSyncOptions();
    }

    /**
     * Drops a page that was loaded only in part; null drops the pages that wait for a put's answer
     * (drafts that no server's tag has sealed yet).
     */
    void discard(ObjectDomain.Ref<VaultItem> page) {
        if (page != null) {
            removeList(page);
        } else {
            // Iterates a copy, since removeList changes lists; the current list is kept.
            for (VaultItem list : new ArrayList<>(lists)) {
                if (list.isDraft() && StringUtils.isEmpty(list.getTag()) && list != getCurrentList()) {
                    removeList(ObjectDomain.refOf(list));
                }
            }
        }
        touch();
    }

    /** A flagged note goes to the hub: it is shared with the vault's peers at the next sync. */
    void sendToHub(Note note, boolean announce) {
        // Null is ignored; the note is published through MessageHandler, and listeners hear it
        // only with announce.
        if (note == null) {
            return;
        }
        MessageHandler.getInstance().publish(note);
        if (announce) {
            notifyStateChanged();
        }
    }

    /** The list that a sync session works on, and the version the peer reported for it. */
    ObjectDomain.Ref<VaultItem> syncItem;
    /**
     * -1 until a sync sets a version.
     */
    long syncVersion = -1L;
    /**
     * Set by replaceChain; getWatched falls back to the main token while it is empty.
     */
    ObjectDomain.Ref<Token> watchedRef;
    /**
     * Made on first use by getLogRecord.
     */
    ObjectDomain.Ref<RecoveryInfo> recoveryRef;

    /** The vault stays writable while it is attached to its domain. */
    public boolean isWritable() {
        return getDomain() != null;
    }

    /** The head of the vault's key chain, or its main token while it has no chain. */
    public Token getWatched() {
        // The chain head, or the main token when there is no chain.
        Token watched = ObjectDomain.resolve(watchedRef);
        return watched != null ? watched : getToken();
    }

    /** A key of the chain came from a peer below the watched head: it becomes one of the vault's tokens. */
    void attachChain(ChainNode node) {
        // Null and known tokens are ignored; others go just before the last token (appendToken).
        if (node == null || tokens.contains(node)) {
            return;
        }
        appendToken(node);
    }

    /** A key replaces the head of the vault's key chain. */
    void replaceChain(ChainNode node) {
        // The node is also added to the tokens when new, then becomes the head.
        if (node == null) {
            return;
        }
        attachChain(node);
        watchedRef = ObjectDomain.refOf((Token) node);
        touch();
    }

    /** Drops keys of the chain that are gone. */
    void refreshChain() {
        // Touches only when pruning removed a token.
        if (tokens.prune(false)) {
            touch();
        }
    }

    /** The record of this vault's recovery steps, made on first use. */
    public RecoveryInfo getLogRecord() {
        // Made on first use when there is a domain.
        RecoveryInfo info = ObjectDomain.resolve(recoveryRef);
        if (info == null && getDomain() != null) {
            info = new RecoveryInfo(getDomain());
            recoveryRef = ObjectDomain.refOf(info);
            touch();
        }
        return info;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * What this vault keeps as the master file for other files: rows of file id, name and value
     * (the name "" for the password that opens the file, a file's name for a password kept under
     * it, HEAD for the head token recorded for the file, TAKEN under a replica's list id for a
     * replica no longer offered), sealed like the vault's nodes.
     */
    @Persist.Optional
    StringCodecs<String[]> links;

    /** The link of the file with that id; the link of FileNames.NIL is this vault's own. */
    public Link getLink(UUID fileId) {
        // Each call makes a new Link; the data lives in the vault's links field.
        return new Link(fileId);
    }

    /** The master's record of its replicas: its own link. */
    public Link newTrackView() {
        return getLink(FileNames.NIL);
    }

    /** A file's link in the master: read and written only while the master is open. */
    public class Link {
        /**
         * Both reserved names start with a NUL character, so they differ from "" (the opening
         * password) and from names passed to storeNamedPassword.
         */
        private static final String HEAD = "\0head";
        private static final String TAKEN = "\0taken";
        /**
         * The file id as text; String.valueOf turns a null id into "null".
         */
        private final String fileId;

        Link(UUID fileId) {
            this.fileId = String.valueOf(fileId);
        }

        private boolean isOpen() {
            // A vault without password is always open; one with a password must be unlocked.
            return !hasPassword() || isUnlocked();
        }

        private String[] rows() {
            // A locked master gives an empty table, so reads find nothing and put refuses.
            String[] rows = isOpen() ? StringCodecs.valueOf(links) : null;
            return (rows == null) ? new String[0] : rows;
        }

        /**
         * Rows are triples of file id, name and value; a trailing partial triple is skipped.
         * Example: [id, "", pw, id, HEAD, t] gives t for find(HEAD).
         */
        private String find(String name) {
            String[] rows = rows();
            for (int i = 0; i + 2 < rows.length; i += 3)
                if (fileId.equals(rows[i]) && name.equals(rows[i + 1]))
                    return rows[i + 2];
            return null;
        }

        /** Keeps value under name, in place of the one kept before; false while the master is locked. */
        private boolean put(String name, String value) {
            if (!isOpen() || StringUtils.isEmpty(value) || (getDomain() == null))
                return false;
            String[] rows = rows();
            // at is the position of the existing row for this file and name, or the end for a new
            // one.
            int at = rows.length;
            for (int i = 0; i + 2 < rows.length; i += 3)
                if (fileId.equals(rows[i]) && name.equals(rows[i + 1]))
                    at = i;
            // A replaced row edits a copy; a new one grows the table by one triple.
            String[] kept = (at < rows.length) ? rows.clone() : java.util.Arrays.copyOf(rows, rows.length + 3);
            kept[at] = fileId;
            kept[at + 1] = name;
            kept[at + 2] = value;
            // Sealed with the first device's key access when usable, else with the key payload.
            Token sealer = getDevice0();
            if ((sealer == null) || !sealer.isUsable(true))
                sealer = getRsaKeyPair();
            links = new StringCodecs<String[]>(sealer, kept, true);
            touch();
            // True only when the value reads back from the newly sealed table.
            return value.equals(find(name));
        }

        /** The password that opens the file. */
        public String getPassword() {
            // The row with the empty name.
            return find("");
        }

        /** The passwords kept for the file under a name. */
        public String[] getPasswords() {
            // Values of every named row for the file, leaving out the opening password, HEAD and
            // TAKEN; null when none.
            ArrayList<String> found = new ArrayList<>();
            String[] rows = rows();
            for (int i = 0; i + 2 < rows.length; i += 3)
                if (fileId.equals(rows[i]) && !rows[i + 1].isEmpty() && !HEAD.equals(rows[i + 1]) && !TAKEN.equals(rows[i + 1]))
                    found.add(rows[i + 2]);
            return found.isEmpty() ? null : found.toArray(new String[found.size()]);
        }

        public boolean setPassword(String password) {
            return put("", password);
        }

        /** Keeps a password under a name (a published file's read token), beside the file's own. */
        public boolean storeNamedPassword(String name, String password) {
            // An empty name is refused, so the opening password cannot be overwritten through
            // this.
            return !StringUtils.isEmpty(name) && put(name, password);
        }

        public boolean hasHead() {
            // True when a head row exists for the file.
            return find(HEAD) != null;
        }

        /** Records the head token of the file. */
        public void setHead(UUID id, String text) {
            // Keeps the text as the file's HEAD row.
            put(HEAD, text);
        }

        /** The master's replicas: its lists that a server keeps. */
        public Replication.Target[] getReplicas() {
            // Built from the vault's lists.
            return Replication.of(SyncVault.this);
        }

        /** The replica with that key, ignored or loaded, is no longer offered. */
        public void remove(UUID key) {
            // Writes TAKEN with the value "1" in the link of the replica's key.
            getLink(key).put(TAKEN, "1");
        }

        boolean isTaken() {
            // True once remove has marked the file.
            return find(TAKEN) != null;
        }

        /** Writes the record into the master's file. */
        public void commit() {
            // A failed flush is logged and not passed on.
            try {
                getDomain().flush();
            } catch (IOException e) {
                Log.e("Baum", "track view", e);
            }
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 116. */
    public static class Record116 extends BaseStream {
        /**
         * Built from a load context like the vault; it has no fields of its own.
         */
        protected Record116(Context3 context) {
            super(context, true);
        }
    }
}
