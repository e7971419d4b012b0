/*
 * Keeps a persisted list of references to RecordBinding streams. Each binding holds one
 * StoredRecord signed with a vault token, plus a short queue of signed RetentionScope outcomes.
 * Reads go through RecordBinding.syncRecord, which applies outcomes signed by the local author to
 * the record's remaining count before lookups test type, name, limit or validity. Records arrive
 * through addRecord or importEntry; importEntry either creates a new binding under a given uuid or
 * queues a retained outcome on an existing one. Consuming, removing and pruning change the list
 * and post Journal events, and most list walks drop null slots as they go and call touch on any
 * change.
 */
package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persist;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;
import app.hydrate.Token;
import app.hydrate.TypedList;
import app.hydrate.WrappedList;
import util.core.StringUtils;

import java.util.ArrayList;

/**
 * Declares the two nested types that this stream persists.
 */
@Persist.Types({RecordStore.RecordBinding.class,RecordStore.StoredRecord.class})
public class RecordStore extends BaseStream
{
    // Plain record with a name, a type, a validity timestamp in owner, a limit, a countdown of
    // remaining uses, and the scope of the last outcome applied.
    public static class StoredRecord
    {
        String name;
        Timestamp owner;
        Timestamp lastScope;
        int limit;
        int remaining;
        byte type;

        /**
         * remaining starts equal to limit and lastScope at Timestamp.ZERO; a scope of
         * Integer.MAX_VALUE makes the record unlimited.
         */
        public StoredRecord(byte type,String label,Timestamp reference,int scope)
        {
            this.type=type;
            name=label;
            owner=reference;
            limit=scope;
            remaining=scope;
            lastScope=Timestamp.ZERO;
        }

        public boolean isUnlimited()
        {
            return limit==Integer.MAX_VALUE;
        }

        public boolean isOwnerValid()
        {
            return Timestamp.isMax(owner);
        }

        /**
         * Active needs both an owner timestamp for which Timestamp.isMax holds and a limit of
         * Integer.MAX_VALUE.
         */
        public boolean isActive()
        {
            return isOwnerValid()&&isUnlimited();
        }

        /**
         * Zeroes the countdown once. Returns false when it was already zero or below, which is how
         * consumeOne refuses a spent record.
         */
        boolean exhaust()
        {
            if(remaining<=0)
            {
                return false;
            }
            remaining=0;
            return true;
        }

        public int getRemaining()
        {
            return remaining;
        }

        public String getName()
        {
            return name;
        }

        public int getLimit()
        {
            return limit;
        }

        public Timestamp getOwner()
        {
            return owner;
        }

        public Timestamp getLastScope()
        {
            return lastScope;
        }

        public byte getType()
        {
            return type;
        }

        /**
         * Usable when uses remain and the owner timestamp is later than the reference. For
         * example, remaining 1 with an owner after now passes, and remaining 0 never does.
         */
        public boolean allowsScope(Timestamp reference)
        {
            return remaining>0&&owner.isAfter(reference);
        }

        /**
         * Leaves every field at its default when the record is built from a Context3.
         */
        protected StoredRecord(Context3 ctx) {}

        /**
         * A retained outcome zeroes the count. Any other outcome lowers it by one unless it is
         * Integer.MAX_VALUE, so unlimited records keep their count; remaining 3 becomes 2, and 0
         * becomes -1, which allowsScope still treats as spent. Either way, the outcome's scope
         * becomes lastScope.
         */
        void applyOutcome(RetentionScope outcome)
        {
            if(outcome.isRetained())
            {
                remaining=0;
            }
            else if(remaining<Integer.MAX_VALUE)
            {
                remaining--;
            }
            lastScope=outcome.scope;
        }
    }

    @Persist.Since(2)
    WrappedList<RecordBinding> entries;

    // A new store starts with an empty list; the Context3 constructor does not assign entries
    // here.
    public RecordStore(ObjectDomain domain)
    {
        super(domain, true);
        entries=new WrappedList<>();
    }

    protected RecordStore(Context3 ctx)
    {
        super(ctx, true);
    }

