/*
 * Replicates vault changes between domains through nested handler types, each of which applies one
 * kind of change on the receiving side. Most extend WatchedNode and work in two phases. On the
 * sending side, handleEvent decides whether to add the handler, or a substitute, to the
 * ReplicationBuilder. It usually skips the view it is bound to, empty refs, and cases where a
 * watcher already pending on the cursor's parent chain absorbs it. On the receiving side, onEvent
 * resolves the refs, applies the change and often attaches a fresh copy so the change keeps
 * travelling, while create lets a handler accept or reject the context, or supply a new object.
 * SyncMessage instead drives a version handshake by command bytes, keeping sync state in the
 * vault's syncItem and syncVersion fields, which later commands clear and ChannelOpen reads.
 */
package com.JalnoVo.Parole;

import android.util.Log;

import com.JalnoVo.Parole.chain.ChainPair;

import app.hydrate.AbstractHandler;
import app.hydrate.BaseStream;
import app.hydrate.CachedStream;
import app.hydrate.Context2;
import app.hydrate.Context3;
import common.base.hydrate.HydrateAnnotations;
import app.hydrate.LazyStream;
import app.hydrate.ObjectDomain;
import common.base.hydrate.Relation;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import common.base.index.Executable;
import util.func.Matcher;
import util.core.FileNames;
import util.core.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Watchers and handlers that are exchanged between vaults during replication.
 */
@HydrateAnnotations.Subtypes({ActionHandlers.NodeDrop.class, ActionHandlers.NodeDelete.class,
        ActionHandlers.ParentLink.class, ActionHandlers.TreeInsert.class, ActionHandlers.TreeWatch.class,
        ActionHandlers.ItemCreate.class, ActionHandlers.LegacyStreamAttach.class, ActionHandlers.StreamMove.class,
        ActionHandlers.SyncMessage.class, ActionHandlers.TreeSnapshot.class, ActionHandlers.NodeAdd.class,
        ActionHandlers.TreeLink.class, ActionHandlers.ReportSend.class, ActionHandlers.ConversationLead.class,
        ActionHandlers.ConversationMember.class, ActionHandlers.SyncRoute.class, ActionHandlers.CryptoLoad.class,
        ActionHandlers.ChangeCheck.class, ActionHandlers.ChannelLink.class, ActionHandlers.ChannelReply.class,
        ActionHandlers.ChannelRef.class, ActionHandlers.ChainBuild.class, ActionHandlers.ChainUpdate.class,
        ActionHandlers.PendingLink.class, ActionHandlers.RecordRelease.class, ActionHandlers.RecordUpdate.class,
        ActionHandlers.CredentialOpen.class, ActionHandlers.StreamWatcher.class, ActionHandlers.ItemAttach.class,
        ActionHandlers.ReportSync.class, ActionHandlers.ListPublisher.class, ActionHandlers.ItemSnapshot.class,
        ActionHandlers.NodeContent.class, ActionHandlers.CredentialNotes.class, ActionHandlers.StreamPlace.class,
        ActionHandlers.ChannelOpen.class, ActionHandlers.ChannelStart.class, ActionHandlers.NoteChange.class,
        ActionHandlers.FlagUpdate.class, ActionHandlers.ChainSync.class, ActionHandlers.ConversationSlot.class,
        ActionHandlers.CredentialTag.class, ActionHandlers.ParentCheck.class, ActionHandlers.CredentialUpdate.class,
        ActionHandlers.ListRefresh.class, ActionHandlers.CredentialMark.class, ActionHandlers.StringSetter.class,
        ActionHandlers.ProfileWatcher.class, ActionHandlers.RootWatcher.class, ActionHandlers.StreamAttach.class,
        ActionHandlers.StreamWatch.class, ActionHandlers.FieldWatcher.class, ActionHandlers.KeyRemover.class,
        ActionHandlers.KeyWatcher.class, ActionHandlers.CredentialValue.class, ActionHandlers.ShareAdd.class,
        ActionHandlers.ShareRemove.class})
public class ActionHandlers {
    /** Ensures the credential's keys and, once attached, pushes it to the message handler. */
    private static void refreshCredential(ObjectDomain.ReplicationSession session, Credential credential) {
        // Null is accepted and ignored, so the key, registration and push steps below only ever
        // run on a real credential object.
        if (credential == null) {
            return;
        }
        // Keys are ensured before the registration and abort checks, so even a credential that
        // registerWithVault turns down, or whose session was aborted, leaves this method with its
        // keys in place.
        credential.ensureKeys();
        // A false result from registerWithVault ends the method, so only a credential it reports
        // as registered reaches the abort check and the push.
        if (!credential.registerWithVault()) {
            return;
        }
        // The abort check comes after ensureKeys and registerWithVault have already run, so an
        // aborted session keeps those effects but posts nothing to the message handler.
        if (session.isAborted()) {
            return;
        }
        // The push is posted with false as its second argument; CredentialOpen posts the same
        // RecordPush kind with true, so the two paths differ in that flag.
        MessageHandler.getInstance().post(session.getDomain(), new MessageHandler.RecordPush(credential, false));
    }

    /** Version handshake message of the synchronisation protocol. */
    public static class SyncMessage extends AbstractHandler implements Executable {
        /**
         * SyncMessage carries one command byte plus the versions a peer expects; onEvent
         * dispatches on the byte and often answers with another SyncMessage written to the same
         * session. startFilter is static and so shared by every instance: when set, commands 8 and
         * 72 throw unless it matches the item, and null leaves them unchecked.
         */
        public static Matcher<VaultItem> startFilter;
        /**
         * Peer-side counterpart that compareVersions checks against the local serial; buildReply
         * fills it with the local version so the receiver sees the two values from its own side.
         */
        long peerVersion;
        Timestamp stamp;
        @HydrateAnnotations.Link
        ObjectDomain.Ref<VaultItem> item;
        /**
         * Version the sender expects the item to have locally; commands 8 and 72 store it in the
         * vault, while 9 and 73 compare it for an exact match before resetting.
         */
        long version;
        /**
         * Command byte. Requests handled here are 1, 3, 4, 8, 9, 10, 16, 72 and 73; replies built
         * here use 65 to 68, 74, 10 and 78. Any other value is ignored by onEvent.
         */
        byte command;

        public SyncMessage(ObjectDomain.Ref<VaultItem> item, long version, byte command) {
            this.item = item;
            this.version = version;
            this.command = command;
        }

        /**
         * Compares the local versions with the ones carried by this message.
         * Values of 2 and above or -2 and below mean the versions cannot be reconciled.
         */
        int compareVersions() {
            // The resolved item must be non-null here, because isSyncable is called on it
            // directly; the three state checks below all run before any version arithmetic.
            VaultItem target = ObjectDomain.resolve(item);
            // A non-syncable item maps to 2, which buildReply answers with command 67.
            if (!target.isSyncable()) {
                return 2;
            }
            // A locked item gets 3, the only value that buildReply answers with 68 rather than 67.
            if (target.isLocked()) {
                return 3;
            }
            // A pending timestamp that is neither null nor zero also counts as irreconcilable and
            // returns 2.
            if (!Timestamp.isNullOrZero(target.getPending())) {
                return 2;
            }
            long localVersion = target.getVersion();
            long localPeerVersion = target.getSerial();
            long expected = version;
            // The local version may lead the expected one by at most one. Example: expected 5 and
            // local 7 gives 7 > 6 and returns 2; local 6 passes on to the next checks.
            if (localVersion > expected + 1L) {
                return 2;
            }
            // Being behind the expected version is the other irreconcilable side: expected 5 and
            // local 4 returns -2.
            if (localVersion < expected) {
                return -2;
            }
            long expectedPeer = this.peerVersion;
            // The serial must lie within one of peerVersion. With peerVersion 8, serial 6 returns
            // -2 here and serial 10 returns 2 at the next check, while 7, 8 and 9 go on.
            if (localPeerVersion < expectedPeer - 1L) {
                return -2;
            }
            if (localPeerVersion > expectedPeer + 1L) {
                return 2;
            }
            // The serial lagging by exactly one is tested before the local version leading by one,
            // so -1 wins when both hold. Example: expected 5, peerVersion 8, local 6 and serial 7
            // returns -1, not 1.
            if (localPeerVersion == expectedPeer - 1L) {
                return -1;
            }
            // Reached only with the serial at peerVersion or one above it; local 6 against
            // expected 5 then returns 1.
            if (localVersion == expected + 1L) {
                return 1;
            }
            // Zero means the local version equals the expected one and the serial equals
            // peerVersion or peerVersion + 1.
            return 0;
        }

        protected SyncMessage(Context3 loader) {}

        /**
         * Maps the comparison to a reply. Every rejection carries version 0 and the current list
         * ref: -2 or below gives 66, 3 or above gives 68, and exactly 2 gives 67. The order of the
         * checks matters because 3 also satisfies >= 2.
         */
        private SyncMessage buildReply(SyncVault vault, ObjectDomain.ReplicationSession session) {
            int comparison = compareVersions();
            if (comparison <= -2) {
                return new SyncMessage(vault.getCurrentListRef(), 0L, (byte) 66);
            }
            if (comparison >= 3) {
                return new SyncMessage(vault.getCurrentListRef(), 0L, (byte) 68);
            }
            if (comparison >= 2) {
                return new SyncMessage(vault.getCurrentListRef(), 0L, (byte) 67);
            }
            // Only the -1 case, a serial one behind, confirms, and only when a session was passed;
            // command 3 passes null, so it never confirms through this path.
            if (comparison == -1 && session != null) {
                vault.confirm(this, session);
            }
            VaultItem target = ObjectDomain.resolve(item);
            // The accepting reply 65 swaps perspective: its version is the local serial and its
            // peerVersion the local version, so the peer compares them against its own version and
            // serial in turn.
            SyncMessage reply = new SyncMessage(vault.getCurrentListRef(), target.getSerial(), (byte) 65);
            reply.peerVersion = target.getVersion();
            return reply;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // The message's item becomes the vault's current list ref before dispatch; buildReply
            // and the other replies read it back through getCurrentListRef, so this assignment has
            // to come first.
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            vault.setCurrentListRef(item);
            switch (command) {
                // Command 1 replies through buildReply and may confirm; command 3 gets the same
                // reply but passes no session, which skips the confirm step.
                case 1: {
                    SyncMessage reply = buildReply(vault, session);
                    session.write(reply);
                    return;
                }
                case 3:
                    session.write(buildReply(vault, null));
                    return;
                // Command 4 saves the current list's filter note for the item and does nothing
                // when there is none.
                case 4: {
                    Note note = vault.getCurrentList().getFilterFor(ObjectDomain.resolve(item));
                    if (note != null) {
                        note.save();
                    }
                    return;
                }
                // Command 16 serves the item over the session; any exception is logged and
                // answered with command 78 carrying the same version.
                case 16: {
                    VaultItem target = ObjectDomain.resolve(item);
                    try {
                        vault.serve(target, session);
                    } catch (Exception e) {
                        Log.e("Protokoll", "send", e);
                        try {
                            session.write(new SyncMessage(vault.getCurrentListRef(), version, (byte) 78));
                        } catch (Exception e2) {
                            // If building or writing that error reply fails as well, a second 78
                            // is sent with a null item ref, leaving out the current list ref that
                            // the first attempt used.
                            Log.e("Protokoll", "syncError", e2);
                            session.write(new SyncMessage(null, version, (byte) 78));
                        }
                    }
                    return;
                }
                // Commands 8 and 72 start a sync: the item and version are stored in the vault's
                // syncItem and syncVersion, where the ending commands and ChannelOpen pick them
                // up.
                case 8:
                case 72: {
                    ObjectDomain.Ref<VaultItem> current = vault.syncItem = item;
                    vault.syncVersion = version;
                    VaultItem target = ObjectDomain.resolve(current);
                    // The session is marked changed when the item is missing locally or newer than
                    // the message says. Example: message version 5 with local version 7 gives
                    // true; local version 5 gives false.
                    session.setChanged(target == null || target.getVersion() > version);
                    Matcher<VaultItem> filter = startFilter;
                    // A non-null startFilter that rejects the item ends handling with a
                    // RuntimeException, after syncItem and syncVersion have already been stored.
                    if (filter != null && !filter.matches(ObjectDomain.resolve(item))) {
                        throw new RuntimeException("start");
                    }
                    return;
                }
                // Commands 9 and 73 end a sync. resetSync runs only on an exact version match, the
                // stored sync state is cleared with -1 as the no-version marker, and the reply is
                // 10 for 73 and 74 for 9.
                case 9:
                case 73: {
                    VaultItem target = ObjectDomain.resolve(item);
                    if (target != null && target.getVersion() == version) {
                        target.resetSync();
                    }
                    vault.syncItem = null;
                    vault.syncVersion = -1L;
                    int reply = command == 73 ? 10 : 74;
                    session.write(new SyncMessage(vault.getCurrentListRef(), version, (byte) reply));
                    return;
                }
                // Command 10 confirms this message against the vault, the same call that command 1
                // makes on a -1 comparison.
                case 10:
                    ObjectDomain.resolve(item);
                    vault.confirm(this, session);
                    return;
                default:
                    return;
            }
        }
    }

