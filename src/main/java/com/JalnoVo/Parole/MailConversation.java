/*
 * Models a mail thread as a node whose messages list holds one ReportChannel per member, with
 * index 0 as the lead message. While the lead has no reports, the conversation's own tag list and
 * attachments are its content. attachKey turns that content into a lead Connection and report, and
 * from then on createHelper and createChildList read the tags and attachments from the lead's
 * primary entry. Member and report changes go to the vault's change log and end in notifyChanged,
 * and commitFirst turns the thread back into a local draft when only an unsent lead is left. The
 * nested ThreadGroup is a shared list of conversations; the vault's group is kept in line with
 * isSyncedWithList by syncGroupMembership, setListed and commitFirst.
 */
package com.JalnoVo.Parole;

import android.util.Log;

import app.core.hydrate.Hydration;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.Input;
import app.hydrate.LazyStream;
import app.hydrate.Timestamp;
import app.hydrate.Primitives;
import util.core.ArrayUtil;
import util.core.FileNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

@Hydration.Type(MailConversation.ThreadGroup.class)
@Hydration.Layout(level = Hydration.Level.Values, uses = 2)
public class MailConversation extends FieldListNode {
    /**
     * When non-null, this connection overrides the lead message as the source of the body
     * (getLeadBody) and of the attachment list (createChildList).
     */
    @Hydration.Transient
    private Connection draft;

    /**
     * Holds the field list that attachKey loads before it clears the tag list. While it is set,
     * the tag provider's getTags returns it, so the old field values stay readable while the
     * content becomes the lead. attachKey sets it back to null before it returns once it has got
     * that far.
     */
    @Hydration.Transient
    private TypedList<FieldEdit> pending;

    /**
     * Stays empty until getThreadGroup, or mergeFrom with add set, creates a group and stores its
     * ref.
     */
    @Hydration.Link
    ObjectDomain.Ref<ThreadGroup> threadGroupRef;

    /**
     * Index 0 is the lead. Its hasReports decides isLeadSent and isLeadReady, and each further
     * entry stands for one member. It is null after the hydration constructor until onLoaded,
     * which is why many readers test for null first.
     */
    @Hydration.Order(3)
    @Hydration.Link
    TypedList<ReportChannel> messages;

    /**
     * isEditable combines this flag with leadNotReady; nothing else in this class reads it.
     */
    @Hydration.Transient
    private boolean readOnly;

    /**
     * A conversation made under a parent starts with an empty message list, so it counts as unsent
     * and its own fields are its content.
     */
    public MailConversation(Knoten parent) {
        super(parent);
        messages = new TypedList<ReportChannel>();
    }

    /**
     * The hydration path leaves messages null; onLoaded replaces that with an empty list.
     */
    protected MailConversation(Context3 ctx) {
        super(ctx);
    }

    /** A conversation with this one's fields and no messages yet, placed right after it (forKnoten). */
    @Override
    public Knoten createCopy() {
        // The copy is built in the same domain without a parent. initFrom empties its messages and
        // copies content only when this conversation's lead is sent, and sourceRef points back at
        // this one.
        MailConversation copy = new MailConversation(getDomain());
        copy.initFrom(this);
        copy.sourceRef = ObjectDomain.refOf(this);
        // Inserting at indexOf(this) + 1 puts the copy right after its original among the parent's
        // children.
        if (getParent() != null) getParent().insert(copy, getParent().indexOf(this) + 1);
        return copy;
    }

    /**
     * Parentless form used by createCopy; the list starts empty as in the public constructor.
     */
    private MailConversation(ObjectDomain domain) {
        super(domain);
        messages = new TypedList<ReportChannel>();
    }

    /**
     * When the source is a TagContainer, every valid address it lists is added as a member, and
     * the result says whether any was added. Any other source gives false.
     */
    private boolean isInFolder() {
        Knoten parent = getSource();
        if (parent instanceof TagContainer) return addFromSource((TagContainer) parent);
        return false;
    }

    /**
     * The precedence is the draft connection, then the primary entry of a sent lead. A null result
     * makes createAttachmentList fall back to the base list, which is the case for every unsent
     * conversation without a draft.
     */
    private ChildList createChildList() {
        if (draft != null) return new ChildList(draft);
        if (!isLeadSent()) return null;
        Connection conv = messages.get(0).getPrimaryEntry();
        if (conv == null) return null;
        return new ChildList(conv);
    }

    /**
     * Returns the first tag entry whose field has kind 7. This is the entry that setLeadEntry
     * writes and getLeadEntry reads; null entries and entries without a field are passed over.
     */
    private TagList.TagEntry findMatchingEntry() {
        for (TagList.TagEntry te : getTagList()) {
            CardField subj = te != null ? te.getTagOrNull() : null;
            if (subj != null && subj.getKind() == 7) return te;
        }
        return null;
    }

    /**
     * mergeReport compares a report's token to this key by identity (==) to tell the owner's
     * report from a member's. Without a vault it is null.
     */
    private Token getOwnerKey() {
        SyncVault vault = getVault();
        return vault == null ? null : vault.operations.getRootKey();
    }

    /**
     * The checks run in order and stop at the first true, so tryAttachOwner can re-home the thread
     * and syncGroupMembership can change the vault group only when the earlier checks were false.
     * ThreadGroup.hasActiveThread drops every entry for which this returns false, and null always
     * gives false.
     */
    public static boolean isActiveConversation(MailConversation MS) {
        if (MS == null) return false;
        if (MS.isLockedOut()) return true;
        if (MS.tryAttachOwner()) return true;
        if (MS.syncGroupMembership()) return true;
        return false;
    }

    /**
     * Attachments come from the draft or the sent lead's connection whenever createChildList finds
     * one; otherwise the node's own list is used.
     */
    @Override
    protected Knoten.AttachmentList createAttachmentList() {
        Knoten.AttachmentList al = createChildList();
        return al == null ? super.createAttachmentList() : al;
    }

    @Override
    protected TagList createHelper() {
        // The provider switches source with the send state. Before the lead is sent it serves the
        // conversation's own field list; afterwards it serves the lead body's edits and refuses
        // every token through accepts.
        return new ProviderTagList(this, new ProviderTagList.TagProvider() {
            @Override
            public boolean accepts(Token token) {
                if (MailConversation.this.isLeadSent()) return false;
                return MailConversation.this.getFieldListRef().accepts(token);
            }

            @Override
            public Token getSource() {
                if (!MailConversation.this.isLeadSent()) {
                    return MailConversation.this.getFieldListRef().getToken();
                }
                // This is null when there is neither a draft nor a primary entry on the lead.
                StringCodecs<ItemData> body = MailConversation.this.getLeadBody();
                return body == null ? null : body.getToken();
            }

            @Override
            public TypedList<FieldEdit> getTags() {
                try {
                    // The pending snapshot is checked first. Otherwise, during attachKey, the lead
                    // that was just added would make this read the new lead body instead of the
                    // fields captured before the tags were cleared.
                    TypedList<FieldEdit> edits = MailConversation.this.pending;
                    if (edits != null) return edits;
                    if (!MailConversation.this.isLeadSent()) {
                        return MailConversation.this.loadFieldList();
                    }
                    StringCodecs<ItemData> body = MailConversation.this.getLeadBody();
                    return body != null ? body.get().getEdits() : null;
                } catch (Exception e) {
                    Log.e("KnotenMail", "felder getList", e);
                    return null;
                }
            }

            @Override
            public void reset() {
                // Resetting only marks the conversation's own field list dirty, even after the
                // lead is sent.
                MailConversation.this.getFieldListRef().setDirty(true);
            }
        });
    }

    /**
     * The local list is the references list and not the pending field. Each reference target is
     * unlinked before the list is cleared, and an empty or missing list ends the call without
     * notifyChanged.
     */
    private void clearPending() {
        TypedList<References> pending = getReferences();
        if (pending == null) return;
        int size = pending.size();
        if (size < 1) return;
        for (References fe : pending) {
            Knoten.unlink(fe.target());
        }
        pending.clear();
        notifyChanged();
    }

