/*
 * Keeps a list of named bindings between a group node and attributed items. The list is built
 * lazily from two sources: the field definitions of the node's owner, which become fixed entries,
 * and the node's binding records, which are merged in as subscriptions. ensureLoaded rebuilds the
 * list whenever the inherited dirty flag is false, and syncVersion calls flush once the vault's
 * change count moves past the last one seen. The add methods reuse an entry that has no value, or
 * else find or create an item and attach the name to it. applyPending and BindingEntry.save then
 * write items and names back into the node's binding records.
 */
package com.JalnoVo.Parole;

import app.hydrate.HydratedList;
import app.hydrate.ObjectDomain;
import app.hydrate.Token;
import util.core.StringUtils;

import java.util.ArrayList;

public class BindingManager extends TagList
{
    /**
     * Vault fetched lazily from the store the first time it is needed; it stays null while the
     * store has none, so later calls retry the lookup.
     */
    private SyncVault session;
    /**
     * Highest vault change count already acted on; syncVersion flushes only when the count rises
     * above it.
     */
    private int lastVersion;
    /**
     * Node whose owner supplies the field definitions and whose binding list backs every
     * subscription.
     */
    private GroupNode host;

    BindingManager(GroupNode entity)
    {
        super(entity);
        host=entity;
    }

    /**
     * Returns the first field definition of the host's owner that matches the item, or null when
     * none does; attachName uses a hit to mark the new entry as fixed.
     */
    private FieldDefinition findHolder(AttributedItem entry)
    {
        for(FieldDefinition holder : FieldDefinition.all(host.getOwner()))
        {
            if(holder.matches(entry))
            {
                return holder;
            }
        }
        return null;
    }

    /**
     * Acts only on a built list (dirty true). Example: with lastVersion 4 and a vault changeCount
     * of 6, it stores 6 and calls flush; a count of 4 or less does nothing. A missing vault also
     * does nothing, and the lookup is repeated on the next call.
     */
    private void syncVersion()
    {
        if(!dirty)
        {
            return;
        }
        if(session==null)
        {
            session=store.getVault();
        }
        SyncVault open=session;
        if(open==null)
        {
            return;
        }
        int count=open.changeCount;
        if(count<=lastVersion)
        {
            return;
        }
        lastVersion=count;
        flush();
    }

    @Override
    protected void ensureLoaded()
    {
        // Runs first so that a vault change can flush the list before the dirty test below decides
        // whether to rebuild.
        syncVersion();
        // A true dirty flag marks the list as already built, so nothing is rebuilt.
        if(dirty)
        {
            return;
        }
        items.clear();
        selected=null;
        // Set before the list is filled, so the list counts as built for the rest of this pass.
        dirty=true;
        // Adds one fixed entry per owner field definition, in that order; the first available one
        // becomes the selection.
        for(FieldDefinition field : FieldDefinition.all(host.getOwner()))
        {
            BindingEntry link=new BindingEntry(field, true);
            items.add(link);
            if(selected==null&&link.isAvailable())
            {
                selected=link;
            }
        }
        // Binding records are merged after the fixed entries, so each record can attach to a
        // matching fixed entry instead of adding a new one.
        for(HydratedList.Entry record : host.getBindings())
        {
            addFromSubscription(record);
        }
        chooseDefault();
    }

    @Override
    public Token getSource()
    {
        return ObjectDomain.resolve(host.getBindings().getSourceRef());
    }

    @Override
    boolean accepts(Token sender)
    {
        return host.getBindings().assignSource(sender);
    }

    /**
     * Falls back only when asked about the vault and the parent finds nothing. With no binding
     * records, the vault's endpoint is offered as the source and the result of assigning it is
     * returned. Any existing record, a missing vault or a missing endpoint gives false.
     */
    @Override
    public boolean hasCurrent(boolean vault)
    {
        boolean listed=super.hasCurrent(vault);
        if(listed||!vault)
        {
            return listed;
        }
        if(host.getBindings().size()>0)
        {
            return false;
        }
        if(session==null)
        {
            session=store.getVault();
        }
        if(session==null)
        {
            return false;
        }
        Token alternate=session.getEndpoint(false);
        if(alternate==null)
        {
            return false;
        }
        return host.getBindings().assignSource(alternate);
    }

    /**
     * Puts a name on the item. An existing matching entry is renamed when it has no value and is
     * not blank (blank means no subscription and not fixed). Otherwise a new entry is appended,
     * fixed only when an owner field definition matches the item, and the host is marked modified.
     * A null item gives null.
     */
    private TagEntry attachName(AttributedItem target,String name)
    {
        if(target==null)
        {
            return null;
        }
        TagEntry entry=findByFilter(target);
        if(entry!=null&&!entry.hasValue()&&!entry.isBlank())
        {
            entry.setName(name);
            return entry;
        }
        FieldDefinition holder=findHolder(target);
        boolean fixed=(holder!=null);
        if(!fixed)
        {
            holder=new FieldDefinition(target);
        }
        BindingEntry link=new BindingEntry(holder, fixed);
        items.add(link);
        link.setName(name);
        host.markModified();
        return link;
    }