    // ListPublisher sends the vault's lists along with their last-modified stamps; on an aborted
    // session it instead writes the saved stamps back as pending times. Its create rejects the
    // context and returns null.
    public static class ListPublisher extends AbstractHandler implements Executable {
        /**
         * items and stamps are parallel lists: stamps.get(i) belongs to items.get(i).
         */
        @HydrateAnnotations.Link(kind = 1)
        WrappedList<VaultItem> items;
        TypedList<Timestamp> stamps;

        public ListPublisher() {}

        private void publish(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            WrappedList<VaultItem> current = items;
            // A null or empty list is replaced by all of the vault's lists; a non-empty one is
            // published as it stands.
            if (current == null || current.size() < 1) {
                items = new WrappedList<>();
                items.appendAll(vault.getLists());
            }
            // stamps is rebuilt on every publish so that it matches items entry for entry.
            stamps = new TypedList<>();
            for (Iterator<VaultItem> iterator = items.iterator(); iterator.hasNext();) {
                VaultItem view = iterator.next();
                // A null entry gets Timestamp.ZERO instead of being skipped, which keeps the two
                // lists aligned by index.
                Timestamp stamp = view == null ? Timestamp.ZERO : view.getLastModified();
                stamps.add(stamp);
            }
            // The handler writes itself, so the fields just filled are what the session carries.
            session.write(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        protected ListPublisher(Context3 loader) {}

        private void restore() {
            // Nothing is restored when no stamps were recorded.
            TypedList<Timestamp> saved = stamps;
            if (saved != null) {
                int max = Math.max(saved.size(), items.size());
                for (int i = 0; i < max; i++) {
                    VaultItem view = items.get(i);
                    // Null entries and root items are left as they are; every other item gets its
                    // saved stamp as its pending time.
                    if (view != null && !view.isRoot()) {
                        view.setPending(stamps.get(i));
                    }
                }
            }
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // Aborted sessions restore and all others publish; when the vault cannot be found,
            // publish returns without writing.
            if (session.isAborted()) {
                restore();
            } else {
                publish(session);
            }
        }
    }

    // ItemSnapshot fills its fields on the receiving side and writes itself back. It carries the
    // item's last-modified time, whether a Migration reports the item as owned, whether the vault
    // has a real token, and the item count of slot 22.
    public static class ItemSnapshot extends AbstractHandler implements Executable {
        boolean owned;
        Timestamp stamp;
        boolean keyed;
        int count;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<VaultItem> item;

        public ItemSnapshot(VaultItem target) {
            item = ObjectDomain.refOf(target);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // An aborted session, a missing item and a missing vault each end the method without
            // writing anything back.
            if (session.isAborted()) {
                return;
            }
            VaultItem target = ObjectDomain.resolve(item);
            if (target == null) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            stamp = target.getLastModified();
            owned = new Migration(target).isOwned();
            keyed = vault.hasRealToken();
            // count is set only when slot 22 exists; otherwise it keeps whatever value it already
            // had.
            Knoten slot = vault.getSlot(22);
            if (slot != null) {
                count = slot.getItems().size();
            }
            session.write(this);
        }

        protected ItemSnapshot(Context3 loader) {}
    }

    // RootWatcher unregisters the referenced profile record on the receiver; it is forwarded for
    // every view except its own binding and carries no other state.
    public static class RootWatcher extends WatchedNode {
        ObjectDomain.Ref<ProfileRecord> profile;

        protected RootWatcher(ProfileRecord record) {
            super(record.getDomain());
            profile = record.ref();
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            // Views that are this watcher's own binding are skipped; most handlers below open
            // handleEvent with the same guard.
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected RootWatcher(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            ProfileRecord record = ObjectDomain.resolve(profile);
            if (record != null) {
                record.unregister();
            }
        }
    }

    // ProfileWatcher keeps a profile record watched and registers the record only when this
    // watcher's own create produced it.
    public static class ProfileWatcher extends WatchedNode {
        @HydrateAnnotations.Transient
        private boolean created;
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<ProfileRecord> profile;

        private ProfileWatcher(ObjectDomain.Ref<ProfileRecord> profile) {
            super(profile.getDomain());
            this.profile = profile;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // Nothing is sent when the profile record is gone, or when the record already has a
            // profile that is some other view.
            ProfileRecord record = ObjectDomain.resolve(profile);
            if (record == null) {
                return;
            }
            VaultItem owner = record.getProfile();
            if (owner != null && owner != view) {
                return;
            }
            builder.add(this);
        }

        protected ProfileWatcher(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // Action 1 builds a fresh ProfileRecord and notes that in created; other actions fall
            // through to the base create.
            if (action == 1) {
                created = true;
                return new ProfileRecord(domain);
            }
            return super.create(domain, action, context);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            ProfileRecord record = ObjectDomain.resolve(profile);
            if (record == null) {
                return;
            }
            // A new ProfileWatcher is attached for the same record, so the watch continues from
            // this side.
            new ProfileWatcher(profile).attach();
            // Only a record built by this watcher's create call is registered; an existing one is
            // left as it is.
            if (created) {
                record.register();
            }
        }
    }

    // CredentialValue carries a string value and a mode byte that are handed unchanged to
    // checkAlternate.Update on the receiver. An empty credential ref is neither forwarded nor
    // applied.
    public static class CredentialValue extends WatchedNode {
        @HydrateAnnotations.Link(kind = 2)
        ObjectDomain.Ref<Credential> credential;
        StringCodecs<String> value;
        byte mode;

        public CredentialValue(Credential target, StringCodecs<String> value, byte mode) {
            super(target.getDomain());
            credential = ObjectDomain.refOf(target);
            this.value = value;
            this.mode = mode;
        }

        protected CredentialValue(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(credential)) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(credential)) {
                return;
            }
            Credential target = ObjectDomain.resolve(credential);
            if (target != null) {
                new checkAlternate.Update(target, value, mode).run();
            }
        }
    }

    // ShareRemove drops a share from the vault's current credential and attaches a copy so the
    // removal carries on; ShareAdd below mirrors it.
    public static class ShareRemove extends WatchedNode {
        @HydrateAnnotations.Link
        ObjectDomain.Ref<Share> share;

        public ShareRemove(Share target) {
            super(target.getDomain());
            share = ObjectDomain.refOf(target);
        }

        private ShareRemove(ObjectDomain.Ref<Share> share) {
            super(share.getDomain());
            this.share = share;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected ShareRemove(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(share)) {
                return;
            }
            // The credential comes from the vault's operations, not from the share itself; without
            // one, nothing is removed and nothing is attached.
            Credential current = ParoleMessage.entityFromMessage(share.getDomain()).operations.getCredential();
            if (current == null) {
                return;
            }
            current.getShares().remove(share);
            // The private constructor reuses the same ref instead of deriving one from a resolved
            // Share.
            new ShareRemove(share).attach();
        }
    }

    // ShareAdd adds the share ref to the current credential, attaches a copy, and publishes the
    // share on the last session.
    public static class ShareAdd extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<Share> share;

        public ShareAdd(Share target) {
            super(target.getDomain());
            share = ObjectDomain.refOf(target);
        }

        private ShareAdd(ObjectDomain.Ref<Share> share) {
            super(share.getDomain());
            this.share = share;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(share)) {
                return;
            }
            builder.add(this);
        }