    /**
     * Turns a thread back into a local draft. This happens only when the lead is remote-empty with
     * matching links and no other message has reports. The lead is removed and closed, and the
     * content it carried is put back as the conversation's own tags and attachments. Returns true
     * only when that happened; removeAt, removeMember, removeFromKeyList and both resolve methods
     * call it after they drop members.
     */
    private boolean commitFirst() {
        if (messages.size() < 1) return false;
        ReportChannel primary = messages.get(0);
        if (!primary.isRemoteEmpty()) return false;
        if (!primary.linksMatch()) return false;
        for (int i = 1; i < messages.size(); i++) {
            ReportChannel mi = messages.get(i);
            if (mi.hasReports()) return false;
        }
        // The helper is taken while the lead is still at index 0, so it still reads the lead body.
        // An empty list becomes null, which setTagList receives below.
        TagList al = createHelper();
        if (al.size() < 1) al = null;
        // The attachments are read before rebuildAttachments, so they still come from the lead's
        // connection.
        Knoten.AttachmentList newAttachments = getAttachments();

        // The order matters: the lead is dropped and closed first, then the caches and attachments
        // are rebuilt against a list without it, and only then is state refreshed.
        messages.remove(0);
        primary.closePrimary();
        super.invalidateCaches();
        rebuildAttachments();
        super.refreshState();

        // Putting back the captured tags and attachments lets the draft keep the content it had as
        // the lead.
        setTagList(al);
        setAttachments(newAttachments);
        // No remaining message has reports, so isLeadReady is false, and updateBinding(true) lists
        // the conversation as local under the mail root. It is also taken out of the vault's
        // thread group.
        updateBinding(true);
        setListed(false);
        notifyChanged();
        return true;
    }

    /**
     * canInsert rejects a credential that has both a shared label and a link, so such an item is
     * replaced by its linked credential before addKey.
     */
    private boolean addLinkedKey(Credential item) {
        if (item == null) return false;
        return addKey(item.hasSharedLabel() && item.hasLinked() ? item.getLinked() : item);
    }

    /**
     * Same substitution as addLinkedKey, but the flags are passed on and the new report is
     * returned, or null when it was refused.
     */
    private ReportChannel addLinkedKeyWithFlags(Credential item, int flags) {
        if (item == null) return null;
        return addKeyWithFlags(item.hasSharedLabel() && item.hasLinked() ? item.getLinked() : item, flags);
    }

    /**
     * A new random UUID comes back on every call unless index 0 has reports. For example, two
     * calls on an unsent thread give two different values, while a sent lead always gives its own
     * id.
     */
    public UUID getLeadUuid() {
        if (messages == null || messages.size() < 1) return UUID.randomUUID();
        ReportChannel rd = messages.get(0);
        if (rd.hasReports()) return rd.getOwnId();
        return UUID.randomUUID();
    }

    /**
     * Resolves the alt link of index 0 whatever its state, and is null with no messages. canInsert
     * and attachKey compare candidates to this credential by identity.
     */
    public Credential getLeadAddress() {
        if (messages == null || messages.size() < 1) return null;
        ReportChannel rd = messages.get(0);

        return ObjectDomain.resolve(rd.getAltLink());
    }

    /**
     * Beyond the base check, an own lead (see getLead) without a pending key counts as locked out.
     * In that case archiving is cleared through super.setArchived, which skips this class's
     * override and its attempt to send.
     */
    @Override
    public boolean isLockedOut() {
        if (super.isLockedOut()) return true;
        ReportChannel lm = getLead();
        if (lm == null) return false;
        if (!Timestamp.isNullOrZero(lm.getPendingKey()))
            return false;
        super.setArchived(false);
        return true;
    }

    /**
     * Archiving a thread whose own lead has no pending key first tries sendLead, and the archive
     * flag is left unchanged when that fails. Unarchiving always goes straight to the base class.
     */
    @Override
    public void setArchived(boolean archived) {
        if (archived) {
            ReportChannel lm = getLead();
            if (lm != null && Timestamp.isNullOrZero(lm.getPendingKey()) && !sendLead()) return;
        }
        super.setArchived(archived);
    }

    /**
     * Wraps the name of the kind-7 entry in an Address, or returns null when there is no such
     * entry.
     */
    public Address getLeadEntry() {
        TagList.TagEntry te = findMatchingEntry();
        if (te == null) return null;
        return new Address(te.getNameOrNull());
    }

    /**
     * Returns the remote id of index 0, or NIL when the list is null or empty.
     */
    public UUID getLeadParentId() {
        if (messages == null) return FileNames.NIL;
        if (messages.size() <= 0)
            return FileNames.NIL;
        ReportChannel rd = messages.get(0);
        return rd.getRemoteId();
    }

    /**
     * Follows findParent up the chain and returns the first conversation whose parent uuid does
     * not resolve to a conversation.
     */
    public MailConversation getRootConversation() {
        MailConversation parentKnoten = findParent();
        if (parentKnoten == null) return this;
        return parentKnoten.getRootConversation();
    }

    /**
     * Unlike getRootConversation, the climb also stops at a parent that does not list this
     * conversation as a child.
     */
    public MailConversation getTopConversation() {
        MailConversation parentKnoten = findParent();
        if (parentKnoten == null) return this;
        if (!parentKnoten.hasChild(this)) return this;
        return parentKnoten.getTopConversation();

    }

    /**
     * The top conversation's source is returned when it is a TagContainer, otherwise the top
     * conversation itself.
     */
    public Knoten getTopFolder() {
        Knoten top = getTopConversation();
        Knoten so = top.getSource();
        if (so instanceof TagContainer) return so;
        return top;
    }

    /**
     * A remote lead (linksMatch) is left out. For example, with three messages and a remote lead
     * the array holds entries 1 and 2; with a local lead it holds all three.
     */
    public ReportChannel[] getMessageArray() {
        if (messages == null || messages.size() < 1)
            return new ReportChannel[0];

        int lwo = isLeadRemote() ? 1 : 0;
        ReportChannel[] result = new ReportChannel[messages.size() - lwo];
        for (int i = lwo; i < messages.size(); i++) {
            result[i - lwo] = messages.get(i);
        }
        return result;
    }

    /**
     * A missing group is created on demand, its ref is stored, and the conversation is marked
     * changed, so the result is never null.
     */
    public ThreadGroup getThreadGroup() {
        ThreadGroup result = ObjectDomain.resolve(threadGroupRef);
        if (result != null) return result;
        result = new ThreadGroup(getDomain());
        threadGroupRef = ObjectDomain.refOf(result);
        notifyChanged();
        return result;
    }

    /**
     * Null entries are skipped; the result is true at the first entry whose isSet is true.
     */
    public boolean hasAnyMessage() {
        if (messages == null || messages.size() < 1) return false;
        for (ReportChannel report : messages) {
            if (report != null && report.isSet()) return true;
        }
        return false;
    }

    /**
     * True when any message is remote-empty. isSyncedWithList relies on this together with
     * isLeadReady.
     */
    public boolean hasActiveMessage() {
        if (messages == null) return false;
        for (ReportChannel msg : messages) {
            if (msg.isRemoteEmpty()) return true;
        }
        return false;
    }

    /**
     * messageCount replaces a null list with an empty one, so the loop below always has a list to
     * walk.
     */
    public boolean hasFlaggedMessage() {
        if (messageCount() < 1) return false;
        for (ReportChannel msg : messages) {
            if (msg.isOwnOnly()) return true;
        }
        return false;
    }

    /**
     * True as soon as one message has no reports; an empty list gives false.
     */
    public boolean hasUnsentMessage() {
        if (messageCount() < 1) return false;
        for (ReportChannel msg : messages) {
            if (!msg.hasReports()) return true;
        }
        return false;
    }

    public boolean hasMessages() {
        return messageCount() > 0;
    }

    /**
     * With no group ref the answer is false; otherwise it is true when the resolved group holds at
     * least one thread.
     */
    public boolean hasGroupThreads() {
        if (ObjectDomain.isEmptyRef(threadGroupRef)) return false;
        return !ObjectDomain.resolve(threadGroupRef).isGroupEmpty();
    }

    /**
     * An unsent conversation always counts as primary. A sent one with a NIL parent id is primary
     * unless its source is a conversation; with a parent id, it is primary only when that parent
     * is also its source.
     */
    public boolean isPrimary() {
        if (!isLeadReady()) return true;
        UUID parentId = getParentUuid();
        Knoten source = getSource();
        if (FileNames.isNil(parentId)) return !(source instanceof MailConversation);
        MailConversation parent = findParent();
        return (parent != null) && (source == parent);
    }

    /**
     * True means the thread can move to the mail root and is still unsent, in which case nothing
     * is changed. A sent thread that can move is re-homed with setCurrentRoot and gives false, as
     * does a missing vault or a root it cannot move to.
     */
    public boolean tryAttachOwner() {
        SyncVault vault = getVault();
        if (vault == null) return false;
        Knoten newOwner = vault.operations.getMailRoot();
        if (!canMoveTo(newOwner)) return false;
        if (!isLeadReady()) return true;
        setCurrentRoot(newOwner);
        return false;
    }

    public boolean hasLead() {
        return getLead() != null;
    }

