/*
 * Ties a persisted record, linked by resolved references to a store and a profile, into two record
 * collections. register adds it to the vault found for this record and to the store's profile
 * records, and does nothing unless both resolve. unregister removes it from both, queues it on the
 * vault's op queue, then releases it. ORDER_BY_KEY orders records by sort key.
 */
package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.Persistence;
import app.hydrate.Timestamp;
import java.util.Comparator;

/**
 * Record with a sort key that is registered with its store and with the vault.
 */
public class ProfileRecord
	extends BaseStream
{
	public static Comparator<ProfileRecord> ORDER_BY_KEY = 
        new Comparator<ProfileRecord>()
		{
			// A null record is compared as a null key, so where nulls sort is left to
			// Timestamp.COMPARATOR.
			public int compare(ProfileRecord a, ProfileRecord b)
			{
				Timestamp aa = (a == null) ? null : a.sortKey;
				Timestamp bb = (b == null) ? null : b.sortKey;
				return Timestamp.COMPARATOR.compare(aa,bb);
			}
		};

    public VaultItem getProfile()
    {
	    return ObjectDomain.resolve(profileRef);
    }
	
	// relationship
	@Persistence.Link
	ObjectDomain.Ref<Knoten> storeRef;

	@Persistence.Link
	ObjectDomain.Ref<VaultItem> profileRef;

	
	public Timestamp getSortKey()
    {
	    return sortKey;
    }
	
	Timestamp sortKey;
	int order;
	String label;

	ProfileRecord(ObjectDomain d)
	{
		super(d, true);
	}

	void register()
	{
		Knoten store = ObjectDomain.resolve(storeRef);
		SyncVault profiles = ParoleMessage.entityFromStream(this);
		// Both lookups are checked before either add, so a record never joins only one of the two
		// collections.
		if (profiles == null)
		{
			return;
		}
		if (store == null)
		{
			return;
		}

		profiles.getOrCreateVault().addRecord(this);
		store.getProfileRecords().addRecord(this);
	}

	public void unregister()
	{
		SyncVault profiles = ParoleMessage.entityFromStream(this);
		if (profiles == null)
		{
			return;
		}

		profiles.getOrCreateVault().removeRecord(this);

		Knoten store = ObjectDomain.resolve(storeRef);
		// The vault removal above does not depend on the store, so a store that no longer resolves
		// still lets the record leave the vault.
		if (store != null)
		{
			store.getProfileRecords().removeRecord(this);
		}

		profiles.opQueue.accept(this);

		release((byte) 2);
	}

	protected ProfileRecord(Context3 ctxt)
	{
		super(ctxt,true);
	}
}