        protected ShareAdd(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(share)) {
                return;
            }
            Credential current = ParoleMessage.entityFromMessage(share.getDomain()).operations.getCredential();
            if (current == null) {
                return;
            }
            // addWrapper adds the ref itself; the share is published only when the session reports
            // it is the last one.
            current.getShares().addWrapper(share);
            new ShareAdd(share).attach();
            if (session.isLast()) {
                MessageHandler.getInstance().publish(ObjectDomain.castRef(share));
            }
        }
    }

    // KeyWatcher copies a private key's level when built and applies it through setRemote on the
    // receiver. It attaches no copy after applying.
    public static class KeyWatcher extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<PgpPrivateKey> key;
        byte level;

        public KeyWatcher(PgpPrivateKey privateKey) {
            super(privateKey.getDomain());
            key = ObjectDomain.refOf(privateKey);
            level = privateKey.getLevel();
        }

        protected KeyWatcher(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(key)) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(key)) {
                return;
            }
            PgpPrivateKey privateKey = ObjectDomain.resolve(key);
            if (privateKey != null) {
                privateKey.setRemote(level);
            }
        }
    }

    // KeyRemover removes a key from the domain's owning credential, but only where create ran;
    // every receipt with a non-empty key attaches a copy.
    public static class KeyRemover extends WatchedNode {
        @HydrateAnnotations.Transient
        private boolean created;
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<PgpPrivateKey> key;

        private KeyRemover(ObjectDomain.Ref<PgpPrivateKey> key) {
            super(key.getDomain());
            this.key = key;
        }

        protected KeyRemover(Context3 loader) {
            super(loader);
        }

        /**
         * Unlike ProfileWatcher, created is set for every action, and no object is returned.
         */
        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            created = true;
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(key)) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(key)) {
                return;
            }
            if (created) {
                Credential credential = Credential.findOwner(session.getDomain());
                if (credential != null) {
                    credential.removeKey(key);
                }
            }
            new KeyRemover(key).attach();
        }
    }

    // FieldWatcher follows the KeyRemover pattern for custom fields: the owning credential gains
    // the field as a source only where create ran.
    public static class FieldWatcher extends WatchedNode {
        @HydrateAnnotations.Transient
        private boolean created;
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<CustomField> field;

        public FieldWatcher(CustomField customField) {
            super(customField.getDomain());
            field = ObjectDomain.refOf(customField);
        }

        private FieldWatcher(ObjectDomain.Ref<CustomField> field) {
            super(field.getDomain());
            this.field = field;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            created = true;
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(field)) {
                return;
            }
            builder.add(this);
        }

        protected FieldWatcher(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(field)) {
                return;
            }
            // The field is added as a custom field source only when create ran; the copy at the
            // end is attached either way.
            if (created) {
                Credential credential = Credential.findOwner(session.getDomain());
                if (credential != null) {
                    credential.addCustomFieldSource(field);
                }
            }
            new FieldWatcher(field).attach();
        }
    }

    // ListRefresh hands its credential list to the vault profile's refresh.
    public static class ListRefresh extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        WrappedList<Credential> credentials;

        protected ListRefresh(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            WrappedList<Credential> list = credentials;
            if (list == null) {
                return;
            }
            // prune(true) runs before the size check, so a list left with no entries after pruning
            // is not sent.
            list.prune(true);
            if (credentials.size() < 1) {
                return;
            }
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // Action 1 is accepted; other actions neither accept nor reject.
            if (action == 1) {
                context.accept();
            }
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            vault.getProfile().refresh(credentials);
        }
    }

    // mode encodes the profile operation, keyed by name: 0 attach, 1 strict attach, 2 detach, 3
    // strict detach. When previous is set, it is linked to the credential afterwards.
    public static class CredentialUpdate extends WatchedNode {
        String name;
        byte mode;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> credential;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> previous;

        public CredentialUpdate(Credential credential, Credential previous) {
            super(credential.getDomain());
            this.credential = ObjectDomain.refOf(credential);
            this.previous = ObjectDomain.refOf(previous);
            mode = 0;
            // Without a previous credential no name is taken; with one, the name comes from its
            // shared label only when LabelParser finds the label valid.
            if (previous == null) {
                return;
            }
            LabelParser label = new LabelParser(previous.getSharedLabel());
            if (label.isValid()) {
                name = label.getName();
            }
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            // Both refs go through tryClean before the emptiness check below.
            ObjectDomain.tryClean(credential);
            ObjectDomain.tryClean(previous);
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // A message with neither a credential nor a name has nothing to apply and is dropped.
            if (ObjectDomain.isEmptyRef(credential) && name == null) {
                return;
            }
            builder.add(this);
        }

        public CredentialUpdate(Credential credential, String name, boolean detach, boolean strict) {
            super(credential.getDomain());
            this.credential = ObjectDomain.refOf(credential);
            this.name = name;
            // Example: detach true with strict false gives 2; detach false with strict true gives
            // 1.
            if (detach) {
                mode = strict ? (byte) 3 : (byte) 2;
            } else {
                mode = strict ? (byte) 1 : (byte) 0;
            }
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            if (action == 1) {
                context.accept();
            }
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            switch (mode) {
                case 0:
                    vault.getProfile().attachNamed(ObjectDomain.resolve(credential), name, false);
                    break;
                case 1:
                    vault.getProfile().attachNamed(ObjectDomain.resolve(credential), name, true);
                    break;
                case 2:
                    vault.getProfile().detachNamed(name, false);
                    break;
                case 3:
                    vault.getProfile().detachNamed(name, true);
                    break;
                default:
                    break;
            }
            // Linking runs for every mode, after the attach or detach, and only when both previous
            // and credential resolve.
            Credential earlier = ObjectDomain.resolve(previous);
            if (earlier == null) {
                return;
            }
            Credential current = ObjectDomain.resolve(credential);
            if (current == null) {
                return;
            }
            earlier.setLinked(current);
        }

        /**
         * This constructor makes a non-strict detach by name, with no credential.
         */
        public CredentialUpdate(ObjectDomain domain, String name) {
            super(domain);
            this.name = name;
            mode = 2;
        }

        protected CredentialUpdate(Context3 loader) {
            super(loader);
        }
    }

    // FlagUpdate sends only the bits that changed, so the receiver applies the change without
    // overwriting unrelated flags on an item or, failing that, on the vault.
    public static class FlagUpdate extends WatchedNode {
        int added;
        int removed;
        @HydrateAnnotations.Transient
        boolean created = false;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<VaultItem> item;

        public FlagUpdate(SyncVault vault, int oldFlags, int newFlags) {
            super(vault.getDomain());
            setMasks(oldFlags, newFlags);
        }

        public FlagUpdate(VaultItem target, int oldFlags, int newFlags) {
            super(target.getDomain());
            item = ObjectDomain.refOf(target);
            setMasks(oldFlags, newFlags);
        }

        /**
         * Example: old 0b0110 and new 0b0011 give added 0b0001 (bit only in new) and removed
         * 0b0100 (bit only in old); bit 0b0010 is in both and so in neither mask.
         */
        private void setMasks(int oldFlags, int newFlags) {
            added = ~oldFlags & newFlags;
            removed = oldFlags & ~newFlags;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(item);
            builder.add(this);
        }

        protected FlagUpdate(Context3 loader) {
            super(loader);
        }

        /**
         * Action 1 is accepted and recorded in created, which later stops the vault-level
         * fallback.
         */
        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            if (action == 1) {
                context.accept();
                created = true;
            }
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            VaultItem target = ObjectDomain.resolve(item);
            if (target != null) {
                // Example: flags 0b1110 with added 0b0001 and removed 0b0100 give 0b1111 after the
                // OR and 0b1011 after the mask.
                target.setFlags((target.getFlags() | added) & ~removed);
            } else if (!created) {
                SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
                if (vault == null) {
                    return;
                }
                // The vault's flags are a byte, so the result is narrowed and any mask bit above
                // the lowest eight is dropped.
                vault.setFlags((byte) ((vault.getFlags() | added) & ~removed));
            }
        }
    }

    // pending and note are alternatives chosen by the constructor: a pending note is forwarded
    // onwards, while note is added to the vault's selection.
    public static class NoteChange extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 2, value = 3)
        ObjectDomain.Ref<Note> pending;
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<Note> note;

        public NoteChange(Note target) {
            super(target.getDomain());
            pending = ObjectDomain.refOf(target);
        }

        public NoteChange(Note target, boolean attachToVault) {
            super(target.getDomain());
            if (attachToVault) {
                note = ObjectDomain.refOf(target);
            } else {
                pending = ObjectDomain.refOf(target);
            }
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(pending);
            ObjectDomain.tryClean(note);
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // The message is dropped only when both refs are empty after cleaning.
            if (ObjectDomain.isEmptyRef(pending) && ObjectDomain.isEmptyRef(note)) {
                return;
            }
            builder.add(this);
        }

        protected NoteChange(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // Only action 2 is accepted.
            if (action == 2) {
                context.accept();
            }
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Note waiting = ObjectDomain.resolve(pending);
            // A resolvable pending note is attached again and the method returns, so the selection
            // branch never runs for that message.
            if (waiting != null) {
                new NoteChange(waiting).attach();
                return;
            }
            Note target = ObjectDomain.resolve(note);
            if (target == null) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault != null) {
                vault.addToSelection(target, false);
            }
        }
    }

    // ItemAttach adds its index ref to the item on the receiver with true as the second argument;
    // an empty attachment is not sent.
    public static class ItemAttach extends WatchedNode {
        @HydrateAnnotations.Link
        ObjectDomain.Ref<VaultItem> item;
        @HydrateAnnotations.Hold
        ObjectDomain.Ref<Index> attachment;

        public ItemAttach(VaultItem view, ObjectDomain.Ref<Index> attachment) {
            super(attachment.getDomain());
            item = ObjectDomain.refOf(view);
            this.attachment = attachment;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(attachment)) {
                return;
            }
            builder.add(this);
        }

        protected ItemAttach(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            VaultItem target = ObjectDomain.resolve(item);
            if (target != null) {
                target.addIndex(attachment, true);
            }
        }
    }

    // removal is true when no entry is given; otherwise the entry is applied to the binding on the
    // receiver.
    public static class RecordUpdate extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<RecordStore.RecordBinding> binding;
        boolean removal;
        StringCodecs<RecordStore.StoredRecord> entry;

        public RecordUpdate(RecordStore.RecordBinding target, StringCodecs<RecordStore.StoredRecord> entry) {
            super(target.getDomain());
            binding = target.ref();
            this.entry = entry;
            removal = entry == null;
        }

        public RecordUpdate(RecordStore.RecordBinding target) {
            super(target.getDomain());
            binding = target.ref();
            removal = true;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(binding)) {
                return;
            }
            builder.add(this);
        }

        /**
         * Copies the binding and the removal flag only; the entry field stays null in the copy.
         */
        public RecordUpdate(ObjectDomain domain, RecordUpdate other) {
            super(domain);
            binding = other.binding;
            removal = other.removal;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // create accepts for every action.
            context.accept();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (removal) {
                if (ObjectDomain.isEmptyRef(binding)) {
                    return;
                }
                SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
                if (vault == null) {
                    return;
                }
                // The drop notice, built from the binding's key wrapped with the vault's local
                // token, is sent only on the last session; the handle is removed on every session.
                if (session.isLast()) {
                    MessageHandler.RecordRef ref = new MessageHandler.RecordRef(binding.getKey());
                    MessageHandler.RecordDrop drop = new MessageHandler.RecordDrop(
                            new StringCodecs<MessageHandler.RecordRef>(vault.getLocalToken(), ref));
                    MessageHandler.getInstance().send(session, drop);
                }
                vault.getRecordStore().removeHandle(ObjectDomain.resolve(binding));
            } else {
                RecordStore.RecordBinding target = ObjectDomain.resolve(binding);
                if (target == null) {
                    return;
                }
                target.update(entry);
            }
            // Both branches, when they do not return early, reach this line and attach a copy
            // built in the receiving domain.
            new RecordUpdate(session.getDomain(), this).attach();
        }

        protected RecordUpdate(Context3 loader) {
            super(loader);
        }
    }

    // RecordRelease removes a record handle from the vault's store and keeps forwarding while
    // removals succeed.
    public static class RecordRelease extends WatchedNode {
        @HydrateAnnotations.Hold
        ObjectDomain.Ref<RecordStore.RecordBinding> binding;

        public RecordRelease(RecordStore.RecordBinding target) {
            super(target.getDomain());
            binding = target.ref();
        }

        public RecordRelease(ObjectDomain.Ref<RecordStore.RecordBinding> binding) {
            super(binding.getDomain());
            this.binding = binding;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(binding)) {
                return;
            }
            builder.add(this);
        }

        protected RecordRelease(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            // removeHandle returning false means nothing was removed; then no copy is attached,
            // which ends the forwarding chain.
            if (!vault.getRecordStore().removeHandle(ObjectDomain.resolve(binding))) {
                return;
            }
            new RecordRelease(binding).attach();
        }
    }

    // StreamWatcher keeps a stream held and attaches a renewed copy on every receipt; root keys
    // are bound to the vault, and recovery records are published on the last session.
    public static class StreamWatcher extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<BaseStream> stream;
        boolean rootKey;
        boolean recovery;

        public StreamWatcher(BaseStream source) {
            super(source.getDomain());
            stream = ObjectDomain.refOf(source);
            // The checks are exclusive: a source that is a RootKey never also sets recovery.
            if (source instanceof RootKey) {
                rootKey = true;
            } else if (source instanceof RecoveryInfo) {
                recovery = true;
            }
        }

        /** A recovery record that the receiver lacks is read into its own, as yet unshared, record. */
        @Override
        public BaseStream create(ObjectDomain domain, int kind, Context2 context) {
            // For a recovery stream, the vault's own log record is returned only while its UUID is
            // null; every other case returns null.
            SyncVault vault = recovery ? ParoleMessage.entityFromMessage(domain) : null;
            RecoveryInfo own = vault == null ? null : vault.getLogRecord();
            return own != null && own.getUuid() == null ? own : null;
        }

        private void bind(BaseStream source) {
            // Only RootKey sources are bound; other streams are left alone.
            if (source instanceof RootKey) {
                ParoleMessage.entityFromStream(source).operations.attachRootKey((RootKey) source);
            }
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ParoleMessage.entityFromMessage(session.getDomain()) == null) {
                return;
            }
            if (ObjectDomain.isEmptyRef(stream)) {
                return;
            }
            // The copy is built in the receiving domain and renewed before being attached.
            new StreamWatcher(session.getDomain(), this).renew().attach();
            if (recovery && session.isLast()) {
                MessageHandler.getInstance().publish(stream);
            }
            if (rootKey) {
                bind(ObjectDomain.resolve(stream));
            }
        }

        private StreamWatcher(ObjectDomain domain, StreamWatcher other) {
            super(domain);
            stream = other.stream;
            rootKey = other.rootKey;
            recovery = other.recovery;
        }

        protected StreamWatcher(Context3 loader) {
            super(loader);
        }
    }

    // PendingLink raises vault flag 0x10 and stamps the target with the current time as pending,
    // then forwards a copy; only the op ref is checked for emptiness.
    public static class PendingLink extends WatchedNode {
        @HydrateAnnotations.Hold
        ObjectDomain.Ref<PendingOp> op;
        ObjectDomain.Ref<VaultItem> target;

        public PendingLink(ObjectDomain.Ref<PendingOp> op, ObjectDomain.Ref<VaultItem> target) {
            super(op.getDomain());
            this.op = op;
            this.target = target;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected PendingLink(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            if (ObjectDomain.isEmptyRef(op)) {
                return;
            }
            vault.raiseFlag((byte) 0x10);
            VaultItem item = ObjectDomain.resolve(target);
            if (item != null) {
                item.setPending(Timestamp.now());
            }
            new PendingLink(op, target).attach();
        }
    }

    public static class ChainSync extends WatchedNode {
        /**
         * head is computed at send time: true when the parent is the sender's watched node.
         */
        boolean head;
        @HydrateAnnotations.Hold
        ObjectDomain.Ref<ChainNode> parent;
        ObjectDomain.Ref<ChainNode> node;
        /**
         * Raw payload of the source node; the receiver uses it to build a ChainPair and, for head
         * nodes, as link bytes.
         */
        byte[] payload;
        ObjectDomain.Ref<VaultItem> item;

        public ChainSync(ChainNode source) {
            super(source.getDomain());
            ChainNode up = source.getParent();
            payload = source.getPayload();
            node = ObjectDomain.refOf(source);
            parent = ObjectDomain.refOf(up);
        }

        /** Returns the secret that links {@code child} to {@code up}, looking in both directions. */
        private byte[] linkSecret(ChainNode child, ChainNode up) {
            // The forward direction is preferred; a ChainPair with null forward bytes falls
            // through to the backward lookup.
            Relation forward = child.link(up);
            if (forward instanceof ChainPair) {
                byte[] bytes = ((ChainPair) forward).getForward();
                if (bytes != null) {
                    return bytes;
                }
            }
            Relation backward = up.link(child);
            if (backward instanceof ChainPair) {
                return ((ChainPair) backward).getBackward();
            }
            return null;
        }

        protected ChainSync(Context3 loader) {
            super(loader);
        }

        private ChainSync(ObjectDomain domain, ChainSync other) {
            super(domain);
            parent = other.parent;
            node = other.node;
            payload = other.payload;
            // The copy's item is the receiving vault's current list ref, not the one that was
            // sent.
            item = ParoleMessage.entityFromMessage(domain).getCurrentListRef();
        }

        /**
         * Walks from start up to the root, collecting nodes and the secret between each node and
         * its parent, then links every parent back to its child. Example: A under B under C gives
         * nodes [A, B, C] and secrets [s(A,B), s(B,C)], so B links to A with s(A,B) and C to B
         * with s(B,C).
         */
        private boolean relinkChain(ChainNode start) {
            if (start == null) {
                return false;
            }
            ArrayList<ChainNode> nodes = new ArrayList<>();
            ArrayList<byte[]> secrets = new ArrayList<>();
            nodes.add(start);
            ChainNode current = start;
            while (true) {
                ChainNode up = current.getParent();
                if (up == null) {
                    ChainNode previous = start;
                    int i = 1;
                    while (i < nodes.size()) {
                        ChainNode next = nodes.get(i);
                        byte[] bytes = secrets.get(i - 1);
                        // A null secret leaves that pair unlinked, but the walk continues.
                        if (bytes != null) {
                            next.linkBytes(previous, bytes);
                        }
                        i++;
                        previous = next;
                    }
                    // The result is true for any non-null start; only a null start gives false.
                    return true;
                }
                nodes.add(up);
                secrets.add(linkSecret(current, up));
                current = up;
            }
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(view.getDomain());
            if (vault == null) {
                return;
            }
            ObjectDomain.tryClean(node);
            ObjectDomain.tryClean(parent);
            // Sent only when both node and parent refs survive cleaning; item and head are
            // captured right before adding.
            if (!ObjectDomain.isEmptyRef(node) && !ObjectDomain.isEmptyRef(parent)) {
                item = vault.getCurrentListRef();
                head = ObjectDomain.refersTo(vault.getWatched(), parent);
                builder.add(this);
            }
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            // The message is dropped when its item does not resolve on the receiver.
            if (ObjectDomain.resolve(item) == null) {
                return;
            }
            ChainNode child = ObjectDomain.resolve(node);
            ChainNode up = ObjectDomain.resolve(parent);
            if (child != null && up != null) {
                // A null ChainPair from the payload stops processing, and no copy is attached.
                ChainPair pair = ChainPair.of(payload, up);
                if (pair == null) {
                    return;
                }
                // For a non-head node, the parent is linked to the child with the pair's forward
                // bytes and the parent chain is attached to the vault.
                if (!head) {
                    up.linkBytes(child, pair.getForward());
                    vault.attachChain(up);
                } else {
                    // For a head node, the child's ancestors are relinked first. The child then
                    // links to the parent with the raw payload, the vault's chain is replaced, and
                    // a ChainUpdate is attached with the current list ref as target and this
                    // message's item as origin.
                    relinkChain(child);
                    child.linkBytes(up, payload);
                    vault.replaceChain(up);
                    new ChainUpdate(up, vault.getCurrentListRef(), item).attach();
                }
                new ChainSync(session.getDomain(), this).attach();
            }
        }
    }

    public static class ChainUpdate extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<ChainNode> node;
        ObjectDomain.Ref<VaultItem> target;
        ObjectDomain.Ref<VaultItem> origin;

        public ChainUpdate(ChainNode source, ObjectDomain.Ref<VaultItem> target, ObjectDomain.Ref<VaultItem> origin) {
            super(source.getDomain());
            node = ObjectDomain.refOf(source);
            this.target = target;
            this.origin = origin;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.accept();
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            // Unlike most handlers, this one is forwarded only to the view it names as origin.
            if (!ObjectDomain.refersTo(view, origin)) {
                return;
            }
            builder.add(this);
        }

        protected ChainUpdate(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ObjectDomain.isEmptyRef(node)) {
                return;
            }
            VaultItem item = ObjectDomain.resolve(target);
            if (item == null) {
                return;
            }
            // The item's owner is set to whatever the node ref resolves to.
            item.setOwner(ObjectDomain.resolve(node));
        }
    }

    public static class ChainBuild extends WatchedNode {
        TypedList<byte[]> payloads;
        int position;
        UUID uuid;
        ObjectDomain.Ref<VaultItem> item;

        protected ChainBuild(Context3 loader) {
            super(loader);
        }

        private ChainNode asChainNode(Token token) {
            return token instanceof ChainNode ? (ChainNode) token : null;
        }

        /** Collects the chain from the item's owner up to the watched node. */
        private ArrayList<ChainNode> collectChain(VaultItem view) {
            // The item's owner and the vault's watched node must both be ChainNodes; otherwise
            // null is returned.
            ChainNode current = asChainNode(view.getOwner());
            ChainNode watched = asChainNode(ParoleMessage.entityFromMessage(view.getDomain()).getWatched());
            if (current != null && watched != null) {
                ArrayList<ChainNode> list = new ArrayList<>();
                do {
                    list.add(current);
                    // Example: owner X with parent Y, whose parent is the watched Z, yields [X, Y,
                    // Z]; if the walk reaches the root without meeting Z, null is returned.
                    if (current == watched) {
                        return list;
                    }
                    current = current.getParent();
                } while (current != null);
            }
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            ArrayList<ChainNode> list = collectChain(view);
            // At least two nodes are needed, the owner and the watched node, so an owner that is
            // itself the watched node is not sent.
            if (list != null && list.size() >= 2) {
                SyncVault vault = ParoleMessage.entityFromMessage(view.getDomain());
                if (vault == null) {
                    return;
                }
                item = vault.getCurrentListRef();
                payloads = new TypedList<>();
                // payloads keep the list's order: index 0 holds the owner's payload and the last
                // index the watched node's.
                for (ChainNode chainNode : list) {
                    payloads.add(chainNode.getPayload());
                }
                ChainNode last = list.get(list.size() - 1);
                // position and uuid come from the watched node, the last entry.
                position = last.getPosition();
                uuid = last.getUuid();
                builder.add(this);
            }
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            VaultItem target = ObjectDomain.resolve(item);
            if (target == null) {
                return;
            }
            ChainNode owner = asChainNode(target.getOwner());
            if (owner == null) {
                return;
            }
            // The receiver rebuilds only when its item's owner is its own watched node.
            if (asChainNode(vault.getWatched()) != owner) {
                return;
            }
            // The chain is rebuilt from the top: the tail uses the last payload and the sent
            // position, and each middle payload adds a node beneath it. Example with [p0, p1, p2]:
            // the tail comes from p2, one node from p1, and the owner links to that node with p0.
            // With two payloads the loop is skipped and the owner links to the tail.
            ChainNode tail = new ChainNode(session.getDomain(), position, payloads.get(payloads.size() - 1));
            ChainNode current = tail;
            for (int i = payloads.size() - 2; i > 0; i--) {
                current = new ChainNode(current, payloads.get(i));
                vault.replaceChain(current);
            }
            owner.linkBytes(current, payloads.get(0));
            vault.replaceChain(tail);
            // The tail receives the sender's watched-node UUID, and the item's owner becomes the
            // tail before a ChainUpdate carries that ownership on.
            session.getDomain().setUuid(tail.getKey(), uuid);
            vault.refreshChain();
            target.setOwner(tail);
            new ChainUpdate(tail, vault.getCurrentListRef(), item).attach();
        }
    }

    public static class ItemCreate extends WatchedNode {
        Timestamp stamp;
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<VaultItem> item;

        ItemCreate(VaultItem view) {
            super(view.getDomain());
            item = view.ref();
        }

        protected ItemCreate(Context3 loader) {
            super(loader);
        }

        boolean matches(VaultItem view) {
            return ObjectDomain.refersTo(view, item);
        }

        /**
         * create makes a fresh VaultItem, adds it to the vault's lists and gives it the sender's
         * last-modified time as its pending time.
         */
        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            VaultItem created = new VaultItem(domain);
            ParoleMessage.entityFromMessage(domain).addList(created);
            created.setPending(stamp);
            return created;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // The item itself is skipped too, so only other views receive the message.
            if (ObjectDomain.refersTo(view, item)) {
                return;
            }
            // The view is sealed and its last-modified time captured just before sending.
            view.seal();
            stamp = view.getLastModified();
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            VaultItem target = ObjectDomain.resolve(item);
            if (target == null) {
                return;
            }
            // Named items at position 2 go through Migration before being added to the vault's
            // lists.
            if (target.isNamed() && target.getPosition() == 2) {
                new Migration(target).run();
            }
            vault.addList(target);
        }
    }

    // TreeSnapshot carries a node and its child list and sets those children with false as the
    // flag; TreeWatch writes one back after applying its own change.
    public static class TreeSnapshot extends AbstractHandler {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;
        @HydrateAnnotations.Link(kind = 2)
        WrappedList<Knoten> children;

        TreeSnapshot(Knoten source) {
            // A null source leaves both fields null, which makes onEvent return at once.
            if (source == null) {
                return;
            }
            node = ObjectDomain.refOf(source);
            children = new WrappedList<>();
            children.addAll(source.children());
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            WrappedList<Knoten> list = children;
            if (list == null) {
                return;
            }
            target.setChildren(list, false);
        }

        protected TreeSnapshot(Context3 loader) {}
    }

    public static class TreeWatch extends WatchedNode {
        /**
         * children is filled at send time from the node's current children.
         */
        @HydrateAnnotations.Transient
        @HydrateAnnotations.Link(kind = 2, value = 1)
        WrappedList<Knoten> children;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;

        TreeWatch(ObjectDomain.Ref<Knoten> node) {
            super(node.getDomain());
            this.node = node;
        }

        /**
         * The pending watcher renews itself only when both refer to the same node; the caller then
         * drops the new one.
         */
        private boolean absorb(TreeWatch other) {
            if (other != null && ObjectDomain.sameRef(node, other.node)) {
                renew();
                return true;
            }
            return false;
        }

        protected TreeWatch(Context3 loader) {
            super(loader);
        }

        /** Returns true if a pending watcher already covers this node, or the traversal was stopped. */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            while (true) {
                WatchedNode next = up.next();
                if (next == null) {
                    return false;
                }
                // A TreeWatch for another node does not stop the walk, and neither does a
                // PathWatch; any other kind of watcher stops the cursor and counts as covered.
                if (next instanceof TreeWatch) {
                    if (((TreeWatch) next).absorb(this)) {
                        return true;
                    }
                    continue;
                }
                if (!(next instanceof PathWatch)) {
                    cursor.stop();
                    return true;
                }
            }
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            // Children are captured only after the merge check, so an absorbed watcher builds no
            // list.
            if (mergeIntoPending(cursor)) {
                return;
            }
            children = new WrappedList<>();
            children.addAll(target.children());
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            // The node is unbound from its group first, and the unbind result tells setChildren
            // how to apply the list.
            boolean unbound = target.getGroup().unbind(target);
            target.setChildren(children, unbound);
            // A TreeSnapshot of the node's resulting children is written back on the same session.
            session.write(new TreeSnapshot(target));
        }

        boolean refersToNode(Knoten target) {
            return ObjectDomain.refersTo(target, node);
        }
    }

    public static class TreeInsert extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> parent;
        int index;

        TreeInsert(Knoten child, Knoten parent, int index) {
            super(child.getDomain());
            node = child.ref();
            this.parent = parent.ref();
            this.index = index;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
            // Besides itself, a TreeWatch for the inserted node is queued on the cursor's pending
            // list, so the child's children follow it.
            if (!ObjectDomain.isEmptyRef(node)) {
                cursor.pending().add(new TreeWatch(node));
            }
        }

        protected TreeInsert(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(parent);
            if (target == null) {
                return;
            }
            // A negative index takes the move path instead of an insert.
            if (index < 0) {
                moveUnder(target, ObjectDomain.resolve(node));
                return;
            }
            Knoten child = ObjectDomain.resolve(node);
            if (child == null) {
                return;
            }
            // The index is clamped by the parent's child count, so an oversized index inserts
            // at that bound.
            target.insert(child, Math.min(index, target.children().size()));
        }

        /**
         * Points the insert at another child and index, then calls touch.
         */
        public void retarget(Knoten child, int index) {
            node = ObjectDomain.refOf(child);
            this.index = index;
            touch();
        }

        private void moveUnder(Knoten target, Knoten child) {
            if (child == null) {
                return;
            }
            if (child != target.getParentNode()) {
                // no move is performed here
            }
        }
    }

    // NodeAdd puts the node into a vault slot on the receiver; slots 26 and 27 also attach a
    // forced SyncRoute.
    public static class NodeAdd extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;
        int slot;

        NodeAdd(ObjectDomain domain, Knoten target, int slot) {
            super(domain);
            node = ObjectDomain.refOf(target);
            this.slot = slot;
        }

        protected NodeAdd(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            ObjectDomain.tryClean(node);
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            // The resolved node may be null, and setSlot is called with it anyway.
            ParoleMessage.entityFromMessage(session.getDomain()).setSlot(slot, target);
            int current = slot;
            if (current == 27 || current == 26) {
                new SyncRoute(session.getDomain(), true).renew().attach();
            }
        }
    }

    // StringSetter hands its sealed name text to the vault's operations.
    public static class StringSetter extends WatchedNode {
        StringCodecs<String> text;

        StringSetter(StringCodecs<String> text) {
            super(text.owner());
            this.text = text;
        }

        protected StringSetter(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // The text is applied only on sessions that are not the last one.
            if (session.isLast()) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault != null) {
                vault.operations.setSealedName(text);
            }
        }
    }

    public static class CredentialMark extends WatchedNode {
        ObjectDomain.Ref<Credential> credential;
        byte mode;

        CredentialMark(Credential target, byte mode) {
            super(target.getDomain());
            credential = target.ref();
            this.mode = mode;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            // get() is checked before the binding test, so a credential that is gone stops the
            // message at once.
            if (credential.get() == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected CredentialMark(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Credential current = ObjectDomain.resolve(credential);
            if (current == null) {
                return;
            }
            SyncVault vault = current.getVault();
            if (vault == null) {
                return;
            }
            // Only mode 1 has an effect: the vault forgets the credential by its UUID.
            if (mode == 1) {
                vault.operations.forgetCredential(current.getUuid());
            }
        }
    }

    public static class CredentialTag extends WatchedNode {
        ObjectDomain.Ref<Credential> credential;
        Timestamp stamp;

        CredentialTag(Credential target, Timestamp stamp) {
            super(target.getDomain());
            credential = target.ref();
            this.stamp = stamp;
        }

        /**
         * Walks the pending watchers: a CredentialTag for the same credential, or a ParentLink
         * that absorbs the credential node, means this one is not sent. Other watchers are passed
         * over until none remain.
         */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            WatchedNode next;
            do {
                next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof CredentialTag && ((CredentialTag) next).sameCredential(this)) {
                    return true;
                }
            } while (!(next instanceof ParentLink) || !((ParentLink) next).absorbNode(ObjectDomain.resolve(credential)));
            return true;
        }

        protected CredentialTag(Context3 loader) {
            super(loader);
        }

        private boolean sameCredential(CredentialTag other) {
            return ObjectDomain.sameRef(credential, other.credential);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (credential.get() == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (mergeIntoPending(cursor)) {
                return;
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Credential current = ObjectDomain.resolve(credential);
            if (current == null) {
                return;
            }
            new checkAlternate.Apply(current, stamp).run();
        }
    }

    // CredentialNotes reads the parent source and level from the credential at send time and
    // applies them together through setParentAndLevel on the receiver.
    public static class CredentialNotes extends WatchedNode {
        ObjectDomain.Ref<Knoten> secondary;
        byte primary;
        ObjectDomain.Ref<Credential> credential;

        CredentialNotes(Credential target) {
            super(target.getDomain());
            credential = target.ref();
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            Credential current = credential.get();
            if (current == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            secondary = current.getParentSource();
            primary = current.getLevel();
            builder.add(this);
        }

        protected CredentialNotes(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Credential current = ObjectDomain.resolve(credential);
            if (current == null) {
                return;
            }
            current.setParentAndLevel(secondary, primary);
        }
    }

    public static class NodeContent extends WatchedNode {
        @HydrateAnnotations.Transient
        @HydrateAnnotations.Link
        StringCodecs<byte[]> content;
        ObjectDomain.Ref<Knoten> node;

        NodeContent(Knoten target) {
            super(target.getDomain());
            node = target.ref();
        }

        /**
         * A NodeContent for the same node absorbs this one; a ParentLink for the same node also
         * covers it, in this case without rebinding the ParentLink.
         */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            WatchedNode next;
            do {
                next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof NodeContent && ((NodeContent) next).absorb(this)) {
                    return true;
                }
            } while (!(next instanceof ParentLink) || !ObjectDomain.sameRef(node, ((ParentLink) next).node));
            return true;
        }

        protected NodeContent(Context3 loader) {
            super(loader);
        }

        /**
         * Absorbing rebinds this pending watcher to the creator ref of its node's group top.
         */
        private boolean absorb(NodeContent other) {
            if (other != null && ObjectDomain.sameRef(node, other.node)) {
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            Knoten target = node.get();
            if (target == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (mergeIntoPending(cursor)) {
                return;
            }
            // content is read only after the merge check, just before adding.
            content = target.getContent();
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            target.setContent(content);
            // After the content is set, a copy is attached, and credentials are refreshed through
            // refreshCredential.
            new NodeContent(target).attach();
            if (target instanceof Credential) {
                ActionHandlers.refreshCredential(session, (Credential) target);
            }
        }
    }

    public static class TreeLink extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> other;
        boolean link;

        TreeLink(Knoten node, Knoten other, boolean link) {
            super(node.getDomain());
            this.node = node.ref();
            this.other = other.ref();
            this.link = link;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected TreeLink(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten first = ObjectDomain.resolve(node);
            Knoten second = ObjectDomain.resolve(other);
            if (first != null && second != null) {
                if (link) {
                    first.linkChild(second);
                } else {
                    first.unlinkChild(second);
                }
                // Linking checks flag 26 and unlinking flag 27, on both nodes, after the change.
                checkFlag(first, second, link ? 26 : 27);
            }
        }

        private void checkFlag(Knoten first, Knoten second, int flag) {
            // A forced, renewed SyncRoute is attached only when either node carries the flag.
            if (!first.hasFlag(flag) && !second.hasFlag(flag)) {
                return;
            }
            new SyncRoute(first.getDomain(), true).renew().attach();
        }
    }

    public static class SyncRoute extends WatchedNode {
        byte state;
        boolean altState;
        boolean forced;

        public SyncRoute(ObjectDomain domain) {
            this(domain, false);
        }

        /**
         * Any non-null SyncRoute is absorbed: the pending one is renewed, and forced becomes true
         * if either was forced.
         */
        private boolean absorb(SyncRoute other) {
            if (other == null) {
                return false;
            }
            renew();
            boolean wasForced = forced;
            forced = other.forced | wasForced;
            return true;
        }

        public SyncRoute(ObjectDomain domain, boolean forced) {
            super(domain);
            this.forced = forced;
        }

        protected SyncRoute(Context3 loader) {
            super(loader);
        }

        /**
         * Only a pending SyncRoute can absorb; other watchers are passed over.
         */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            WatchedNode next;
            do {
                next = up.next();
                if (next == null) {
                    return false;
                }
            } while (!(next instanceof SyncRoute) || !((SyncRoute) next).absorb(this));
            return true;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
            if (vault == null) {
                return;
            }
            if (mergeIntoPending(cursor)) {
                return;
            }
            // The credential mode and published flag are read at send time, after the merge check.
            state = vault.operations.getCredentialMode();
            altState = vault.operations.isPublished();
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            // The published flag is set before the credential mode.
            vault.operations.setPublished(altState);
            if (!vault.operations.setCredentialMode(state) && !forced) {
                // the reset result is not used further
            }
        }
    }

    public static class CredentialOpen extends WatchedNode {
        UUID uuid;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> credential;

        CredentialOpen(Credential target) {
            super(target.getDomain());
            credential = target.ref();
        }

        /**
         * Opens by UUID alone when no credential object is at hand.
         */
        CredentialOpen(ObjectDomain domain, UUID uuid) {
            super(domain);
            this.uuid = uuid;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(credential);
            // With neither a credential ref nor a non-nil UUID there is nothing to open.
            if (ObjectDomain.isEmptyRef(credential) && FileNames.isNil(uuid)) {
                return;
            }
            // Local builders do not carry the message: the credential is pushed straight to the
            // message handler, and a credential that does not resolve sends nothing even when a
            // UUID is set.
            if (builder.isLocal()) {
                Credential current = ObjectDomain.resolve(credential);
                if (current == null) {
                    return;
                }
                MessageHandler.getInstance().post(getDomain(), new MessageHandler.RecordPush(current, true));
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected CredentialOpen(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // A resolvable credential is pushed; otherwise a non-nil UUID is opened by id.
            Credential current = ObjectDomain.resolve(credential);
            if (current != null) {
                MessageHandler.getInstance().post(session.getDomain(), new MessageHandler.RecordPush(current, true));
            } else if (!FileNames.isNil(uuid)) {
                MessageHandler.getInstance().post(session.getDomain(), new MessageHandler.RecordOpen(uuid, true));
            }
        }
    }

    // ConversationMember adds a credential to a conversation or removes it, depending on add; both
    // must resolve on the receiver.
    public static class ConversationMember extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<MailConversation> conversation;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> member;
        boolean add;

        ConversationMember(MailConversation conversation, Credential member, boolean add) {
            super(conversation.getDomain());
            this.conversation = conversation.ref();
            this.member = member.ref();
            this.add = add;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        ConversationMember(MailConversation conversation, ObjectDomain.Ref<Credential> member, boolean add) {
            super(conversation.getDomain());
            this.conversation = conversation.ref();
            this.member = member;
            this.add = add;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            MailConversation target = ObjectDomain.resolve(conversation);
            Credential current = ObjectDomain.resolve(member);
            if (target != null && current != null) {
                if (add) {
                    target.addMember(current);
                } else {
                    target.removeMember(current);
                }
            }
        }

        protected ConversationMember(Context3 loader) {
            super(loader);
        }
    }

    public static class ReportSync extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        StringCodecs<ReportChannel.Report> incoming;
        @HydrateAnnotations.Link(kind = 1)
        StringCodecs<ReportChannel.Report> current;
        @HydrateAnnotations.Link(kind = 1)
        StringCodecs<ReportChannel.Report> outgoing;

        /**
         * A null channel leaves all three reports null, and onEvent then returns at once.
         */
        public ReportSync(ObjectDomain domain, ReportChannel channel) {
            super(domain);
            if (channel == null) {
                return;
            }
            incoming = channel.getRemoteReport();
            current = channel.getOwnReport();
            outgoing = channel.getPendingReport();
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            StringCodecs<ReportChannel.Report> value = current;
            ReportChannel.Report report;
            if (value == null) {
                report = null;
            } else {
                report = value.get();
            }
            if (report == null) {
                return;
            }
            // The conversation is found by the report's group UUID.
            MailConversation conversation = findConversation(session.getDomain(), report.groupId);
            if (conversation == null) {
                return;
            }
            // Reports are updated only when both sender and recipient ids are non-nil and the
            // vault exists.
            if (!FileNames.isNil(report.senderId) && !FileNames.isNil(report.recipientId)) {
                if (ParoleMessage.entityFromMessage(session.getDomain()) == null) {
                    return;
                }
                conversation.updateReports(incoming, current, outgoing);
            }
        }

        protected ReportSync(Context3 loader) {
            super(loader);
        }

        private MailConversation findConversation(ObjectDomain domain, UUID id) {
            // A nil id returns null before any lookup; a found object that is not a
            // MailConversation also yields null.
            boolean empty = FileNames.isNil(id);
            MailConversation none = null;
            if (empty) {
                return null;
            }
            BaseStream found = domain.findByUuid(id);
            return found instanceof MailConversation ? (MailConversation) found : none;
        }
    }

    public static class ConversationLead extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<MailConversation> conversation;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> remote;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Credential> owner;
        StringCodecs<ReportChannel.Report> report;

        public ConversationLead(MailConversation conversation, ReportChannel channel,
                StringCodecs<ReportChannel.Report> report) {
            super(conversation.getDomain());
            this.conversation = ObjectDomain.refOf(conversation);
            // remote and owner are the channel's alternate and main links; handleEvent drops the
            // message if any of the three refs is empty.
            remote = channel.getAltLink();
            owner = channel.getMainLink();
            this.report = report;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.isEmptyRef(conversation)) {
                return;
            }
            if (ObjectDomain.isEmptyRef(remote)) {
                return;
            }
            if (ObjectDomain.isEmptyRef(owner)) {
                return;
            }
            builder.add(this);
        }

        protected ConversationLead(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            StringCodecs<ReportChannel.Report> value = report;
            if (value != null && !value.isEmpty()) {
                MailConversation target = ObjectDomain.resolve(conversation);
                if (target == null) {
                    return;
                }
                // The channel is looked up by the two links; the report's token then decides which
                // side the report came from.
                ReportChannel channel = target.findReportByLinks(remote, owner);
                if (channel == null) {
                    return;
                }
                // A report whose token is the vault's root key is stored as the channel's remote
                // report and makes the conversation writable again.
                if (ObjectDomain.sameRef(ObjectDomain.refOf(vault.operations.getRootKey()), ObjectDomain.refOf(report.getToken()))) {
                    channel.setRemoteReport(report);
                    target.setReadOnly(false);
                    target.touch();
                    return;
                }
                Credential main = ObjectDomain.resolve(owner);
                if (main == null) {
                    return;
                }
                // A report whose token matches the owner's key record source is stored as pending;
                // only when setPending succeeds is a copy attached and the conversation touched.
                if (ObjectDomain.sameRef(main.getKeyRecordSource(), ObjectDomain.refOf(report.getToken())) && channel.setPending(report)) {
                    new ConversationLead(target, channel, report).attach();
                    target.touch();
                    // The notification and the thread group change signal happen only on the last
                    // session and when the conversation reports its lead is ready.
                    if (session.isLast() && target.isLeadReady()) {
                        MessageHandler.getInstance().notifyReport(target, channel, report.get());
                        vault.getThreadGroup().notifyChanged();
                    }
                }
            }
        }
    }

    // ConversationSlot adds a member at a given slot; both refs are cleaned and must be non-empty
    // before sending.
    public static class ConversationSlot extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<MailConversation> conversation;
        @HydrateAnnotations.Link(kind = 2)
        ObjectDomain.Ref<Credential> member;
        int slot;

        public ConversationSlot(MailConversation conversation, ObjectDomain.Ref<Credential> member, int slot) {
            super(conversation.getDomain());
            this.conversation = ObjectDomain.refOf(conversation);
            this.member = member;
            this.slot = slot;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(member);
            ObjectDomain.tryClean(conversation);
            if (ObjectDomain.isEmptyRef(member)) {
                return;
            }
            if (ObjectDomain.isEmptyRef(conversation)) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        protected ConversationSlot(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            MailConversation target = ObjectDomain.resolve(conversation);
            Credential current = ObjectDomain.resolve(member);
            if (target != null && current != null) {
                target.addMember(current, slot);
            }
        }
    }

    public static class ReportSend extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 1)
        WrappedList<Token> tokens;
        @HydrateAnnotations.Hold(kind = 2)
        WrappedList<LazyStream> streams;
        @HydrateAnnotations.Link(kind = 5)
        ObjectDomain.Ref<MailConversation> conversation;
        @HydrateAnnotations.Link(kind = 10)
        ReportChannel channel;
        @HydrateAnnotations.Hold(kind = 3)
        ObjectDomain.Ref<Outbox> outbox;
        /**
         * hasOutbox is fixed at construction from whether the vault had an outbox.
         */
        @HydrateAnnotations.Derived
        boolean hasOutbox;

        public ReportSend(MailConversation conversation, ReportChannel channel) {
            super(conversation.getDomain());
            this.conversation = ObjectDomain.refOf(conversation);
            this.channel = channel;
            outbox = conversation.getVault().hasOutbox() ? ObjectDomain.refOf(conversation.getVault().getOutbox()) : null;
            hasOutbox = !ObjectDomain.isEmptyRef(outbox);
        }

        @Override
        public boolean accepts(ObjectDomain domain, int action, Context2 context) {
            // Action 0 clears channel and accepts; with channel null, both handleEvent and onEvent
            // do nothing afterwards.
            if (action == 0) {
                channel = null;
                return true;
            }
            return false;
        }

        @Override
        public boolean isHidden() {
            ReportChannel current = channel;
            // The message is hidden while its channel has a non-empty pending report.
            return current != null && !StringCodecs.isEmpty(current.getPendingReport());
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (channel == null) {
                return;
            }
            ObjectDomain.tryClean(conversation);
            if (ObjectDomain.isEmptyRef(conversation)) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // With an outbox, the outbox is prepared and its streams and tokens are captured at
            // send time; an outbox that does not resolve stops the send.
            if (hasOutbox) {
                Outbox box = ObjectDomain.resolve(outbox);
                if (box == null) {
                    return;
                }
                box.prepare();
                streams = box.getStreams();
                tokens = new WrappedList<>();
                // Tokens are gathered per stream, group members before the stream's own token ref,
                // and the outbox's tokens are appended last.
                for (Iterator<LazyStream> iterator = streams.iterator(); iterator.hasNext();) {
                    LazyStream stream = iterator.next();
                    collectTokens(stream);
                }
                tokens.appendAll(box.getTokens());
            }
            builder.add(this);
        }

        protected ReportSend(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // Action 2 marks step 1 on the vault's log record and action 5 is rejected; any other
            // action returns null without a decision.
            if (action == 2) {
                SyncVault vault = ParoleMessage.entityFromMessage(domain);
                if (vault != null) {
                    vault.getLogRecord().mark(1);
                }
            } else if (action != 3 && action == 5) {
                context.reject();
            }
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (channel == null) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            ObjectDomain.Ref<Credential> ownerRef = vault.operations.getOwnerRef();
            MailConversation target = ObjectDomain.resolve(conversation);
            WrappedList<LazyStream> sent = streams;
            if (sent != null) {
                // Sent streams are committed before the conversation check, so they are committed
                // even when the conversation is gone.
                for (Iterator<LazyStream> iterator = sent.iterator(); iterator.hasNext();) {
                    LazyStream stream = iterator.next();
                    stream.commit();
                }
            }
            // Without a conversation, the outbox is discarded and nothing else happens.
            if (target == null) {
                Outbox box = ObjectDomain.resolve(outbox);
                if (box != null) {
                    box.discard();
                }
                return;
            }
            MessageHandler.getInstance();
            // Three cases, by which link is the local owner. If the main link is someone else, an
            // aborted session removes the main entry; otherwise delivery happens when the lead
            // entry matches the main entry's address. If only the alt link is someone else, the
            // message is put. If both are the owner, it is prepended and delivered when
            // prependMessage returns true.
            if (!ObjectDomain.sameRef(channel.getMainLink(), ownerRef)) {
                if (session.isAborted()) {
                    target.removeByKey(channel.getMainEntry());
                } else if (channel.getMainEntry() != null && StringUtils.equal(target.getLeadEntry(), channel.getMainEntry().getUserAddress())) {
                    deliver(session.getDomain(), target);
                }
            } else if (!ObjectDomain.sameRef(channel.getAltLink(), ownerRef)) {
                target.putMessage(channel);
            } else if (target.prependMessage(channel)) {
                deliver(session.getDomain(), target);
            }
        }

        /**
         * Null streams are skipped; a TokenGroup contributes its member tokens before the stream's
         * own token ref.
         */
        private void collectTokens(LazyStream stream) {
            if (stream == null) {
                return;
            }
            Token token = stream.getToken();
            if (token instanceof TokenGroup) {
                WrappedList<Token> members = ((TokenGroup) token).getTokens();
                tokens.appendAll(members);
            }
            tokens.addWrapper(stream.getTokenRef());
        }

        private void deliver(ObjectDomain domain, MailConversation target) {
            // Delivery happens only when MessageHandler.reportFilter accepts; it removes the main
            // entry and attaches a renewed ConversationLead carrying the channel's own report.
            if (MessageHandler.reportFilter.accept(channel, target)) {
                target.removeByKey(channel.getMainEntry());
                ReportChannel current;
                new ConversationLead(target, current = channel, current.getOwnReport()).renew().attach();
            }
        }
    }

    public static class StreamPlace extends WatchedNode {
        ObjectDomain.Ref<Knoten> node;
        StringCodecs<Position> position;
        ObjectDomain.Ref<LazyStream> stream;

        StreamPlace(ObjectDomain.Ref<Knoten> node, ObjectDomain.Ref<LazyStream> stream, StringCodecs<Position> position) {
            super(node.getDomain());
            this.node = node;
            this.position = position;
            this.stream = stream;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.accept();
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(stream);
            ObjectDomain.tryClean(node);
            // Sent only when both refs survive cleaning, the view is not its binding, and no
            // StreamMove removal of the same stream is pending.
            if (!ObjectDomain.isEmptyRef(stream) && !ObjectDomain.isEmptyRef(node)) {
                if (ObjectDomain.refersTo(view, getBinding())) {
                    return;
                }
                if (StreamMove.isPending(cursor, stream)) {
                    return;
                }
                builder.add(this);
            }
        }

        protected StreamPlace(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (stream == null) {
                return;
            }
            Knoten target = ObjectDomain.resolve(node);
            if (ParoleMessage.entityFromMessage(session.getDomain()) != null && target != null) {
                // A copy is attached only when placeStream reports success.
                if (!target.placeStream(stream, position)) {
                    return;
                }
                new StreamPlace(node, stream, position).attach();
            }
        }
    }

    public static class StreamMove extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<LazyStream> stream;
        int index;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> anchor;

        public StreamMove(Knoten target, ObjectDomain.Ref<LazyStream> stream, int index) {
            super(stream.getDomain());
            node = target.ref();
            this.stream = stream == null ? null : stream.copy();
            this.index = index;
        }

        /** Finds the node that currently holds the stream, falling back to the vault's default node. */
        private Knoten resolveNode(ObjectDomain domain) {
            Knoten target = ObjectDomain.resolve(node);
            if (target != null && target.containsStream(stream)) {
                return target;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(domain);
            if (vault == null) {
                return null;
            }
            Knoten fallback = vault.getDefaultSlot();
            if (fallback != null && fallback.containsStream(stream)) {
                return fallback;
            }
            return null;
        }

        /** Returns true if a pending removal of the same stream is already queued. */
        static boolean isPending(Traversal.Cursor cursor, ObjectDomain.Ref<LazyStream> stream) {
            Traversal.Cursor up = cursor.parent();
            while (true) {
                WatchedNode next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof StreamMove) {
                    StreamMove move = (StreamMove) next;
                    int moveIndex = move.index;
                    if (moveIndex >= 0 || moveIndex >= 0 || !ObjectDomain.sameRef(stream, move.stream)) {
                        continue;
                    }
                    return true;
                }
            }
        }

        public StreamMove(ObjectDomain.Ref<Knoten> node, ObjectDomain.Ref<LazyStream> stream, Knoten anchor) {
            super(stream.getDomain());
            this.node = node;
            this.stream = stream;
            // This constructor anchors the move: index is Integer.MAX_VALUE and the anchor node is
            // the reference point.
            index = Integer.MAX_VALUE;
            this.anchor = ObjectDomain.refOf(anchor);
        }

        protected StreamMove(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = resolveNode(session.getDomain());
            if (target == null) {
                return;
            }
            // A negative index moves the stream to the end of the node; a non-negative one places
            // it next to the anchor when the anchor resolves, and at index otherwise.
            if (index < 0) {
                SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
                if (vault == null) {
                    return;
                }
                target.moveStreamTo(stream, Integer.MAX_VALUE);
            } else {
                Knoten next = ObjectDomain.resolve(anchor);
                if (next != null) {
                    target.moveStreamNextTo(stream, next);
                } else {
                    target.moveStreamTo(stream, index);
                }
            }
        }
    }

    public static class StreamAttach extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 2)
        ObjectDomain.Ref<Token> token;
        @HydrateAnnotations.Hold(kind = 1, value = 2)
        ObjectDomain.Ref<CachedStream> channel;
        @HydrateAnnotations.Transient
        boolean created;
        ObjectDomain.Ref<Knoten> node;
        StringCodecs<Position> position;
        @HydrateAnnotations.Hold(kind = 3)
        ObjectDomain.Ref<LazyStream> stream;

        public StreamAttach(Knoten target, StreamTarget streamTarget) {
            super(target.getDomain());
            node = target.ref();
            position = streamTarget.getPosition();
            stream = streamTarget.getStreamRef();
            captureStream();
        }

        /**
         * Records the stream's channel and token refs and then detaches the stream; both
         * constructors call it last.
         */
        private void captureStream() {
            LazyStream current = ObjectDomain.resolve(stream);
            if (current != null) {
                channel = current.getChannelRef();
                token = current.getTokenRef();
                current.detach();
            }
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // created records that create saw action 1 on this side, which adds the cache ref and
            // the log step in onEvent.
            if (action == 1) {
                created = true;
            }
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(stream);
            ObjectDomain.tryClean(node);
            if (ObjectDomain.isEmptyRef(stream)) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (StreamMove.isPending(cursor, stream)) {
                return;
            }
            builder.add(this);
        }

        public StreamAttach(Knoten target, StringCodecs<Position> position, ObjectDomain.Ref<LazyStream> stream) {
            super(target.getDomain());
            node = target.ref();
            this.position = position;
            this.stream = stream;
            captureStream();
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            ObjectDomain.Ref<LazyStream> current = stream;
            if (current == null) {
                return;
            }
            // The stream is released before placement; the vault check comes afterwards, so the
            // release happens even without a vault.
            current.release((byte) 1);
            Knoten target = ObjectDomain.resolve(node);
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            // A node that does not resolve is replaced by the vault's default slot.
            if (target == null) {
                target = vault.getDefaultSlot();
            }
            if (target != null) {
                target.placeStream(stream, position);
            }
            CachedStream cached = ObjectDomain.resolve(channel);
            if (cached != null) {
                // The stream's chunk is removed from the channel. When created is set, the channel
                // also joins the current list's cache and its length is logged as step 1 before
                // the channel is released.
                cached.removeChunk(ObjectDomain.resolve(stream));
                if (created) {
                    vault.getCurrentList().getCache().addRef(channel);
                    vault.getLogRecord().recordStep(1, cached.getLength());
                }
                channel.release((byte) 1);
            }
            // Step 1 is marked on the log record whether or not a channel was found.
            vault.getLogRecord().mark(1);
        }

        protected StreamAttach(Context3 loader) {
            super(loader);
        }
    }

    @Deprecated
    public static class LegacyStreamAttach extends WatchedNode {
        ObjectDomain.Ref<Knoten> node;
        StringCodecs<Position> position;
        @HydrateAnnotations.Hold(kind = 3)
        ObjectDomain.Ref<LazyStream> stream;
        @HydrateAnnotations.Hold(kind = 2)
        ObjectDomain.Ref<Token> token;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<CachedStream> channel;

        protected LegacyStreamAttach(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // Action 1 is rejected.
            if (action == 1) {
                context.reject();
            }
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.tryClean(stream);
            ObjectDomain.tryClean(node);
            if (ObjectDomain.isEmptyRef(stream)) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (StreamMove.isPending(cursor, stream)) {
                return;
            }
            Knoten target = ObjectDomain.resolve(node);
            if (target != null) {
                // It is never sent itself: a StreamAttach built from its node, position and stream
                // goes in its place, and only when the node resolves.
                builder.add(new StreamAttach(target, position, stream));
            }
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            ObjectDomain.Ref<LazyStream> current = stream;
            if (current == null) {
                return;
            }
            current.release((byte) 1);
            Knoten target = ObjectDomain.resolve(node);
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            if (target == null) {
                target = vault.getDefaultSlot();
            }
            if (target != null) {
                target.placeStream(stream, position);
            }
            CachedStream cached = ObjectDomain.resolve(channel);
            if (cached != null) {
                cached.removeChunk(ObjectDomain.resolve(stream));
            }
            vault.getLogRecord().mark(1);
        }
    }

    @Deprecated
    public static class ChannelOpen extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<CachedStream> channel;
        boolean primary;

        public ChannelOpen(ObjectDomain.Ref<VaultItem> binding, ObjectDomain.Ref<CachedStream> channel, boolean primary) {
            super(channel.getDomain());
            this.channel = channel;
            bind(binding);
            this.primary = primary;
        }

        /**
         * Unlike most handlers, it is sent only to the view it is bound to. Non-primary channels
         * are also skipped once complete, and a channel already covered by a matching ChannelRef
         * is skipped.
         */
        private boolean shouldSkip(VaultItem view, Traversal.Cursor cursor) {
            ObjectDomain.Ref<CachedStream> current = channel;
            if (current != null) {
                ObjectDomain.tryClean(current);
            }
            if (ObjectDomain.isEmptyRef(channel)) {
                return true;
            }
            if (!ObjectDomain.refersTo(view, getBinding())) {
                return true;
            }
            if (primary) {
                if (isPending(view, cursor)) {
                    return true;
                }
            } else {
                if (ObjectDomain.resolve(channel).isComplete()) {
                    return true;
                }
                if (isPending(view, cursor)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (shouldSkip(view, cursor)) {
                return;
            }
            builder.add(this);
        }

        protected ChannelOpen(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // Replies are written only on the last session.
            if (!session.isLast()) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            CachedStream cached = ObjectDomain.resolve(channel);
            // For a primary channel, a complete one is answered with ChannelStart and an
            // incomplete one with ChannelReply. Non-primary is the reverse, and its ChannelReply
            // carries the vault's syncItem instead of the current list ref.
            if (primary) {
                if (cached != null && cached.isComplete()) {
                    session.write(new ChannelStart(vault.getCurrentListRef(), channel));
                } else {
                    session.write(new ChannelReply(vault.getCurrentListRef(), channel));
                }
            } else if (cached != null && cached.isComplete()) {
                session.write(new ChannelReply(vault.syncItem, channel));
            } else {
                session.write(new ChannelStart(vault.getCurrentListRef(), channel));
            }
        }

        /** Returns true if a reference to the same channel for this item is already queued. */
        private boolean isPending(VaultItem view, Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            while (true) {
                WatchedNode next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof ChannelRef) {
                    ChannelRef ref = (ChannelRef) next;
                    if (!ObjectDomain.refersTo(view, ref.getBinding()) || !ObjectDomain.sameRef(channel, ref.getChannel())) {
                        continue;
                    }
                    return true;
                }
            }
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            return null;
        }

        /**
         * Always hidden.
         */
        @Override
        public boolean isHidden() {
            return true;
        }
    }

    // ChannelRef is never forwarded, since its handleEvent adds nothing; it serves as the marker
    // that ChannelOpen.isPending looks for.
    @Deprecated
    public static class ChannelRef extends WatchedNode {
        ObjectDomain.Ref<CachedStream> channel;

        public ChannelRef(ObjectDomain.Ref<VaultItem> binding, ObjectDomain.Ref<CachedStream> channel) {
            super(channel.getDomain());
            this.channel = channel;
            bind(binding);
        }

        public ObjectDomain.Ref<CachedStream> getChannel() {
            return channel;
        }

        protected ChannelRef(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {}
    }

    // On receipt, it attaches a ChannelRef for its item and channel, provided a vault exists.
    @Deprecated
    public static class ChannelStart extends AbstractHandler implements Executable {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<VaultItem> item;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<CachedStream> channel;

        public ChannelStart(ObjectDomain.Ref<VaultItem> item, ObjectDomain.Ref<CachedStream> channel) {
            this.item = item;
            this.channel = channel;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            if (ParoleMessage.entityFromMessage(session.getDomain()) == null) {
                return;
            }
            new ChannelRef(item, channel).attach();
        }

        protected ChannelStart(Context3 loader) {
            super(loader);
        }
    }

    @Deprecated
    public static class ChannelReply extends AbstractHandler implements Executable {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<CachedStream> channel;
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<VaultItem> item;
        UUID channelId;

        public ChannelReply(ObjectDomain.Ref<VaultItem> item, UUID channelId) {
            this.channelId = channelId;
            this.item = item;
        }

        public boolean hasChannel() {
            return !ObjectDomain.isEmptyRef(channel);
        }

        public ChannelReply(ObjectDomain.Ref<VaultItem> item, ObjectDomain.Ref<CachedStream> channel) {
            this.channel = channel;
            this.item = item;
        }

        /**
         * The channel ref is tried first; otherwise the channel is looked up by channelId in the
         * item's domain, and anything that is not a CachedStream gives null.
         */
        public CachedStream getChannel() {
            CachedStream cached = ObjectDomain.resolve(channel);
            if (cached != null) {
                return cached;
            }
            ObjectDomain.Ref<VaultItem> current = item;
            if (current == null) {
                return null;
            }
            BaseStream found = current.getDomain().findByUuid(channelId);
            if (!(found instanceof CachedStream)) {
                return null;
            }
            return (CachedStream) found;
        }

        protected ChannelReply(Context3 loader) {
            super(loader);
        }
    }

    @Deprecated
    public static class ChannelLink extends WatchedNode {
        @HydrateAnnotations.Derived
        ObjectDomain.Ref<LazyStream> stream;
        @HydrateAnnotations.Derived
        ObjectDomain.Ref<CachedStream> channel;
        @HydrateAnnotations.Transient
        @HydrateAnnotations.Link
        UUID channelId;
        @HydrateAnnotations.Transient
        private boolean forwarded;

        protected ChannelLink(Context3 loader) {
            super(loader);
        }

        /**
         * Hidden until it has been pushed through a local builder.
         */
        @Override
        public boolean isHidden() {
            return !forwarded;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (shouldSkip(view, cursor, builder.isLocal())) {
                return;
            }
            // A local builder gets a ChannelPush for the channel instead of this message, and the
            // message is marked forwarded; a remote builder gets this message carrying the
            // channel's UUID.
            if (builder.isLocal()) {
                builder.add(new MessageHandler.ChannelPush(ObjectDomain.resolve(channel), null, false));
                forwarded = true;
            } else {
                channelId = channel.getUuid();
                builder.add(this);
            }
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // A nil channel id or a missing current list ref stops the reply.
            if (FileNames.isNil(channelId)) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            ObjectDomain.Ref<VaultItem> active;
            if (vault == null) {
                active = null;
            } else {
                active = vault.getCurrentListRef();
            }
            if (ObjectDomain.isEmptyRef(active)) {
                return;
            }
            // A channel found by UUID is sent back by ref; otherwise only the UUID goes back.
            BaseStream found = session.getDomain().findByUuid(channelId);
            if (found instanceof CachedStream) {
                session.write(new ChannelReply(active, ObjectDomain.refOf((CachedStream) found)));
            } else {
                session.write(new ChannelReply(active, channelId));
            }
        }

        private boolean shouldSkip(VaultItem view, Traversal.Cursor cursor, boolean root) {
            ObjectDomain.Ref<LazyStream> currentStream = stream;
            if (currentStream != null) {
                ObjectDomain.tryClean(currentStream);
            }
            ObjectDomain.Ref<CachedStream> currentChannel = channel;
            if (currentChannel != null) {
                ObjectDomain.tryClean(currentChannel);
            }
            // Both refs must be non-empty. The own-binding and pending-move checks apply to every
            // builder, while the channel state check applies only to remote ones.
            if (!ObjectDomain.isEmptyRef(stream) && !ObjectDomain.isEmptyRef(channel)) {
                if (ObjectDomain.refersTo(view, getBinding())) {
                    return true;
                }
                if (!root) {
                    CachedStream cached = ObjectDomain.resolve(channel);
                    if (cached == null) {
                        return true;
                    }
                    // Remote sends skip channels that do not resolve or that are closed or ready.
                    if (cached.isClosed() || cached.isReady()) {
                        return true;
                    }
                }
                if (StreamMove.isPending(cursor, stream)) {
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    public static class StreamWatch extends WatchedNode {
        @HydrateAnnotations.Transient
        private boolean opened;
        @HydrateAnnotations.Hold(kind = 1, value = 2)
        ObjectDomain.Ref<CachedStream> channel;

        public StreamWatch(CachedStream cached) {
            super(cached.getDomain());
            channel = ObjectDomain.refOf(cached);
        }

        public StreamWatch(ObjectDomain.Ref<CachedStream> channel) {
            super(channel.getDomain());
            this.channel = channel;
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // opened is sticky: once action 1 is seen, it stays true for later calls.
            opened |= action == 1;
            return null;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.isEmptyRef(channel)) {
                return;
            }
            // Local builders never carry it.
            if (builder.isLocal()) {
                return;
            }
            builder.add(this);
        }

        protected StreamWatch(Context3 loader) {
            super(loader);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // Only a watcher whose create saw action 1 logs the channel's length as step 1 and
            // adds the channel to the current list's cache.
            if (!opened) {
                return;
            }
            CachedStream cached = ObjectDomain.resolve(channel);
            if (cached == null) {
                return;
            }
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            if (vault == null) {
                return;
            }
            vault.getLogRecord().recordStep(1, cached.getLength());
            vault.getCurrentList().getCache().addRef(channel);
        }
    }

    // ChangeCheck is sent only while its token ref survives cleaning; it defines no onEvent of its
    // own.
    public static class ChangeCheck extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 1)
        ObjectDomain.Ref<Token> token;

        protected ChangeCheck(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            ObjectDomain.tryClean(token);
            if (ObjectDomain.isEmptyRef(token)) {
                return;
            }
            builder.add(this);
        }
    }

    public static class CryptoLoad extends AbstractHandler {
        @HydrateAnnotations.Hold(kind = 1, value = 2)
        ObjectDomain.Ref<Token> key;
        int mode;
        @HydrateAnnotations.Hold(kind = 2)
        ObjectDomain.Ref<Token> address;

        /**
         * Keys are ensured before the key record source and the secret entry for the user address
         * are read. mode stays 0, so onEvent does nothing for messages built here.
         */
        public CryptoLoad(Credential credential) {
            credential.ensureKeys();
            key = ObjectDomain.castRef(credential.getKeyRecordSource());
            address = ObjectDomain.castRef(ObjectDomain.refOf(credential.findSecretEntry(credential.getUserAddress())));
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            // Only mode 1 acts: the key is resolved and, when it is an EncryptedPayload, appended
            // to the vault's tokens.
            if (mode == 1) {
                SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
                if (vault == null) {
                    return;
                }
                Token token = ObjectDomain.resolve(key);
                if (token instanceof EncryptedPayload) {
                    vault.appendToken(token);
                }
            }
        }

        /**
         * NodeDrop uses this constructor with mode 1 and the vault's RSA key pair.
         */
        CryptoLoad(ObjectDomain.Ref<? extends Token> key, int mode) {
            this.key = ObjectDomain.castRef(key);
            this.mode = mode;
        }

        protected CryptoLoad(Context3 loader) {}
    }

    public static class ParentLink extends WatchedNode {
        @HydrateAnnotations.Link(kind = 1)
        ObjectDomain.Ref<Knoten> node;

        ParentLink(Knoten target) {
            super(target.getDomain());
            node = target.ref();
        }

        /**
         * The three absorb methods each rebind this ParentLink to the creator ref of the node
         * group's top when the other side names the same node. They differ only in what they
         * compare against: a NodeDelete, a ref, or a resolved node.
         */
        boolean absorbDelete(NodeDelete other) {
            if (other != null && ObjectDomain.sameRef(node, other.node)) {
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        boolean absorbRef(ObjectDomain.Ref<Knoten> ref) {
            if (!ObjectDomain.isEmptyRef(ref) && ObjectDomain.sameRef(ref, node)) {
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        protected ParentLink(Context3 loader) {
            super(loader);
        }

        boolean absorbNode(Knoten target) {
            if (target != null && ObjectDomain.refersTo(target, node)) {
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            builder.add(this);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            context.reject();
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            // On receipt, the node is deleted with true as the argument.
            target.delete(true);
        }
    }

    public static class ParentCheck extends WatchedNode {
        ObjectDomain.Ref<Knoten> node;
        Timestamp stamp;

        ParentCheck(Knoten target) {
            super(target.getDomain());
            node = target.ref();
            // The node's last-modified time is captured at construction and written back on the
            // receiver.
            stamp = target.getLastModified();
        }

        /**
         * A NodeDelete, another ParentCheck or a ParentLink that absorbs this node's ref covers
         * this message; the walk passes over anything else.
         */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            WatchedNode next;
            do {
                next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof NodeDelete && ((NodeDelete) next).absorbRef(node)) {
                    return true;
                }
                if (next instanceof ParentCheck && ((ParentCheck) next).absorbRef(node)) {
                    return true;
                }
            } while (!(next instanceof ParentLink) || !((ParentLink) next).absorbRef(node));
            return true;
        }

        boolean absorbRef(ObjectDomain.Ref<Knoten> ref) {
            if (!ObjectDomain.isEmptyRef(ref)) {
                if (ObjectDomain.sameRef(ref, node)) {
                    bind(node.get().getGroup().getTop().getCreatorRef());
                    return true;
                }
            }
            return false;
        }

        protected ParentCheck(Context3 loader) {
            super(loader);
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            Knoten target = node.get();
            if (target == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (mergeIntoPending(cursor)) {
                return;
            }
            // The node is locked just before sending.
            target.lock();
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            target.setLastModified(stamp);
        }
    }

    public static class NodeDelete extends WatchedNode {
        @HydrateAnnotations.Hold
        ObjectDomain.Ref<Knoten> node;

        NodeDelete(Knoten target) {
            super(target.getDomain());
            node = target.ref();
        }

        /**
         * A NodeDelete or ParentLink for the same node takes this one over and is rebound; the
         * walk passes over every other watcher.
         */
        private boolean mergeIntoPending(Traversal.Cursor cursor) {
            Traversal.Cursor up = cursor.parent();
            WatchedNode next;
            do {
                next = up.next();
                if (next == null) {
                    return false;
                }
                if (next instanceof NodeDelete && ((NodeDelete) next).absorb(this)) {
                    return true;
                }
            } while (!(next instanceof ParentLink) || !((ParentLink) next).absorbDelete(this));
            return true;
        }

        /**
         * Beyond matching refs, the node must resolve and have a group before rebinding; otherwise
         * false is returned.
         */
        boolean absorbRef(ObjectDomain.Ref<Knoten> ref) {
            if (!ObjectDomain.isEmptyRef(ref) && ObjectDomain.sameRef(ref, node)) {
                if (ObjectDomain.isEmptyRef(node)) {
                    return false;
                }
                Knoten target = node.get();
                if (target == null) {
                    return false;
                }
                if (target.getGroup() == null) {
                    return false;
                }
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        protected NodeDelete(Context3 loader) {
            super(loader);
        }

        private boolean absorb(NodeDelete other) {
            if (other != null && ObjectDomain.sameRef(node, other.node)) {
                bind(node.get().getGroup().getTop().getCreatorRef());
                return true;
            }
            return false;
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            Knoten target = node.get();
            if (target == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            // The node's creator view is skipped as well as the bound view.
            if (ObjectDomain.refersTo(view, target.getCreatorRef())) {
                return;
            }
            if (mergeIntoPending(cursor)) {
                return;
            }
            // The node is locked, and for credentials a CryptoLoad is added to the builder ahead
            // of this message.
            target.lock();
            if (target instanceof Credential) {
                builder.add(new CryptoLoad((Credential) target));
            }
            builder.add(this);
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            // Caches are invalidated and credentials refreshed before delete runs.
            target.invalidateCaches();
            if (target instanceof Credential) {
                ActionHandlers.refreshCredential(session, (Credential) target);
            }
            target.delete();
        }
    }

    @HydrateAnnotations.Version(19)
    public static class NodeDrop extends WatchedNode {
        @HydrateAnnotations.Hold(kind = 1, value = 2)
        ObjectDomain.Ref<Knoten> node;

        NodeDrop(Knoten target) {
            super(target.getDomain());
            node = target.ref();
        }

        @Override
        public void handleEvent(ObjectDomain.ReplicationBuilder builder, VaultItem view, Traversal.Cursor cursor) {
            Knoten target = node.get();
            if (target == null) {
                return;
            }
            if (ObjectDomain.refersTo(view, getBinding())) {
                return;
            }
            if (ObjectDomain.refersTo(view, target.getCreatorRef())) {
                return;
            }
            target.lock();
            // For credentials, a registered one first adds a mode 1 CryptoLoad of the vault's RSA
            // key pair. Every credential then adds its own CryptoLoad, and both go ahead of this
            // message.
            if (target instanceof Credential) {
                Credential credential = (Credential) target;
                if (credential.registerWithVault()) {
                    SyncVault vault = ParoleMessage.entityFromMessage(getDomain());
                    builder.add(new CryptoLoad(ObjectDomain.refOf(vault.getRsaKeyPair()), 1));
                }
                builder.add(new CryptoLoad(credential));
            }
            builder.add(this);
        }

        protected NodeDrop(Context3 loader) {
            super(loader);
        }

        @Override
        public BaseStream create(ObjectDomain domain, int action, Context2 context) {
            // create unmarks step 1 on the log record, the counterpart of mark(1) in ReportSend
            // and StreamAttach.
            ParoleMessage.entityFromMessage(domain).getLogRecord().unmark(1);
            return null;
        }

        @Override
        public void onEvent(ObjectDomain.ReplicationSession session) {
            SyncVault vault = ParoleMessage.entityFromMessage(session.getDomain());
            Knoten target = ObjectDomain.resolve(node);
            if (target == null) {
                return;
            }
            // The node's owner is detached and the node released; then credentials get their keys
            // ensured and conversations are removed from the thread group.
            target.detachOwner();
            target.release((byte) 1);
            if (target instanceof Credential) {
                ensureKeys(session, (Credential) target);
            }
            if (target instanceof MailConversation) {
                vault.getThreadGroup().removeThread((MailConversation) target);
            }
        }

        private void ensureKeys(ObjectDomain.ReplicationSession session, Credential credential) {
            if (credential == null) {
                return;
            }
            credential.ensureKeys();
        }
    }
}