    /**
     * Adds or removes this conversation in the vault's group so that membership matches
     * isSyncedWithList, and returns that state. For example, a thread in the group but no longer
     * synced is removed and false comes back.
     */
    public boolean syncGroupMembership() {
        SyncVault vault = getVault();
        if (vault == null) return false;
        MailConversation.ThreadGroup group = vault.getThreadGroup();
        boolean containsMS = group.containsThread(this);
        boolean isMS = isSyncedWithList();
        if (containsMS == isMS) return containsMS;
        if (isMS) {
            group.addThread(this);
        } else {
            group.removeThread(this);
        }
        return isMS;
    }


    /**
     * The parent uuid is looked up in the domain, and only a MailConversation counts as a parent;
     * any other object found gives null.
     */
    public MailConversation findParent() {
        UUID parentId = getParentUuid();
        if (FileNames.isNil(parentId)) return null;
        BaseStream parent = getDomain().findByUuid(parentId);
        if (!(parent instanceof MailConversation)) return null;
        return (MailConversation) parent;
    }

    /**
     * Before the lead is ready, the parent is the source when that is a conversation. After that,
     * it is the primary id owner recorded on index 0, so a sent thread keeps its parent even if it
     * is moved.
     */
    public UUID getParentUuid() {
        if (!isLeadReady()) {
            Knoten so = getSource();
            if (so instanceof MailConversation) return so.getId();
            return FileNames.NIL;
        }
        if (messages == null || messages.size() < 1) return FileNames.NIL;
        ReportChannel home = messages.get(0);
        if (home == null) return FileNames.NIL;
        return home.getPrimaryIdOwner();
    }

    /**
     * Builds a recipient list from the messages after a remote lead. Messages that are not
     * main-ready are ignored, and upgrade-ready ones add their main entry at once. The rest are
     * counted by flag 2. If any has flag 2, the only further recipient is an alt entry, added when
     * exactly one such message exists and no message without the flag. Otherwise every message
     * adds its alt entry unless it has flag 8, and its main entry unless its state code is 2.
     */
    public Credential[] collectRecipients() {
        ArrayList<Credential> recipients = new ArrayList<Credential>();
        int flaggedUnanswered = 0, redirectOk = 0;
        for (ReportChannel mRec : getMessageArray()) {
            if (!mRec.isMainReady()) continue;

            if (mRec.isUpgradeReady()) {
                addRecipient(recipients, mRec.getMainEntry());
                continue;
            }
            if (mRec.hasFlagSet(2)) {
                flaggedUnanswered++;
            } else {
                redirectOk++;
            }
        }
        // Example: one main-ready message with flag 2 and one without gives counts of 1 and 1, so
        // no alt entry is added and only upgrade-ready entries are returned.
        if (flaggedUnanswered > 0) {
            if (flaggedUnanswered == 1 && redirectOk == 0) {
                // Here every main-ready, non-upgrade message has flag 2 and there is exactly one,
                // so the first match is that flagged message.
                for (ReportChannel mRec : getMessageArray()) {
                    if (!mRec.isMainReady() || mRec.isUpgradeReady()) continue;
                    addRecipient(recipients, mRec.getAltEntry());
                    break;
                }
            }
            return recipients.toArray(new Credential[recipients.size()]);
        }
        // In this pass main-ready state is not checked again. addRecipient drops owners and
        // duplicates, so an entry met twice appears once.
        for (ReportChannel mRec : getMessageArray()) {
            if (!mRec.hasFlagSet(8))
                addRecipient(recipients, mRec.getAltEntry());
            ReportChannel.Outcome rd = mRec.getState();
            if (rd == null ||
                    rd.code != 2)
                addRecipient(recipients, mRec.getMainEntry());
        }
        return recipients.toArray(new Credential[recipients.size()]);
    }

    /**
     * Returns index 0 as it is, unlike getLead, which returns only a lead that belongs to the own
     * address.
     */
    public ReportChannel getLeadMessage() {
        if ((messages == null) || (messages.size() < 1)) return null;
        return messages.get(0);
    }


    /**
     * A conversation is not editable when it is read-only or when index 0 exists and is not
     * remote-empty. An empty message list leaves it editable.
     */
    @Override
    public boolean isEditable() {
        return !readOnly && !leadNotReady();
    }

    /**
     * The draft wins over the lead. The lead's primary entry is used whether or not it has
     * reports, and the result is null when neither gives a connection.
     */
    public StringCodecs<ItemData> getLeadBody() {
        Connection conv = draft;
        if (conv != null) return conv.getEntries();
        if (!hasMessages()) return null;

        Connection body = messages.get(0).getPrimaryEntry();
        if (body == null) return null;
        return body.getEntries();
    }

    /**
     * The field itself is returned, so any change a caller makes alters this conversation's
     * messages.
     */
    TypedList<ReportChannel> getMessageList() {
        return messages;
    }

    /**
     * The vault's own credential; getLead compares the lead's links to it.
     */
    public Credential getOwnAddress() {
        SyncVault vault = getVault();
        return vault == null ? null : vault.operations.getCredential();
    }

    /**
     * Each report's resolveLinks runs first, and any that reports a change marks the conversation
     * changed before the base validation runs.
     */
    @Override
    public void validate() {
        if (messages != null) {
            for (ReportChannel report : messages) {
                if (report.resolveLinks()) notifyChanged();
            }
        }
        super.validate();
    }

    /**
     * The group id of the own lead's best data is returned only while the lead has no alt entry.
     * resolveLinks runs between the two checks because resolving can fill in the alt entry, which
     * turns the result back to NIL.
     */
    public UUID getPendingThreadId() {
        if (!hasLead()) return FileNames.NIL;
        ReportChannel rm = getLead();
        if (rm == null) return FileNames.NIL;
        if (rm.getAltEntry() != null) return FileNames.NIL;
        rm.resolveLinks();
        if (rm.getAltEntry() != null) return FileNames.NIL;
        ReportChannel.Report report = rm.getBestData();
        if (report == null) return FileNames.NIL;
        return report.groupId;
    }

    /**
     * Returns the first message with flag 1; getCustomTimestamp takes its remote key when the
     * lead's links differ.
     */
    public ReportChannel findFlagged() {
        if ((messages == null) || (messages.size() < 1)) return null;
        for (ReportChannel msg : messages) {
            if (msg.hasFlagSet(1)) return msg;
        }
        return null;
    }

    /**
     * Decides whether the thread was started from the own address. Index 0 is returned when its
     * main link is the own credential and its alt link is not. Otherwise, when index 0 has flag
     * 16, index 1 is returned if its main link is own and it has flag 32. Every other case,
     * including a missing vault, gives null.
     */
    public ReportChannel getLead() {
        SyncVault vault = getVault();
        if (vault == null) return null;
        if ((messages == null) || (messages.size() < 1)) return null;
        ReportChannel result = messages.get(0);
        if (result == null) return null;
        Credential lm = getOwnAddress();
        if (ObjectDomain.refersTo(lm, result.getAltLink())) return null;
        if (ObjectDomain.refersTo(lm, result.getMainLink())) return result;

        if (!result.hasFlagSet(16)) return null;
        if (messages.size() < 2) return null;
        result = messages.get(1);
        if (!ObjectDomain.refersTo(lm, result.getMainLink())) return null;
        if (!result.hasFlagSet(32)) return null;
        return result;
    }

    /**
     * Collects the main-link credentials, leaving out index 0 when it resolves to an owner. For
     * example, three messages with an owner lead give two entries. messageCount runs first, so
     * messages is not null when its size is read.
     */
    public Credential[] getLeadAddresses() {
        int ol = messageCount();
        if (messages.size() < 1) return (new Credential[0]);
        Credential lmr = ObjectDomain.resolve(messages.get(0).getMainLink());
        int off = (lmr == null || !lmr.isOwner()) ? 0 : 1;
        Credential[] result = new Credential[ol - off];
        for (int i = off, j = 0; i < ol; i++, j++) {
            result[j] = ObjectDomain.resolve(messages.get(i).getMainLink());
        }
        return result;
    }

    public boolean addKey(Credential other) {
        return addKeyWithFlags(other, 0) != null;
    }

    /**
     * Flag 22 marks locked-out threads and flag 21 unsent ones; applyFlagsFrom clears both again.
     */
    @Override
    protected void refreshDerivedFlags() {
        super.refreshDerivedFlags();
        if (isLockedOut()) setFlag(22);
        if (!isLeadReady()) setFlag(21);
    }

    /**
     * Only marks the conversation changed; no field is touched.
     */
    public void touchNow() {
        notifyChanged();
    }

    /**
     * Only a remote-empty report already in this list is updated. The mask 0xe keeps the bits with
     * values 2, 4 and 8 and drops bit 0, so 0xF becomes 0xE. The change is recorded in the vault
     * only after updateFlags reports success.
     */
    public boolean updateMessageFlags(ReportChannel report,
                                      int confirmationFlags, boolean archived) {
        if (report == null || !report.isRemoteEmpty() || messages == null || !messages.contains(report))
            return false;
        SyncVault vault = getVault();
        if (vault == null) return false;
        if (!report.updateFlags(confirmationFlags & 0xe, archived)) return false;
        notifyChanged();
        vault.changes.recordReportFlags(this, report);
        return true;
    }