    // Returns the first active record of the given type, after applying pending outcomes through
    // syncRecord. A null slot is removed and i is stepped back, so the element that slid into its
    // place is not skipped.
    public StoredRecord findByType(byte type)
    {
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=entries.get(i);
            if(holder==null)
            {
                entries.tryRemoveAt(i);
                touch();
                i--; continue;
            }
            StoredRecord key=holder.syncRecord();
            if(key!=null&&key.getType()==type&&key.isActive())
            {
                return key;
            }
        }
        return null;
    }

    /** Type of a recovery token that a master file keeps for another file (MasterSync.addRecoverToken). */
    public static final byte RECOVER_TOKEN=4;

    /**
     * Keeps a record that this vault did not book itself, signed as importEntry signs: with the
     * local token, else the local author. False when the store has no vault or holds the name.
     */
    public boolean addRecord(byte type,String name,Timestamp validity,int count)
    {
        SyncVault vault=ParoleMessage.entityFromMessage(getDomain());
        if(vault==null||StringUtils.isEmpty(name)||validity==null||findByName(name)!=null)
        {
            return false;
        }
        Token secret=vault.getLocalToken();
        if(secret==null||!secret.isUsable(true))
        {
            secret=vault.getLocalAuthor();
        }
        // The record is wrapped with that token, and the binding takes its owner from the wrapper.
        RecordBinding holder=new RecordBinding(new StringCodecs<>(secret,new StoredRecord(type,name,validity,count)));
        // addEntry returns true in every case, so the result depends only on the checks above.
        return addEntry(ObjectDomain.refOf(holder));
    }

    // An empty reference, or one already listed, counts as success with nothing changed; touch
    // runs only when the list grows.
    boolean addEntry(ObjectDomain.Ref<RecordBinding> handle)
    {
        if(ObjectDomain.isEmptyRef(handle))
        {
            return true;
        }
        if(entries.contains(handle))
        {
            return true;
        }
        entries.addWrapper(handle);
        touch();
        return true;
    }

    // Touches only when the reference was actually in the list.
    void removeEntry(ObjectDomain.Ref<RecordBinding> handle)
    {
        if(entries.remove(handle))
        {
            touch();
        }
    }

    // Calls release((byte)2) on every reference that markDirty hands back, then empties the list;
    // a store without a list does nothing.
    public void release()
    {
        if(entries==null)
        {
            return;
        }
        for(ObjectDomain.Ref<RecordBinding> handle : entries.markDirty())
        {
            handle.release((byte)2);
        }
        entries.clear();
    }

    // Names of active type 2 records that still have uses left, in list order; null slots are
    // removed along the way.
    public ArrayList<String> listNames()
    {
        ArrayList<String> list=new ArrayList<>();
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=entries.get(i);
            if(holder==null)
            {
                entries.tryRemoveAt(i);
                touch();
                i--; continue;
            }
            StoredRecord key=holder.syncRecord();
            if(key!=null&&key.getType()==2
                    &&key.isActive()
                    &&key.getRemaining()>0)
            {
                list.add(key.getName());
            }
        }
        return list;
    }

    public StoredRecord getPrimary()
    {
        return findByType((byte)2);
    }

    public StoredRecord getSecondary()
    {
        return findByType((byte)1);
    }

    public WrappedList<RecordBinding> getEntries()
    {
        return entries;
    }

    // Reads each record without syncRecord, so queued outcomes are not applied before the test.
    // Null slots and records that fail allowsScope at the current time are removed, the latter
    // with a Journal.Changed event, and touch runs once at the end if anything was removed.
    // Returns whether anything was removed.
    public boolean pruneExpired()
    {
        boolean changed=false;
        Timestamp current=Timestamp.now();
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=entries.get(i);
            if(holder==null)
            {
                entries.tryRemoveAt(i);
                i--;
                changed=true;
                continue;
            }
            StoredRecord key=holder.holder.get();
            if(key!=null&&!key.allowsScope(current))
            {
                entries.tryRemoveAt(i);
                new Journal.Changed(holder).post();
                changed=true;
                i--;
            }
        }
        if(changed)
        {
            touch();
        }
        return changed;
    }

    // With locator.level zero or below, the binding known by locator.id gets a retained outcome
    // queued, which zeroes its count once synced; false when that id names no RecordBinding. A
    // positive level builds a new record whose limit and remaining equal the level, stores it
    // under locator.id and posts Journal.Added. A missing locator, name or vault gives false.
    boolean importEntry(VaultItem item,MessageHandler.SessionInfo locator)
    {
        if(locator==null||locator.name==null)
        {
            return false;
        }
        SyncVault vault=ParoleMessage.entityFromMessage(getDomain());
        if(vault==null)
        {
            return false;
        }
        if(locator.level<=0)
        {
            BaseStream matched=getDomain().findByUuid(locator.id);
            if(!(matched instanceof RecordBinding))
            {
                return false;
            }
            RetentionScope pending=new RetentionScope(Timestamp.now(), true);
            ((RecordBinding)matched).queueRequest(item,pending);
        }
        else
        {
            StoredRecord current=new StoredRecord(
                    locator.type, locator.name, locator.policy, locator.level
            );
            Token secret=vault.getLocalToken();
            if(secret==null||!secret.isUsable(true))
            {
                secret=vault.getLocalAuthor();
            }
            StringCodecs<StoredRecord> container=new StringCodecs<>(secret,current);
            RecordBinding holder=new RecordBinding(container);
            getDomain().setUuid(holder.getKey(), locator.id);
            // Added directly, without the duplicate check that addEntry makes.
            entries.add(holder);
            new Journal.Added(holder).from(ObjectDomain.refOf(item)).post();
            touch();
        }
        return true;
    }

    // Unlike findByType, this keeps scanning and returns the last match. For example, if records
    // of the type at positions 1 and 4 both allow the current time, the one at 4 is returned.
    public StoredRecord findCurrent(byte type)
    {
        StoredRecord result=null;
        Timestamp current=Timestamp.now();
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=(RecordBinding)entries.get(i);
            if(holder==null)
            {
                entries.tryRemoveAt(i);
                touch();
                i--; continue;
            }
            StoredRecord key=holder.syncRecord();
            if(key!=null&&key.getType()==type&&key.allowsScope(current))
            {
                result=key;
            }
        }
        return result;
    }

    // Spends a record on success: the first record of the type with exactly that name whose
    // consumeOne succeeds is zeroed, and true is returned. Null slots are skipped, not removed.
    boolean hasNamed(byte type,String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return false;
        }
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=entries.get(i);
            if(holder==null)
            {
                continue;
            }
            StoredRecord key=holder.syncRecord();
            // A matching record that is already spent fails consumeOne, and the search moves on to
            // the next match.
            if(key!=null&&key.getType()==type
                    &&StringUtils.equal(name, key.getName())
                    &&holder.consumeOne())
            {
                return true;
            }
        }
        return false;
    }

    // Returns the first record with exactly that name, of any type, after syncing its outcomes; an
    // empty name gives null.
    public StoredRecord findByName(String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return null;
        }
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=(RecordBinding)entries.get(i);
            if(holder==null)
            {
                entries.tryRemoveAt(i);
                touch();
                i--; continue;
            }
            StoredRecord key=(StoredRecord)holder.syncRecord();
            if(key!=null&&StringUtils.equal(name,key.getName()))
            {
                return key;
            }
        }
        return null;
    }

    // False for null or for a binding not in the list; a removal posts a Journal.Changed event and
    // touches the store.
    public boolean removeHandle(RecordBinding target)
    {
        if(target == null)
        {
            return false;
        }
        if(!entries.remove(target))
        {
            return false;
        }
        new Journal.Changed(target).post();
        touch();
        return true;
    }

    // Removes the first record of the type with that name; null slots are skipped.
    public boolean removeNamed(byte type,String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return false;
        }
        for(int i=0;i<entries.size();i++)
        {
            RecordBinding holder=entries.get(i);
            if(holder==null)
            {
                continue;
            }
            StoredRecord key=holder.syncRecord();
            if(key!=null&&key.getType()==type
                    &&StringUtils.equal(name, key.getName())
                    &&removeHandle(holder))
            {
                return true;
            }
        }
        return false;
    }

    // Stream holding one signed record and, created on first use, a list of signed outcomes
    // waiting to be applied.
    public static class RecordBinding extends BaseStream
    {
        @Persist.Since(2)
        StringCodecs<StoredRecord> holder;
        @Persist.Since(2)
        TypedList<StringCodecs<RetentionScope>> pending;

        public RecordBinding(StringCodecs<StoredRecord> item)
        {
            super(item.owner(), true);
            holder=item;
        }

        protected RecordBinding(Context3 ctx)
        {
            super(ctx, true);
        }

        /** Takes a record replayed from a peer in place of the held one. */
        void update(StringCodecs<StoredRecord> entry)
        {
            // A null entry, or one that sameAs reports equal to the held one, changes nothing and
            // does not touch.
            if(entry==null||entry.sameAs(holder))
            {
                return;
            }
            holder=entry;
            touch();
        }

        void addPending(StringCodecs<RetentionScope> binding)
        {
            if(binding==null)
            {
                return;
            }
            if(pending==null)
            {
                pending=new TypedList<>();
            }
            pending.add(binding);
            touch();
        }

        /**
         * Returns the held record, or null when it cannot be read. Without pending outcomes, a
         * vault or a local author, the record is returned as stored. Otherwise each outcome whose
         * token is the local author object itself goes through applyOutcome. An unreadable
         * non-empty outcome stops the walk and returns the record without trimming or touching.
         */
        public StoredRecord syncRecord()
        {
            StoredRecord result=holder.get();
            if(result==null)
            {
                return null;
            }
            if(pending==null)
            {
                return result;
            }
            SyncVault vault=ParoleMessage.entityFromMessage(getDomain());
            if(vault==null)
            {
                return result;
            }
            EncryptedPayload current=vault.getLocalAuthor();
            Token previous=vault.getLocalToken();
            if(current==null)
            {
                return result;
            }
            boolean changed=false;
            for(StringCodecs<RetentionScope> entry : pending)
            {
                // Compared by identity, so only outcomes signed with this exact author object
                // count.
                if(entry.getToken()!=current)
                {
                    continue;
                }
                RetentionScope outcome=entry.tryGet();
                if(outcome==null&&!entry.isEmpty())
                {
                    return result;
                }
                if(outcome==null)
                {
                    // A cleared outcome has nothing to apply.
                    continue;
                }
                entry.accepts(previous);
                result.applyOutcome(outcome);
                changed=true;
            }
            // Only the five most recent requests are kept.
            if(pending.size()>5)
            {
                changed=true;
            }
            // Removes the oldest first: with 7 queued, indexes 0 and 1 go and the last five stay.
            while(pending.size()>5)
            {
                pending.remove(0);
            }
            // A true result from accepts on the held record also counts as a change.
            if(holder.accepts(previous))
            {
                changed=true;
            }
            if(changed)
            {
                touch();
            }
            return result;
        }

        /**
         * Signs the outcome with the local author, posts Journal.Changed naming this binding and
         * the source, then queues the outcome; a null value or a missing vault does nothing.
         */
        void queueRequest(VaultItem source,RetentionScope value)
        {
            if(value==null)
            {
                return;
            }
            SyncVault vault=ParoleMessage.entityFromMessage(getDomain());
            if(vault==null)
            {
                return;
            }
            StringCodecs<RetentionScope> token=
                    new StringCodecs<>(vault.getLocalAuthor(),value);
            new Journal.Changed(this,token)
                    .from(ObjectDomain.refOf(source))
                    .post();
            addPending(token);
        }

        /**
         * Queues a non-retained outcome for now, which lowers the count by one when applied unless
         * the record is unlimited.
         */
        void releaseRecord()
        {
            queueRequest(null,new RetentionScope(Timestamp.now(),false));
        }

        /**
         * Zeroes the held record's count and then, with a vault, calls accepts with the local
         * token and touches. Returns false when there is no record or it is already spent. exhaust
         * runs before the vault lookup, so a missing vault returns false after the count is
         * already zeroed.
         */
        boolean consumeOne()
        {
            StoredRecord result=holder.get();
            if(result==null)
            {
                return false;
            }
            if(!result.exhaust())
            {
                return false;
            }
            SyncVault vault=ParoleMessage.entityFromMessage(getDomain());
            if(vault==null)
            {
                return false;
            }
            Token previous=vault.getLocalToken();
            holder.accepts(previous);
            touch();
            return true;
        }
    }

    // An outcome: whether the record is retained, which zeroes its count, and the time it applies
    // to, which becomes the record's lastScope.
    public static class RetentionScope
    {
        boolean retained;
        Timestamp scope;

        RetentionScope(Timestamp scope,boolean filled)
        {
            this.scope=scope;
            retained=filled;
        }

        /**
         * Fields stay at their defaults when built from a Context3.
         */
        protected RetentionScope(Context3 ctx) {}

        boolean isRetained()
        {
            return retained;
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 103. */
    public static class Record103 extends BaseStream {
        protected Record103(Context3 context) {
            super(context, true);
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 104. */
    public static class Record104 extends BaseStream {
        protected Record104(Context3 context) {
            super(context, true);
        }
    }

    /** A record type of the vault format that ParoleMessage registers under number 123. */
    public static class Record123 extends BaseStream {
        protected Record123(Context3 context) {
            super(context, true);
        }
    }
}