    /**
     * Loads the list first, then returns the first entry whose holder matches the item, or null.
     */
    @Override
    public TagEntry findByFilter(AttributedItem target)
    {
        ensureLoaded();
        for(TagEntry entry : items)
        {
            if(((BindingEntry)entry).holder.matches(target))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unlike attachName, this renames the found entry whatever its state; a new entry is created
     * unfixed and the host is not marked modified.
     */
    @Override
    public TagEntry findByFilterName(AttributedItem target,String name)
    {
        if(target==null)
        {
            return null;
        }
        TagEntry entry=findByFilter(target);
        if(entry==null)
        {
            FieldDefinition holder=new FieldDefinition(target);
            entry=new BindingEntry(holder, false);
            items.add(entry);
        }
        entry.setName(name);
        return entry;
    }

    /**
     * True only for an unfixed entry whose item is also matched by some fixed entry; fixed and
     * null candidates give false.
     */
    private boolean hasLinkedDuplicate(BindingEntry candidate)
    {
        if(candidate==null||candidate.isFixed())
        {
            return false;
        }
        if(items==null)
        {
            return false;
        }
        AttributedItem target=candidate.getFilter();
        for(BindingEntry entry : (ArrayList<BindingEntry>)(ArrayList)items)
        {
            if(!entry.isFixed())
            {
                continue;
            }
            if(entry.holder.matches(target))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry counts as linked when it is fixed or shadows a fixed entry; applyPending only
     * resyncs linked entries and retargets the rest.
     */
    private boolean isLinked(BindingEntry entry)
    {
        if(entry==null)
        {
            return false;
        }
        if(entry.isFixed())
        {
            return true;
        }
        if(hasLinkedDuplicate(entry))
        {
            return true;
        }
        return false;
    }

    /**
     * Flushes first, then reports true when any binding record holds a non-empty reference whose
     * object is not loaded. No records, or only empty or loaded references, give false.
     */
    @Override
    boolean isReadOnly()
    {
        boolean mutable=false;
        flush();
        for(HydratedList.Entry record : host.getBindings())
        {
            if(!((ObjectDomain.Ref<?>)record.getKey()).isEmpty()&&((ObjectDomain.Ref<?>)record.getKey()).getLoaded()==null)
            {
                mutable=true;
            }
        }
        return mutable;
    }

    // Creates a new item in the owner node that carries the given card.
    private AttributedItem createTarget(CardField tag)
    {
        // Returns null, creating nothing, when the store has no valid owner or no vault can be
        // read from it.
        Knoten owner=store.getOwner();
        if(owner==null||!owner.isValid())
        {
            return null;
        }
        SyncVault peer=ParoleMessage.entityFromStream(owner);
        if(peer==null)
        {
            return null;
        }
        // A null from item creation also ends with null; callers pass that null on, and attachName
        // returns null for it.
        AttributedItem target=RecordWriter.createItem(owner);
        if(target==null)
        {
            return null;
        }
        // findByHandle and findByName pass over any card carrying flag 128, and findByName also
        // requires flag 64.
        target.setType((byte)3);
        tag.addFlag((short)128);
        tag.clearFlag((short)64);
        target.setCard(tag);
        peer.notifyAdded(host);
        return target;
    }

    /**
     * value is the name to attach and name is the card name to look for; an empty value gives
     * null. A found entry with no value just takes the name. Otherwise attachName puts the name on
     * the found entry's item, or on a new item carrying a fresh card called name.
     */
    @Override
    public TagEntry addNamed(String name, String value)
    {
        if(StringUtils.isEmpty(value))
        {
            return null;
        }
        ensureLoaded();
        BindingEntry match=findByName(name);
        AttributedItem target=null;
        if(match!=null)
        {
            if(!match.hasValue())
            {
                match.setName(value);
                return match;
            }
            target=match.getFilter();
        }
        if(target==null)
        {
            target=createTarget(new CardField(name, null, store.getCardScope()));
        }
        return attachName(target,value);
    }

    /**
     * An entry whose card matches tag and that has no value takes the name directly. Otherwise a
     * new item is made from a copy of the card and named through attachName, which gives null when
     * no item could be made.
     */
    @Override
    public TagEntry addEntry(CardField tag,String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return null;
        }
        ensureLoaded();
        TagEntry entry=findByHandle(tag);
        if(entry!=null&&!entry.hasValue())
        {
            entry.setName(name);
            return entry;
        }
        return attachName(createTarget(new CardField(tag)),name);
    }

    /**
     * Copies an entry's name and card into this list; a missing entry, name or card gives null.
     * The handle lookup here runs before addEntry loads the list, and addEntry repeats it.
     */
    @Override
    public TagEntry addItem(TagEntry reference)
    {
        if(reference==null)
        {
            return null;
        }
        String name=reference.getName();
        if(name==null)
        {
            return null;
        }
        CardField tag=reference.getTag();
        if(tag==null)
        {
            return null;
        }
        TagEntry entry=findByHandle(tag);
        if(entry!=null&&!entry.hasValue())
        {
            entry.setName(name);
            return entry;
        }
        return addEntry(tag,name);
    }

    /**
     * Linear search for the first entry whose card matches tag, passing over entries with no card
     * or with flag 128 set. A null tag or no match gives null. It does not load the list itself.
     */
    private BindingEntry findByHandle(CardField tag)
    {
        if(tag==null)
        {
            return null;
        }
        for(BindingEntry entry : (ArrayList<BindingEntry>)(ArrayList)items)
        {
            CardField key=entry.getTag();
            if(key==null||key.hasFlag((short)128))
            {
                continue;
            }
            if(tag.matches(key))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Matches only cards that carry flag 64 and lack flag 128, comparing names with
     * StringUtils.equivalent; an empty name gives null.
     */
    private BindingEntry findByName(String name)
    {
        if(StringUtils.isEmpty(name))
        {
            return null;
        }
        for(BindingEntry entry : (ArrayList<BindingEntry>)(ArrayList)items)
        {
            CardField tag=entry.getTag();
            if(tag==null||tag.hasFlag((short)128)||!tag.hasFlag((short)64))
            {
                continue;
            }
            if(StringUtils.equivalent(tag.getName(),name))
            {
                return entry;
            }
        }
        return null;
    }

    /**
     * Merges one binding record into the list, dropping it when its key resolves to no valid item.
     * The first matching entry without a value takes the record. If every match already has a
     * value, a new unfixed entry sharing the last match's holder is inserted right after it; for
     * example, matches at 0 and 2 put the new entry at 3. With no match at all, an unfixed entry
     * for the item is appended.
     */
    private void addFromSubscription(HydratedList<ObjectDomain.Ref<AttributedItem>,String>.Entry source)
    {
        if(source==null)
        {
            return;
        }
        AttributedItem entry=(AttributedItem)ObjectDomain.resolve(source.getKey());
        if(entry==null||!entry.isValid())
        {
            return;
        }
        BindingEntry duplicate=null;
        for(BindingEntry existing : (ArrayList<BindingEntry>)(ArrayList)items)
        {
            if(!existing.holder.matches(entry))
            {
                continue;
            }
            if(!existing.hasValue())
            {
                existing.setSubscription(source);
                return;
            }
            duplicate=existing;
        }
        if(duplicate!=null)
        {
            int index=items.indexOf(duplicate);
            BindingEntry extra=new BindingEntry(duplicate.holder, false);
            extra.setSubscription(source);
            items.add(index+1, extra);
            return;
        }
        FieldDefinition holder=new FieldDefinition(entry);
        BindingEntry item=new BindingEntry(holder, false);
        item.setSubscription(source);
        items.add(item);
    }

    /**
     * Writes entries that have a value back to items. Linked entries only update their record key
     * when it no longer points at their item. The rest are moved onto the item of a fixed entry
     * with a matching card, or onto a newly created item. Returns true when any entry changed, and
     * then marks the host modified.
     */
    public boolean applyPending()
    {
        boolean changed=false;
        ensureLoaded();
        for(BindingEntry entry : (ArrayList<BindingEntry>)(ArrayList)items)
        {
            if(!entry.hasValue())
            {
                continue;
            }
            if(isLinked(entry))
            {
                if(!entry.syncSubscription())
                {
                    continue;
                }
            }
            else
            {
                CardField fingerprint=entry.getTag();
                if(fingerprint==null)
                {
                    continue;
                }
                BindingEntry match=findByHandle(fingerprint);
                AttributedItem target=null;
                // Only a fixed entry's item is reused; an unfixed match still leads to a new item.
                if(match!=null&&match.isFixed())
                {
                    target=match.getFilter();
                }
                if(target==null)
                {
                    target=createTarget(new CardField(fingerprint));
                }
                if(target==null)
                {
                    // No item could be created, so this entry is left as it was and not counted as
                    // a change.
                    continue;
                }
                entry.retarget(target);
                // Clearing dirty makes the next ensureLoaded rebuild the list from the owner and
                // the binding records.
                markChanged(); dirty=(false);
            }
            changed=true;
        }
        if(changed)
        {
            host.markModified();
        }
        return changed;
    }

    /**
     * One row of the list: a field definition naming the item, an optional record in the host's
     * binding list, and the fixed flag.
     */
    public class BindingEntry extends TagEntry
    {
        private FieldDefinition holder;
        /**
         * Record in the host's binding list, keyed by a reference to the item with the name as its
         * value; null until one is attached or save creates it.
         */
        private HydratedList<ObjectDomain.Ref<AttributedItem>,String>.Entry subscription;
        private boolean fixed;

        BindingEntry(FieldDefinition slot,boolean pinned)
        {
            // A null slot is replaced by an empty definition, so holder is never null.
            if(slot==null)
            {
                slot=new FieldDefinition(null);
            }
            holder=slot;
            fixed=pinned;
        }

        public FieldDefinition getHolder()
        {
            return holder;
        }

        /**
         * With no record this is false. With a record, it is true when the holder has no item or
         * the record's key refers to a different item.
         */
        public boolean isOutdated()
        {
            if(subscription==null)
            {
                return false;
            }
            AttributedItem entry=holder.getItem();
            if(entry==null)
            {
                return true;
            }
            return!ObjectDomain.refersTo(entry, subscription.getKey());
        }

        public boolean isFixed()
        {
            return fixed;
        }

        /**
         * Rewrites the record key to the holder's current item only when the entry is outdated,
         * and returns whether it did.
         */
        boolean syncSubscription()
        {
            if(!isOutdated())
            {
                return false;
            }
            subscription.setKey(ObjectDomain.refOf(holder.getItem()));
            return true;
        }

        void setSubscription(HydratedList<ObjectDomain.Ref<AttributedItem>,String>.Entry record)
        {
            subscription=record;
        }

        /**
         * Moves the record key first, then replaces the holder, so afterwards both name the new
         * item.
         */
        void retarget(AttributedItem target)
        {
            if(subscription!=null)
            {
                subscription.setKey(ObjectDomain.refOf(target));
            }
            holder=new FieldDefinition(target);
        }

        /**
         * Detaches this entry from its record and removes the record from the host list. Returns
         * whether that removal happened; false when there was no record.
         */
        private boolean releaseSubscription()
        {
            if(subscription==null)
            {
                return false;
            }
            boolean removed=subscription.removeSelf();
            subscription=null;
            return removed;
        }

        /**
         * Returns true when the binding list changed. A missing or deleted item, a null name, an
         * empty name on an item without flag 32, or an item with flag 128 all remove the record.
         * Otherwise the record key is moved onto the item, and a named entry creates its record or
         * updates its value. Example: a named entry called "" on an item with flag 32 keeps or
         * creates a record holding the empty name.
         */
        @Override
        protected boolean save()
        {
            AttributedItem target=holder.getItem();
            if(target==null)
            {
                return releaseSubscription();
            }
            if(target.isDeleted())
            {
                return releaseSubscription();
            }
            boolean changed=false;
            if(named)
            {
                String trimmed=cachedName;
                if(trimmed==null)
                {
                    return releaseSubscription();
                }
                if(trimmed.length()<1&&!target.hasFlag((short)32))
                {
                    return releaseSubscription();
                }
            }
            // Runs before the flag 128 check, so a stale key is rewritten even when the record is
            // released right after.
            if(subscription!=null&&!ObjectDomain.refersTo(target, subscription.getKey()))
            {
                subscription.setKey(ObjectDomain.refOf(target));
                changed=true;
            }
            if(target.hasFlag((short)128))
            {
                return releaseSubscription();
            }
            if(named)
            {
                if(subscription==null)
                {
                    // put returns the new record, which this entry keeps for later saves.
                    subscription=host.getBindings().put(ObjectDomain.refOf(target), cachedName);
                    return true;
                }
                if(!StringUtils.equal(subscription.getValue(), cachedName))
                {
                    subscription.setValue(cachedName);
                    return true;
                }
            }
            return changed;
        }

        @Override
        public AttributedItem getFilter()
        {
            return holder.getItem();
        }

        @Override
        public byte getKind()
        {
            // Kind 0 stands for an entry with no item.
            AttributedItem target=getFilter();
            if(target==null)
            {
                return (byte)0;
            }
            return target.getCardType();
        }

        @Override
        public CardField getTag()
        {
            AttributedItem target=getFilter();
            if(target==null)
            {
                return null;
            }
            return target.getCard();
        }

        /**
         * Name held in the record, or null when there is no record.
         */
        @Override
        public String getDefaultName()
        {
            if(subscription==null)
            {
                return null;
            }
            return (String)subscription.getValue();
        }

        @Override
        protected boolean hasDefaultName()
        {
            return(subscription!=null);
        }

        /**
         * Blank rows are neither fixed nor bound to a record; attachName will not reuse them.
         */
        @Override
        boolean isBlank()
        {
            return subscription==null&&!fixed;
        }
    }
}