    /**
     * The first remote-empty report whose main link is the item is handed to removeAt, which can
     * still refuse it.
     */
    public boolean removeByKey(Credential item) {
        if (item == null) return false;
        int i = -1;
        for (ReportChannel report : messages) {
            i++;
            if (report.isRemoteEmpty() && ObjectDomain.refersTo(item, report.getMainLink())) {
                return removeAt(i);
            }
        }
        return false;
    }

    /**
     * With preferReceived set, an item whose report already has reports gets a new report flagged
     * 64 instead of being refused.
     */
    public boolean tryInsert(Credential item) {
        return attachKey(item, true) != null;
    }

    /**
     * prepareSend runs first, but its result is not checked. The send fails without an own lead or
     * when commitPending fails, and otherwise the alternate check is dispatched with the pending
     * report.
     */
    boolean sendLead() {
        ReportChannel rm = getLead();
        if (rm == null) return false;
        prepareSend();
        if (!rm.commitPending()) return false;
        new checkAlternate.Dispatch(this, rm, rm.getPendingReport()).run();
        notifyChanged();
        return true;
    }

    /**
     * Refuses an item that already has a report with reports, and reuses a report that has none.
     */
    public boolean insertKey(Credential item) {
        return attachKey(item, false) != null;
    }

    /**
     * Members come from the parent conversation when there is one; otherwise from the source
     * folder's addresses.
     */
    public boolean attachToParent() {
        MailConversation parent = findParent();
        if (parent != null) return copyMembersFrom(parent);

        return isInFolder();
    }


    /**
     * The owner credential is never removed. The first remote-empty report for the item has its
     * primary closed but stays in the list, unlike removeAt, and commitFirst may then turn the
     * thread back into a draft.
     */
    public boolean removeFromKeyList(Credential owner) {
        if (owner == null) return false;
        if (owner.isOwner()) return false;
        for (ReportChannel report : messages) {
            if (!report.isRemoteEmpty()) continue;
            if (ObjectDomain.refersTo(owner, report.getMainLink())) {
                if (!report.closePrimary()) return false;
                commitFirst();
                notifyChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * An index past the end, or index 0 of a sent thread, is refused, as is any report that is not
     * remote-empty. The removal is recorded as a member change before commitFirst checks whether
     * only an unsent lead is left.
     */
    private boolean removeAt(int which) {
        if (which >= messages.size()) return false;
        if ((which < 1) && isLeadSent()) return false;
        ReportChannel report = messages.get(which);
        if (!report.isRemoteEmpty()) return false;
        messages.remove(which);
        notifyChanged();
        SyncVault vault = getVault();
        if (vault != null) {
            vault.changes.recordMemberRef(this,
                    report.getMainLink(), false);
        }
        commitFirst();
        return true;
    }

    /**
     * An empty or null list gives false, so true means at least one message and every message
     * remote-empty.
     */
    public boolean allSelected() {
        if (messages == null) return false;
        if (messages.size() < 1) return false;
        for (ReportChannel report : messages) {
            if (!report.isRemoteEmpty()) return false;
        }
        return true;
    }

    /**
     * True without an own lead. canInsert refuses new members while the own lead carries flag 4.
     */
    public boolean leadNotFlagged() {
        ReportChannel rm = getLead();
        if (rm == null) return true;
        return !rm.hasFlagSet(4);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * An unsent thread is listed as local under the mail root and true is returned; a sent one is
     * taken off that list and false is returned. A missing vault gives false and changes nothing.
     */
    public boolean toggleBinding() {
        SyncVault vault = getVault();
        if (vault == null) return false;
        Knoten newOwner = vault.operations.getMailRoot();
        boolean makeLocal = !isLeadReady();
        if (makeLocal) {
            setPlacementLocal(newOwner);
        } else {
            setCurrentRoot(newOwner);

        }
        return makeLocal;
    }

    /**
     * Adds to or removes from the vault's thread group without checking isSyncedWithList;
     * attachKey lists and commitFirst unlists.
     */
    private void setListed(boolean state) {
        SyncVault vault = getVault();
        if (vault == null) return;
        MailConversation.ThreadGroup group = vault.getThreadGroup();
        if (state) {
            group.addThread(this);
        } else {
            group.removeThread(this);
        }
    }

    /**
     * Outstanding reports of every message are cancelled before the base state is cleared.
     */
    @Override
    public void clearState() {
        if (messages != null) {
            for (ReportChannel report : messages) {
                report.cancelReports();
            }
        }
        super.clearState();
    }

    /**
     * The buffer is always 61 bytes, and any bytes not written stay zero. A sent thread takes the
     * lead connection's header; an unsent one writes its own ids, tags and attachments through
     * encodeInto.
     */
    public byte[] serializeHeader() {
        byte[] result = new byte[61];
        if (isLeadSent()) {
            messages.get(0).getPrimaryEntry().writeHeader(result, 0);
        } else {
            encodeInto(result, 0);
        }
        return result;
    }

    /**
     * A thread belongs in the vault's group when its lead is ready and at least one message is
     * remote-empty.
     */
    boolean isSyncedWithList() {
        return isLeadReady() &&
                hasActiveMessage();
    }

    /**
     * Returns true at once when the own lead already has a pending report, so a repeated call does
     * no work. Otherwise, inside an update bracket, it requires the lead to be linked to the own
     * address, dispatches the alternate check, and moves the thread under its parent conversation
     * or the vault's incoming node. endUpdate sits in finally so the bracket also closes on the
     * early false.
     */
    boolean prepareSend() {
        ReportChannel rm = getLead();
        if (rm == null) return false;
        StringCodecs<ReportChannel.Report> pendingRef = rm.getPendingReport();
        if (pendingRef != null && !pendingRef.isEmpty()) return true;
        try {
            beginUpdate();
            if (!rm.isLinkedEntry(getOwnAddress())) return false;

            new checkAlternate.Dispatch(this, rm, rm.getPendingReport()).run();
            Knoten leadOwner = findParent();
            if (leadOwner == null) leadOwner = getVault().operations.getIncomingNode();

            // The move happens only when the target differs from the current source. The top
            // folder then detaches its owner, and a conversation found at the top adds this thread
            // to its group.
            if (leadOwner != null && leadOwner != getSource()) {
                placeUnder(leadOwner, leadOwner.withPlacement(Placement.Auto));
                setDirty(false);
                Knoten topNode = getTopFolder();
                if (topNode != null && topNode != this) {
                    topNode.detachOwner();
                    if (topNode instanceof MailConversation) {
                        ((MailConversation) topNode).mergeFrom(this, true);
                    }
                }
            }
            notifyChanged();
        } finally {
            endUpdate();
        }
        return true;
    }

    /**
     * Uses last-modified when there is no lead or the lead is remote-empty. When the lead's links
     * differ, a flag-1 message's remote key wins, then the lead's remote key; a null key falls
     * back to last-modified.
     */
    public Timestamp getCustomTimestamp() {
        ReportChannel home = getLeadMessage();
        if (home == null) return getLastModified();
        if (home.isRemoteEmpty()) return getLastModified();
        if (!home.linksMatch()) {
            ReportChannel msEx = findFlagged();
            if (msEx != null) {
                Timestamp res = msEx.getRemoteKey();
                if (res != null) return res;
            }
        }
        Timestamp res = home.getRemoteKey();
        if (res == null) res = getLastModified();
        return res;
    }

    /**
     * There are four cases. If inner's ref resolves to a conversation, the result is
     * inner.createCopy(). If slot 23 of the vault holds one and clone is set, inner is linked to
     * it and copied the same way. Without clone, that slot's conversation is placed under inner.
     * With no conversation at all, a new one is made under inner.
     */
    public static MailConversation forKnoten(final Knoten inner, boolean clone) {
        Knoten result = ObjectDomain.resolve(inner.<Knoten>ref());
        boolean merge = true;
        if (!(result instanceof MailConversation)) {
            result = inner.getVault().getSlot(23);
            if (!(result instanceof MailConversation)) {
                result = null;
                merge = false;
            } else {
                if (clone) {
                    inner.linkTo(result);
                } else {
                    merge = false;
                }
            }
        }

        if (merge) {
            result = inner.createCopy();
        } else if (result != null) {
            result = result.placeUnder(inner, Placement.Auto);
        } else {
            result = new MailConversation(inner);
            // The node it is made under is its source (getSource: the mail it answers, getTopFolder).
            result.sourceRef = ObjectDomain.refOf(inner);
        }
        // Every conversation handed back starts clean, and pulls in the members of its parent or
        // folder unless inner itself is a TagContainer.
        if (result instanceof MailConversation) {
            MailConversation mMS = (MailConversation) result;
            result.setDirty(false);
            if (!(inner instanceof TagContainer)) mMS.attachToParent();
            return mMS;
        } else {
            return null;
        }
    }

    /**
     * Clears the two flags that refreshDerivedFlags sets, so they are recomputed rather than
     * copied from the hint.
     */
    @Override
    void applyFlagsFrom(FlagHint flags) {
        super.applyFlagsFrom(flags);
        clearFlag(22);
        clearFlag(21);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * True only when index 0 exists and is not remote-empty; an empty list gives false.
     */
    public boolean leadNotReady() {
        if (messages.size() < 1) return false;
        ReportChannel rm = messages.get(0);
        return !rm.isRemoteEmpty();
    }

    /**
     * With linkToSync set, an unsent thread is listed as local. In every other case, including
     * attachKey's call with false, it is homed at the mail root and unlisted. Both operands of &
     * are evaluated.
     */
    void updateBinding(boolean linkToSync) {
        SyncVault vault = getVault();
        if (vault == null) return;
        Knoten newOwner = vault.operations.getMailRoot();
        if (linkToSync & !isLeadReady()) {
            setPlacementLocal(newOwner);
        } else {
            setCurrentRoot(newOwner);
        }
    }

    /** An unsent thread: at home in the mail root, and listed there as local (the Local list). */
    private void setPlacementLocal(Knoten home) {
        setHomeRef(ObjectDomain.refOf(home));
        home.linkChild(this);
    }

    /** A sent thread: at home in the mail root, no longer listed there as local. */
    private void setCurrentRoot(Knoten home) {
        setHomeRef(ObjectDomain.refOf(home));
        home.unlinkChild(this);
    }

    /**
     * Refuses null, owners, any change while the own lead has flag 4, items that already have a
     * report (removeEntry), the lead address, and credentials with both a shared label and a link.
     * The last case is why addLinkedKey passes the linked credential instead.
     */
    public boolean canInsert(Credential item) {
        if (item == null) return false;
        if (item.isOwner()) return false;
        if (!leadNotFlagged()) return false;
        if (removeEntry(item)) return false;
        if (item == getLeadAddress()) return false;
        return !item.hasSharedLabel() || !item.hasLinked();
    }

    public ReportChannel addKeyWithFlags(Credential item, int flags) {
        if (!canInsert(item)) return null;
        // Bit 0 is overwritten: 1 when there is no own lead, 0 otherwise. For example, flags 0x5
        // become 0x4 on an own thread and stay 0x5 on a received one.
        flags = (flags & ~1) | (hasLead() ? 0 : 1);
        ReportChannel report = new ReportChannel(item, flags);
        messages.add(report);
        SyncVault vault = getVault();
        if (vault != null) {
            vault.changes.recordMember(this, item, true);
        }
        notifyChanged();
        return report;
    }

    /**
     * The search runs from the end, so the latest report whose main link is oldLead and alt link
     * is newLead wins. An empty ref on either side gives null.
     */
    ReportChannel findReportByLinks(ObjectDomain.Ref<Credential> newLead, ObjectDomain.Ref<Credential> oldLead) {
        if ((messages == null) || ObjectDomain.isEmptyRef(oldLead) || ObjectDomain.isEmptyRef(newLead))
            return null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ReportChannel mi = messages.get(i);
            if (ObjectDomain.sameRef(oldLead, mi.getMainLink()) &&
                    ObjectDomain.sameRef(newLead, mi.getAltLink())) {
                return mi;
            }
        }
        return null;
    }

    /**
     * All earlier messages are discarded and the given report becomes the only one, the lead. It
     * is recorded and broadcast with flag 22, and prepareSend then moves the thread as for a send.
     */
    void replaceWithLead(ReportChannel leadRd) {
        if (leadRd == null) return;
        messages = new TypedList<ReportChannel>();
        messages.add(leadRd);
        SyncVault vault = getVault();
        vault.changes.recordReport(this, leadRd, false);

        new Broadcast(vault).withFlag(22).send(this);
        invalidateCaches();
        notifyChanged();

        prepareSend();
    }

    /**
     * The address is resolved through the vault's profile into a credential, which is then added
     * like any key; an invalid address or a missing vault gives false.
     */
    public boolean addText(Address addr) {
        if ((addr == null) || !addr.isValid()) return false;
        SyncVault vault = getVault();
        if (vault == null) return false;
        Profile profile = vault.getProfile();
        return addKey(profile.resolve(addr, false, true));
    }

    /**
     * A null entry clears the name of an existing kind-7 entry, and when there is no such entry it
     * changes nothing but still returns true. A new entry is created with field kind 7 so that
     * findMatchingEntry finds it later.
     */
    public boolean setLeadEntry(Address entry) {
        if (!isEditable()) return false;

        if ((entry != null) && !entry.isValid()) return false;
        TagList.TagEntry te = findMatchingEntry();
        if (te != null) {
            te.setName(entry == null ? null : entry.toString());
        } else if (entry != null) {
            CardField subj = new CardField("", "", (short) 0, (byte) 7);
            TagList entries = getTagList();
            entries.addEntry(subj, entry.toString());
        }
        return true;
    }

    /**
     * Uses the same selection as collectRecipients on the other conversation, but adds each
     * credential as a member of this one. Upgrade-ready entries keep their flags, and the others
     * go through addLinkedKey. Returns whether anything was added.
     */
    public boolean copyMembersFrom(MailConversation other) {
        boolean result = false;
        int flaggedUnanswered = 0, redirectOk = 0;
        for (ReportChannel mRec : other.getMessageArray()) {
            if (!mRec.isMainReady()) continue;

            if (mRec.isUpgradeReady()) {
                if (addLinkedKeyWithFlags(mRec.getMainEntry(), mRec.getFlags()) != null) result = true;
                continue;
            }
            if (mRec.hasFlagSet(2)) {
                flaggedUnanswered++;
            } else {
                redirectOk++;
            }
        }
        if (flaggedUnanswered > 0) {
            if (flaggedUnanswered <= 1 && redirectOk <= 0) {
                // After the first eligible message the method returns, whether or not its alt
                // entry was added.
                for (ReportChannel mRec : other.getMessageArray()) {
                    if (!mRec.isMainReady() || mRec.isUpgradeReady()) continue;
                    if (addLinkedKey(mRec.getAltEntry())) result = true;
                    return result;
                }
            }
            return result;
        }
        for (ReportChannel mRec : other.getMessageArray()) {
            if (!mRec.hasFlagSet(8) && addLinkedKey(mRec.getAltEntry())) result = true;
            ReportChannel.Outcome rd = mRec.getState();
            if ((rd == null || rd.code != 2) && addLinkedKey(mRec.getMainEntry())) result = true;
        }
        return result;
    }

    /**
     * Only a report found by ref that is remote-empty is changed, and the same 0xe mask as in
     * updateMessageFlags drops bit 0 before the flags are cleared.
     */
    public boolean clearFlagsFor(ObjectDomain.Ref<Credential> ref,
                                 int confirmationFlags) {
        if (!ObjectDomain.isEmptyRef(ref)) {
            ReportChannel report = findByKey(ref);
            if (report != null) {
                if (!report.isRemoteEmpty()) return false;
                SyncVault vault = getVault();
                if (vault == null) return false;
                if (!report.clearFlags(confirmationFlags & 0xe)) return false;
                notifyChanged();
                vault.changes.recordReportFlags(this, report);
                return true;
            }
        }
        return false;
    }

    /**
     * Owners and credentials already in the list (by contains) are skipped, so callers can add
     * without checking first.
     */
    private boolean addRecipient(ArrayList<Credential> recipients, Credential other) {
        if ((other == null) || (recipients == null)) return false;
        if (other.isOwner()) return false;
        if (recipients.contains(other)) return false;
        recipients.add(other);
        return true;
    }

    /**
     * Only messages that are not remote-empty are checked against the credential.
     */
    public boolean containsRecipient(Credential other) {
        if (messages == null || other == null) return false;
        for (ReportChannel report : messages) {
            if (report.isRemoteEmpty()) continue;
            if (report.isLinkedEntry(other)) return true;
        }
        return false;
    }

    /**
     * Among reports whose main link matches, a remote-empty one always takes over, so the last
     * remote-empty match wins; without one, the first match stays. For example, matches at 1 (not
     * empty) and 3 (empty) give 3, while matches at 1 and 2, neither empty, give 1.
     */
    public ReportChannel findByKey(ObjectDomain.Ref<Credential> ref) {
        ReportChannel result = null;
        if (messages != null && !ObjectDomain.isEmptyRef(ref)) {
            for (ReportChannel report : messages) {
                if (ObjectDomain.sameRef(ref, report.getMainLink()) && (report.isRemoteEmpty() || result == null)) {
                    result = report;
                }
            }
        }
        return result;
    }

    /**
     * Guarantees a non-null list once hydration is done.
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();
        if (messages == null) messages = new TypedList<ReportChannel>();
    }

    /**
     * The source is cast to MailConversation, so any other kind throws ClassCastException. Content
     * is copied only from a source whose lead is sent, and because messages was just emptied,
     * updateBinding(true) always lists the copy as local.
     */
    @Override
    protected void initFrom(Knoten source) {
        messages = new TypedList<ReportChannel>();
        if (((MailConversation) source).isLeadSent()) {
            rebuildAttachments();
            copyFrom(source);
        }
        updateBinding(true);
    }

    /**
     * Adds a member as a receiver of the thread's content. An existing report without reports is
     * reused. One with reports is refused unless preferReceived is set, in which case a new report
     * is made. A new member must pass canInsert. The header, lead uuid and parent uuid are read
     * before any lead is built, so every report made here carries the ids from before the send.
     */
    private Connection attachKey(Credential other, boolean preferReceived) {
        Credential owner = Credential.findOwner(getDomain());
        if ((other == null) || (other == owner) || (owner == null)) return null;
        if (other == getLeadAddress()) return null;
        ReportChannel report = reportFor(other);
        if (report != null) {
            if (!report.hasReports()) {
                preferReceived = false;
            } else if (!preferReceived) {
                return null;
            } else {
                report = null;
            }
        } else {
            if (!canInsert(other)) return null;
            preferReceived = false;
        }

        SyncVault vault = getVault();
        if (vault == null) return null;

        boolean moveCopy = false;
        byte[] refData = serializeHeader();
        UUID leadUuid = getLeadUuid();
        UUID parentId = getParentUuid();

        // On first use the conversation's own content becomes the lead. Its fields are saved in
        // pending, a Connection for the owner is attached, the tag list and references are
        // cleared, and a lead report is put at index 0. moveCopy is then true; on a sent thread it
        // is true only when the lead is not own.
        if (!isLeadSent()) {
            // the conversation's own content becomes the lead report
            prepare();
            pending = loadFieldList();
            Connection leadOther = new Connection(owner);
            leadOther.attachTo(this);
            leadOther.setRef(ObjectDomain.refOf(owner.getOwner()));
            getTagList().clearAll();
            clearPending();
            ReportChannel leadReportChannel = new ReportChannel(leadOther);
            leadReportChannel.createReport(refData, leadUuid, parentId, true);
            messages.add(0, leadReportChannel);
            rebuildAttachments();
            super.invalidateCaches();
            super.refreshState();
            vault.changes.recordReport(this, leadReportChannel, false);
            updateBinding(false);

            moveCopy = true;
        } else {
            moveCopy = !hasLead();
        }

        Connection conv = new Connection(other);
        int tagsStored = conv.attachTo(this);
        // An attach result of 65536 ends the call with null after dropping the pending snapshot; a
        // lead built above stays in place. Any other result is added to the report's flags.
        if (tagsStored == 65536) {
            if (pending != null) {
                pending = null;
                invalidateCaches();
            }
            return null;
        }
        // A new report gets flag 64 when preferReceived survived the checks above; a reused one
        // takes the new connection as its primary.
        if (report == null) {
            report = new ReportChannel(conv);
            if (preferReceived) report.addFlags(64);
            messages.add(report);
        } else {
            report.setPrimary(conv);
        }
        report.addFlags(tagsStored);

        report.createReport(refData, leadUuid, parentId, moveCopy);
        vault.changes.recordReport(this, report, false);

        setListed(true);
        notifyChanged();
        // The connection goes to the vault's operation queue only when it holds tags.
        if (conv.hasTags()) {
            vault.opQueue.accept(conv);
        }

        // The snapshot is dropped and the caches invalidated, so the tag provider reads the lead
        // body from here on.
        if (pending != null) {
            pending = null;
            invalidateCaches();
        }
        return conv;
    }

    /**
     * Goes through the owner step and the send path below; addMember without flags skips both.
     */
    public boolean addMember(Credential item, int flags) {
        return addMemberRecursive(item, flags, false);
    }

    /**
     * A member that a peer added (ActionHandlers.ConversationMember), added here as a receiver:
     * without the owner step and without a send, which the peer made itself (a draft stays one),
     * and not recorded again, as a change recorded amid the peer's session ends a later sync.
     */
    public boolean addMember(Credential item) {
        if (!canInsert(item)) return false;
        // Bit 0 follows the same rule as in addKeyWithFlags.
        messages.add(new ReportChannel(item, hasLead() ? 0 : 1));
        notifyChanged();
        return true;
    }

    /** A member that a peer removed (ActionHandlers.ConversationMember), removed here without recording it again. */
    public boolean removeMember(Credential item) {
        // Only a remote-empty report that is really removed counts; commitFirst may then turn the
        // thread back into a draft.
        ReportChannel report = reportFor(item);
        if (report == null || !report.isRemoteEmpty() || !messages.remove(report)) return false;
        notifyChanged();
        commitFirst();
        return true;
    }

    /**
     * On the first call, an unsent thread that can move to the mail root (tryAttachOwner) just
     * gains the member, or the flags on its remote-empty report. Otherwise the member is first
     * added to the parent chain with remoteOnly set, which skips the owner step and the flag merge
     * there. It then gets a report here if needed, and insertKey attaches a connection. Returns
     * false only for a refused new key or a report that is not remote-empty.
     */
    private boolean addMemberRecursive(Credential current, int flags, boolean remoteOnly) {
        if (current == null) return false;
        ReportChannel report = reportFor(current);
        if (!remoteOnly && tryAttachOwner()) {
            if (report == null) {
                return addKeyWithFlags(current, flags) != null;
            } else {
                if (!report.isRemoteEmpty()) return false;
                if (report.addFlags(flags)) notifyChanged();
            }
            return true;
        }

        MailConversation parent = findParent();
        if (parent != null) {
            parent.addMemberRecursive(current, flags, true);
        }

        if (report == null) {
            if (addKeyWithFlags(current, flags) == null) return false;
        } else if (report.isRemoteEmpty()) {
            if (!remoteOnly && report.addFlags(flags)) notifyChanged();
        }
        insertKey(current);
        return true;
    }

    /**
     * Lookup by the item's ref through findByKey, with the same choice among duplicates.
     */
    public ReportChannel reportFor(Credential item) {
        if ((messages == null) || (item == null)) {
            return null;
        }
        return findByKey(ObjectDomain.refOf(item));
    }

    /** Takes a peer's reports for the member whose own report carries the same ids. */
    void updateReports(StringCodecs<ReportChannel.Report> remote, StringCodecs<ReportChannel.Report> own,
            StringCodecs<ReportChannel.Report> pending) {
        // The peer's own report gives the sender and recipient ids, and the member found by them
        // takes all three values; without an own report or a match nothing changes.
        ReportChannel.Report d = StringCodecs.valueOf(own);
        ReportChannel rm = d == null ? null : findReportByIds(d.senderId, d.recipientId);
        if (rm == null) return;
        rm.setOwnReport(own);
        rm.setRemoteReport(remote);
        if (pending != null) rm.setPending(pending);
        notifyChanged();
    }

    /**
     * Searches from the end so the latest matching report wins; a NIL id on either side gives
     * null.
     */
    ReportChannel findReportByIds(UUID senderId, UUID receiverId) {
        if (FileNames.isNil(senderId) || FileNames.isNil(receiverId)) return null;
        if (messages == null || messages.size() < 1) return null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            ReportChannel rd = messages.get(i);
            if (rd.matchesIds(senderId, receiverId))
                return rd;
        }
        return null;
    }

    /**
     * A report whose token is the owner root key (by identity) becomes the remote report of index
     * 0, and only once the lead is ready. Any other report must belong to a known member and is
     * accepted only when setPending agrees. Either way the alternate check is then dispatched.
     */
    void mergeReport(Credential item, StringCodecs<ReportChannel.Report> reportRef) {
        if (reportRef == null || reportRef.isEmpty()) return;
        ReportChannel rm;
        if (reportRef.getToken() == getOwnerKey()) {
            if (!isLeadReady()) return;
            rm = messages.get(0);
            rm.setRemoteReport(reportRef);
        } else {
            rm = reportFor(item);
            if (rm == null) return;
            if (!rm.setPending(reportRef)) return;
        }
        notifyChanged();
        new checkAlternate.Dispatch(this, rm, reportRef).run();
    }

    /**
     * Writes the own id, then the parent id (NIL unless the source is a conversation), each tag
     * entry, every attachment's account, and after those every attachment's body. It returns the
     * offset after the last byte written.
     */
    private int encodeInto(byte[] result, int off) {
        Knoten parentKnoten = getSource();
        UUID parentId = parentKnoten instanceof MailConversation ? parentKnoten.getId() : FileNames.NIL;
        off = ArrayUtil.write(Primitives.toBytes(getId()), result, off);
        off = ArrayUtil.write(Primitives.toBytes(parentId), result, off);
        for (TagList.TagEntry te : getTagList()) {
            off = te.encode(result, off);
        }
        for (Knoten.Attachment ali : getAttachments()) {
            off = ali.getAccount().encode(result, off);
        }

        for (Knoten.Attachment ali : getAttachments()) {
            off = ali.getBody().encode(result, off);
        }
        return off;
    }

    /**
     * The report is recorded before it is added to the list, and a null list is replaced first.
     */
    ReportChannel createReportFor(Connection other) {
        SyncVault vault = getVault();
        ReportChannel rm = new ReportChannel(ObjectDomain.refOf(other));
        vault.changes.recordReport(this, rm, true);
        if (messages == null) {
            messages = new TypedList<ReportChannel>();
        }
        messages.add(rm);
        notifyChanged();
        return rm;
    }

    /**
     * With toStore false, what gets recorded is the result of copyOf with its primary set to null,
     * not rd itself.
     */
    private void storeReport(ReportChannel rd, boolean toStore) {
        if (rd == null) return;
        SyncVault vault = getVault();
        if (vault == null) return;
        if (!toStore) {
            rd = getDomain().copyOf(rd, (byte) 0);
            rd.setPrimary((Connection) null);
        }
        vault.changes.recordReport(this, rd, true);
        notifyChanged();
    }

    /**
     * The new lead must have a primary link. An existing lead with a remote id blocks it. An old
     * lead with matching links is closed and removed, and every remaining message has its reports
     * cleared before the new lead is put at index 0 and recorded.
     */
    boolean prependMessage(ReportChannel rd) {
        if (rd == null) return false;
        if (ObjectDomain.isEmptyRef(rd.getPrimaryLink())) {
            Log.w("KnotenMail", "kein Mail in Versand 0");
            return false;
        }
        if (hasMessages()) {
            ReportChannel oldLead = messages.get(0);
            if (!FileNames.isNil(oldLead.getRemoteId())) return false;

            if (oldLead.linksMatch()) {
                oldLead.closePrimary();
                messages.remove(0);
            }

            for (ReportChannel mi : messages) {
                mi.clearReports();
            }
            super.invalidateCaches();
            super.refreshState();
        }
        messages.add(0, rd);
        notifyChanged();
        storeReport(rd, true);
        return true;
    }

    /**
     * Only adds or removes other in this conversation's thread group. A group is created when
     * adding and none exists, while removing from a missing group does nothing.
     */
    public void mergeFrom(MailConversation other, boolean add) {
        if (other == null) return;

        ThreadGroup group = ObjectDomain.resolve(threadGroupRef);
        if (group == null) {
            if (!add) return;
            group = new ThreadGroup(getDomain());
            threadGroupRef = ObjectDomain.refOf(group);
            notifyChanged();
        }
        if (add) {
            group.addThread(other);
        } else {
            group.removeThread(other);
        }
    }

    /**
     * The report must name this conversation as owner and carry non-NIL sender and peer ids. A
     * report matched by those ids is updated (a refusal gives null); otherwise a new one is
     * appended. Flag 32 also links sender and peer in the alias book before the notification runs.
     */
    ReportChannel mergeFromReport(StringCodecs<ReportChannel.Report> orig,
                                  StringCodecs<ReportChannel.Report> reportRef, StringCodecs<ReportChannel.Report> dupRef) {
        SyncVault vault = getVault();
        if (vault == null) return null;
        ReportChannel.Report rd = (reportRef == null) ? null : reportRef.get();
        if (rd == null) return null;
        if (!FileNames.sameUuid(rd.ownerId, getId())) return null;
        if (FileNames.isNil(rd.senderId) || FileNames.isNil(rd.peerId)) return null;

        ReportChannel rep = findReportByIds(rd.senderId, rd.peerId);
        if (rep != null) {
            if (!rep.updateReports(orig, reportRef, dupRef)) return null;
        } else {
            rep = new ReportChannel(orig, reportRef, dupRef);
            messages.add(rep);
        }

        if (rd.hasFlag(32)) {
            vault.getAliasBook().link(rd.senderId, rd.peerId);
        }

        new checkAlternate.Notify(getDomain(), rep).run();

        notifyChanged();
        return rep;
    }

    /**
     * True when the item already has a report and is not an owner; canInsert uses this as its
     * membership test.
     */
    public boolean removeEntry(Credential item) {
        return reportFor(item) != null && !item.isOwner();
    }

    /**
     * Always true: every conversation counts as a container.
     */
    @Override
    public boolean isContainer() {
        return true;
    }

    /**
     * A report with matching links is ignored. A report whose main link matches an existing one
     * replaces it after the old primary is closed, and any other is appended; both are recorded
     * with their primary cleared.
     */
    void putMessage(ReportChannel report) {
        if (report == null) return;
        if (report.linksMatch()) return;
        if (messages == null) messages = new TypedList<ReportChannel>();
        ObjectDomain.Ref<Credential> msgKey = report.getMainLink();
        for (int i = 0; i < messages.size(); i++) {
            if (ObjectDomain.sameRef(msgKey, messages.get(i).getMainLink())) {
                messages.get(i).closePrimary();
                messages.set(i, report);
                storeReport(report, false);
                return;
            }
        }
        messages.add(report);
        storeReport(report, false);
    }

    /**
     * Every valid address the group lists is resolved through the profile and added; true means at
     * least one was added. A null address collection or a missing vault gives false.
     */
    public boolean addFromSource(TagContainer group) {
        if (group == null) return false;

        Collection<Address> groups = group.listTags();
        if (groups != null) {
            SyncVault vault = getVault();
            if (vault == null) return false;
            Profile profile = vault.getProfile();
            boolean result = false;
            for (Address addr : groups) {
                if (addr == null || !addr.isValid()) continue;
                if (addKey(profile.resolve(addr, false, true)))
                    result = true;
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Also replaces a null list with an empty one, so later code can read messages directly.
     */
    public int messageCount() {
        if (messages == null) messages = new TypedList<ReportChannel>();
        return messages.size();
    }

    /**
     * Attaches the streams of the attachments of list, from index skip on (a forward leaves out
     * the body that was read from the first one); returns how many were added.
     */
    public int addAttachments(Knoten.AttachmentList list, int skip) {
        if (list == null) return 0;
        int added = 0;
        // A negative skip is treated as 0. Entries that are null, whose stream does not resolve,
        // or whose stream is already attached are skipped and not counted.
        for (int i = Math.max(0, skip); i < list.size(); i++) {
            Knoten.Attachment attachment = list.get(i);
            ObjectDomain.Ref<LazyStream> keys = attachment == null ? null : attachment.getKeys();
            LazyStream stream = ObjectDomain.resolve(keys);
            if (stream == null || containsStream(keys)) continue;
            addAttachment(attachment.getInfo(), stream);
            added++;
        }
        if (added > 0) notifyChanged();
        return added;
    }

    /**
     * Sets and keeps the message text, the first text field (kind 1); the field is made when
     * missing. The tag list is committed, so that a send that follows takes the text.
     */
    public boolean setText(String text) {
        // The first field of kind 1 takes the text; without one, a new kind-1 field is added.
        if (!isEditable()) return false;
        TagList entries = getTagList();
        TagList.TagEntry found = null;
        for (TagList.TagEntry te : entries) {
            CardField field = te == null ? null : te.getTagOrNull();
            if (field != null && field.getKind() == 1) {
                found = te;
                break;
            }
        }
        if (found != null) found.setName(text);
        else entries.addEntry(new CardField("", "", (short) 0, (byte) 1), text);
        entries.commit();
        return true;
    }

    /** Received: it has messages, and the lead is not the own address's. */
    public boolean isIncoming() {
        return hasMessages() && getLead() == null;
    }

    /** Sent by the own address. */
    public boolean isOutgoing() {
        return getLead() != null;
    }

    /**
     * Same test as isLeadReady.
     */
    public boolean isSubmitted() {
        return isLeadReady();
    }

    /** Sent by the own address and not yet through with its reports. */
    public boolean isPending() {
        return isOutgoing() && !isLeadFinished();
    }

    /** A draft that was given content but not sent. */
    public boolean isSavedDraft() {
        return !isLeadReady() && getTagList().size() > 0;
    }

    /**
     * Reads the pending key of index 0 whether or not it is own, and falls back to last-modified
     * when that key is null or zero.
     */
    public Timestamp getSentDate() {
        ReportChannel lead = getLeadMessage();
        Timestamp sent = lead == null ? null : lead.getPendingKey();
        return Timestamp.isNullOrZero(sent) ? getLastModified() : sent;
    }

    public Timestamp getReceivedDate() {
        return getCustomTimestamp();
    }

    /**
     * Same test as isLeadReady, but without its null check, so it expects messages to be non-null.
     */
    public boolean isLeadSent() {
        if (messages.size() < 1) return false;
        ReportChannel rm = messages.get(0);
        return rm.hasReports();
    }

    /**
     * Null-safe form of isLeadSent; also used as isSubmitted.
     */
    public boolean isLeadReady() {
        if (messages == null) return false;
        if (messages.size() < 1) return false;
        ReportChannel rm = messages.get(0);
        return rm.hasReports();
    }

    /**
     * Each non-lead message with a primary link adds the lead connection's stream count once. For
     * example, three lead streams and two such messages add 6. Fewer than two messages or a lead
     * without streams add nothing.
     */
    @Override
    void addCounts(Counters counters) {
        super.addCounts(counters);
        if (messages == null || messages.size() < 2) return;
        Connection leadConn = messages.get(0).getPrimaryEntry();
        if (leadConn == null || leadConn.getStreams() == null) return;
        int rl = leadConn.getStreams().size();
        if (rl < 1) return;
        for (int i = 1; i < messages.size(); i++) {
            if (ObjectDomain.isEmptyRef(messages.get(i).getPrimaryLink())) continue;
            counters.count += rl;
        }
    }

    /**
     * True without an own lead; otherwise true once the lead has a pending key that is not zero.
     */
    public boolean isLeadFinished() {
        ReportChannel rm = getLead();
        if (rm == null) return true;
        return !Timestamp.isNullOrZero(rm.getPendingKey());
    }

    /**
     * A remote lead is one whose links match; getMessageArray leaves it out.
     */
    public boolean isLeadRemote() {
        if (messages == null || messages.size() < 1) return false;
        ReportChannel rm = messages.get(0);
        return rm.linksMatch();
    }

    @Override
    public short typeId() {
        return 295;
    }

    /**
     * Gives false at once when index 0 exists and is not remote-empty. Otherwise every message
     * that has reports and non-matching links is closed, and the first close that fails ends the
     * call with false, leaving earlier closes in place. Returns true when the lead is no longer
     * ready afterwards.
     */
    public boolean tryResolveRemote() {
        if (leadNotReady()) {
            return false;
        }
        boolean ready = false;
        for (ReportChannel msg : messages) {
            if (msg.linksMatch()) continue;
            if (!msg.hasReports()) continue;
            if (!msg.closePrimary()) return false;
            ready = true;
        }
        if (ready) {
            commitFirst();

            notifyChanged();
        }
        return !isLeadReady();
    }

    /**
     * Unlike tryResolveRemote, a failed close is skipped. The result says whether any close
     * succeeded, and only then does commitFirst run.
     */
    public boolean resolvePending() {
        boolean ready = false;
        for (ReportChannel msg : messages) {
            if (msg.linksMatch()) continue;
            if (!msg.hasReports()) continue;
            if (!msg.closePrimary()) continue;
            ready = true;
        }
        if (ready) {
            commitFirst();

            notifyChanged();
        }
        return ready;
    }

    /**
     * Holds a list of conversations in a stream of its own. The list stays null until the first
     * addThread.
     */
    public static class ThreadGroup extends BaseStream {
        WrappedList<MailConversation> threads;

        public ThreadGroup(ObjectDomain domain) {
            super(domain, true);
        }

        protected ThreadGroup(Context3 ctx) {
            super(ctx, true);
        }

        /**
         * False for a null item or while no list exists.
         */
        public boolean containsThread(MailConversation item) {
            return item != null
                    && threads != null
                    && threads.contains(item);
        }

        /**
         * Duplicates are refused, and notifyChanged runs only when an item was really added.
         */
        public boolean addThread(MailConversation item) {
            if (item == null) return false;
            if (threads == null) {
                threads = new WrappedList<MailConversation>();
                threads.add(item);
            } else {
                if (threads.contains(item)) return false;
                threads.add(item);
            }
            notifyChanged();
            return true;
        }

        /**
         * Notifies only when the item was found and removed.
         */
        public boolean removeThread(MailConversation item) {
            if (item == null) return false;
            if (threads == null) return false;
            if (!threads.remove(item)) return false;
            notifyChanged();
            return true;
        }

        /**
         * Removes null entries and entries no longer synced with the list. The index moves on only
         * when an entry stays, so the entry shifted into a freed slot is checked too. No change is
         * notified.
         */
        public void pruneEmpty() {
            if (threads == null) return;

            int i = 0;
            while (i < threads.size()) {
                MailConversation mItem = threads.get(i);
                if (mItem == null) {
                    threads.remove(i);
                    continue;
                }
                if (!mItem.isSyncedWithList()) {
                    threads.remove(i);
                    continue;
                }
                i++;
            }
        }

        /**
         * Hands the pruning to the list's prune and notifies only when that reports a change.
         */
        public boolean clearGroup() {
            if (threads == null) return false;
            if (!threads.prune(true)) return false;
            notifyChanged();
            return true;
        }

        /**
         * After clearGroup, every non-null entry is removed unless it has an own lead and
         * prepareSend returns false. prepareSend runs for each entry with a lead, and the i--
         * makes sure the shifted entry is checked too. For example, an entry without a lead is
         * removed, while one whose prepareSend returns false stays.
         */
        public boolean removeStale() {
            if (threads == null) return false;
            clearGroup();
            boolean result = false;
            for (int i = 0; i < threads.size(); i++) {
                MailConversation mMS = threads.get(i);
                boolean stale = mMS != null && !(mMS.hasLead() && !mMS.prepareSend());
                if (stale) {
                    threads.remove(i);
                    i--;
                    result = true;
                }
            }
            if (result) notifyChanged();
            return result;
        }


        /**
         * The field itself is returned, not a copy.
         */
        WrappedList<MailConversation> getThreads() {
            return threads;
        }

        /**
         * A null list and an empty list both count as empty.
         */
        public boolean isGroupEmpty() {
            return (threads == null) || (threads.size() < 1);
        }

        /** No thread of the group is unread. */
        public boolean isAllRead() {
            // Null entries are ignored, and a group without a list counts as all read.
            if (threads == null) return true;
            for (MailConversation thread : threads) {
                if (thread != null && thread.isUnread()) return false;
            }
            return true;
        }

        /**
         * Removes entries for which isActiveConversation is false, null ones included. It returns
         * true at the first locked-out entry, leaving the entries after it unchecked.
         * isActiveConversation can re-home a thread or change the vault group while this runs.
         */
        public boolean hasActiveThread() {
            if (threads == null) return false;
            int i = 0;
            while (i < threads.size()) {
                MailConversation mMS = threads.get(i);
                if (!isActiveConversation(mMS)) {
                    threads.remove(i);
                    continue;
                }
                if (mMS.isLockedOut()) {
                    return true;
                }
                i++;
            }
            return false;
        }
    }

    /**
     * An attachment list backed by one connection's streams. One entry is made per stream the
     * first time it is asked for, and that result is cached, so later changes to the stream list
     * are not seen.
     */
    private class ChildList extends Knoten.AttachmentList {

        private ArrayList<ChildEntry> entries;
        private Connection connection;

        public ChildList(Connection connection) {
            super();
            this.connection = connection;
        }

        @Override
        public Knoten.Attachment get(int index) {
            return buildEntries().get(index);
        }

        @Override
        public int size() {
            return buildEntries().size();
        }

        /**
         * A null stream list gives an empty, cached list of entries.
         */
        private ArrayList<ChildEntry> buildEntries() {
            if (entries != null) {
                return entries;
            }
            entries = new ArrayList<ChildEntry>();
            WrappedList<LazyStream> streams = connection.getStreams();
            int count = streams == null ? 0 : streams.size();
            for (int i = 0; i < count; i++) {
                entries.add(new ChildEntry(i));
            }
            return entries;
        }

        /**
         * Each entry holds only its index and reads the connection again on each call; getAccount
         * expects the field at the same index to be an AttachmentInfo.
         */
        private class ChildEntry extends Knoten.Attachment {

            private int index;

            public ChildEntry(int index) {
                super();
                this.index = index;
            }

            @Override
            public ObjectDomain.Ref<LazyStream> getKeys() {
                // The keys come from the connection's stream list at this entry's index.
                return connection.getStreams().canRemove(index);
            }

            @Override
            public AttachmentInfo getAccount() {
                return (AttachmentInfo) connection.getEntries().get().getFields().get(index);
            }

            @Override
            public Token getBodyRef() {
                // Any failure to read the entries gives a null body ref instead of an exception.
                try {
                    return connection.getEntries().getToken();
                } catch (Exception e) {
                    return null;
                }
            }
        }
    }

}
