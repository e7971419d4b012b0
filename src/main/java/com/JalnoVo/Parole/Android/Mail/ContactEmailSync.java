/*
 * Mirrors the email addresses of the device's contacts into the SyncVault address book as
 * credentials and cards. sync first walks the tree under folder 39. It indexes each card by
 * address key in itemsByKey and also puts it in unmatchedItems when no credential resolves for
 * that address. Then it reads the email rows into one EmailGroup per contact, picks a primary
 * entry per group and merges every entry, creating credentials and cards as needed. On a full sync
 * it then fetches the credentials for all known keys and parents unlinked ones to unmatched cards.
 * Both maps are shared state that walkTree must fill before commitGroups reads them.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.hydrate.ObjectDomain;
import app.threads.TaskManager;
import util.core.StringUtils;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.PhotoSource;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class ContactEmailSync
{
	/**
	 * The single column loadPhoto reads as the photo blob.
	 */
	private static final String[] dataColumns = {ContactsContract.Data.DATA15};
	/**
	 * Projection for queryEmailGroups; the trailing numbers are the cursor indices that getString
	 * and getInt use there.
	 */
	private static final String[] contactColumns = new String[] {ContactsContract.CommonDataKinds.Email._ID, //0
			ContactsContract.CommonDataKinds.Email.LOOKUP_KEY, // 1
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, // 2
			ContactsContract.CommonDataKinds.Email.PHOTO_ID, // 3
			ContactsContract.CommonDataKinds.Email.ADDRESS, // 4
			ContactsContract.CommonDataKinds.Email.TYPE, // 5
			ContactsContract.CommonDataKinds.Email.LABEL, // 6
			ContactsContract.CommonDataKinds.Email.CONTACT_ID // 7
	};

	/**
	 * Die aktuellen records
	 */
	private final HashMap<String, Knoten> itemsByKey = new HashMap<String, Knoten>();
	/**
	 * Contact Indizierung
	 */
	private final HashMap<String, Knoten> unmatchedItems = new HashMap<String, Knoten>();
	
	public final Context context;
	public final SyncVault addressBook;


	public ContactEmailSync(Context _context, SyncVault _addressBook)
	{
		context = _context;
		addressBook = _addressBook;
	}
	
	/**
	 * With fullSync false the run stops after the groups are committed, so unlinked credentials
	 * are not relinked.
	 */
	public void sync(boolean fullSync)
	{
		// Quellkarten indizieren
		itemsByKey.clear();
		// Both maps are rebuilt on every run, so cards removed since the last sync drop out.
		unmatchedItems.clear();
		Knoten ook = new CardFactory(addressBook).getFolder(39);
		walkTree(ook);
		
		ArrayList<EmailGroup> groups = queryEmailGroups();
		// A cancelled thread returns here, after the contact query but before any record or card
		// is written.
		if (TaskManager.isThreadCanceled())
			return;
		commitGroups(groups, fullSync);
		if (!fullSync)
			return;
		
		/**
		 * Zugeordnete records holen
		 */
		HashSet<String> mailsToLoad = new HashSet<String>();
		// Keys of every indexed card plus those of entries that createRecord ran for in this run.
		mailsToLoad.addAll(itemsByKey.keySet());
		for (EmailGroup eg : groups)
			eg.addKeysTo(mailsToLoad);
		Credential[] records = addressBook.operations.findCredentials(mailsToLoad);
		relinkRecords(records);
	}

	/**
	 * Verknüpfungen wieder herstellen
	 */
	private void relinkRecords(Credential[] records)
	{
		// Null arrays and null entries are skipped. An empty home ref gets slot 38 before the
		// parent check, so already linked credentials receive one too.
		if (records == null)
			return;
		for (int i = 0; i < records.length; i++)
		{
			Credential lsr = records[i];
			if (lsr == null)
				continue;
			if (ObjectDomain.isEmptyRef(lsr.getHomeRef()))
				lsr.setHomeRef(addressBook.getSlotRef(38));
			// Linked item ok?
			if (ObjectDomain.isEmptyRef(lsr.getParentSource()) == false)
				continue; // alles klar...
			for (String tn : lsr.getTags())
			{
				Address adr = new Address(tn);
				if (adr.isValid() == false)
					continue;
				
				// Contact vorhanden?
				Knoten hit = unmatchedItems.remove(adr.getKey());
				if (hit == null)
					continue;
				// vorhanden!
				lsr.setParent(hit);
				lsr.setSharedFlag(true);
			}
		}
	}
	
	/**
	 * Depth-first, each child is indexed before its own subtree; the starting node itself is not
	 * indexed.
	 */
	private void walkTree(Knoten k)
	{
		if (k == null)
			return;
		for (Knoten sk : k.getChildren())
		{
			indexItem(sk);
			walkTree(sk);
		}
	}

	/**
	 * Only group tags that parse as a valid address count. The first card seen for a key keeps it,
	 * so later cards with the same address are ignored.
	 */
	private void indexItem(Knoten k)
	{
		if (k == null)
			return;
		for (TagList.TagEntry tl : k.getTagList())
		{
			if (!tl.isGroup())
				continue;
			String tag = tl.getNameOrNull();
			Address adr = new Address(tag);
			if (!adr.isValid())
				continue;

			// Record add
			String addrKey = adr.getKey();
			if (itemsByKey.containsKey(addrKey))
				continue;
			// record add
			itemsByKey.put(addrKey, k);
			// Contact suchen
			Credential kr = addressBook.getProfile().resolve(adr, false, false);
			if (kr != null)
				continue;
			// unmatched add
			unmatchedItems.put(addrKey, k);
		}
	}

	private void commitGroups(ArrayList<EmailGroup> groups, boolean fullSync)
	{
		if (groups == null)
			return;

		// refreshEntries must run first because it links entries and chooses the primary that
		// propagatePrimary merges from.
		for (EmailGroup eg : groups)
		{
			eg.refreshEntries();
			eg.propagatePrimary();
		}

	}

	/**
	 * Foto für den Contact holen
	 */
	private final byte[] loadPhoto(String lookup)
	{
		// The value passed is the group's lookupKey, which holds the PHOTO_ID column. Null means
		// no photo.
		if (lookup == null)
			return null;
		Cursor ph = null;
		try
		{
			// The key is used as the row id of a data row. A non-numeric value throws
			// NumberFormatException out of this method.
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Integer.parseInt(lookup));
			ph = context.getContentResolver().query(photoUri, dataColumns, null, null, null);
			if (!ph.moveToFirst())
				return null;
			return ph.getBlob(0);
		}
		finally
		{
			// The cursor is closed even when parsing or reading fails.
			if (ph != null)
				ph.close();
		}
	}

	/**
	 * Rows are sorted by display name and then lookup key, so the rows of one contact are
	 * adjacent. A new group starts whenever the lookup key differs from the previous row's.
	 */
	private ArrayList<EmailGroup> queryEmailGroups()
	{
		ArrayList<EmailGroup> groups = new ArrayList<EmailGroup>();
		Cursor cvc = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactColumns,
				ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + "," + ContactsContract.CommonDataKinds.Email.LOOKUP_KEY);

		EmailGroup eg = null;
		String egContactKey = null;
		HashSet<String> keys = new HashSet<String>();

		for (cvc.moveToFirst(); !cvc.isAfterLast(); cvc.moveToNext())
		{
			String lookupKey = cvc.getString(1);
			String yourName = cvc.getString(2);
			String data = cvc.getString(4);
			// Eigene routine um uneinheitliche Adressen zusammen zu führen
			Address adr = new Address(data);
			if (!adr.isValid())
				continue;
			String key = adr.getKey();
			// Duplicates are dropped across all contacts, and the first row wins. For rows
			// Ann/k1/a@x, Ann/k1/b@x, Bob/k2/a@x, Ann's group gets two entries and Bob gets no
			// group at all, because a group is only created after this check.
			if (keys.contains(key))
				continue;
			keys.add(key);

			// neue Kontaktdatensatzgruppe erstellen?
			if (eg == null || !StringUtils.equal(egContactKey, lookupKey))
			{
				eg = new EmailGroup();
				eg.displayName = yourName;
				groups.add(eg);
				egContactKey = lookupKey;
			}

			// foto ID übernehmen, falls noch nicht vorhanden
			if (StringUtils.isEmpty(eg.lookupKey))
				eg.lookupKey = cvc.getString(3);

			// contact entry add
			ContactEntry contact = new ContactEntry(eg, data, adr);
			contact.label = cvc.getString(6);
			try
			{
				// If the type cannot be read as an int, typeIndex stays 0.
				contact.typeIndex = cvc.getInt(5);
			}
			catch (Exception e)
			{
			}
		}
		for (; cvc.moveToNext();)
		{
		}
		cvc.close();

		return groups;
	}

	/**
	 * One email row of a contact, plus the credential and card it is linked to or given during the
	 * merge.
	 */
	@SuppressWarnings("unused")
	private class ContactEntry
	{
		public ContactEntry(EmailGroup _group, String _rawAddress, Address _email)
		{
			group = _group;
			group.entries.add(this);
			rawAddress = _rawAddress;
			email = _email;
		}

		/**
		 * Creates a credential in folder 19 for the raw address and returns false if that throws.
		 * It then names it, adds the email tag without a duplicate check, sets a photo or icon 94
		 * and gives it home slot 38. synced makes addKeysTo include this entry.
		 */
		private boolean createRecord()
		{
			Knoten ook = new CardFactory(addressBook).getFolder(19);
			try
			{
				credential = new Credential(ook, rawAddress, true);
			}
			catch (NoSuchAlgorithmException noAlg)
			{
				return false;
			}
			credential.setName(resolveName());
			addEmailProperty(credential, false);
			if (!applyPhoto(credential))
				credential.setIconId(94);
			synced = true;
			credential.setHomeRef(addressBook.getSlotRef(38));
			return true;
		}

		/**
		 * Liefert den zu verwendenden Namen zurück
		 */
		private String resolveName()
		{
			// The group's display name is used unless it is empty or just repeats the address.
			// Otherwise the address's personal name is used, or the bare address when that is
			// empty.
			if (StringUtils.isEmpty(group.displayName) || StringUtils.equal(group.displayName, rawAddress))
			{
				Address adr = new Address(rawAddress);
				if (!StringUtils.isEmpty(adr.personalName))
					return adr.personalName;
				else
					return adr.getAddress();
			}
			else
				return group.displayName;
		}

		/**
		 * Liefert den Typ der Adresse
		 */
		private String resolveType()
		{
			// A non-zero type, or an empty label, is looked up in the ic_eMailTypes array. Type 0
			// with label "Work" yields "Work", and type 2 yields levels[2]. An index past the
			// array end falls back to the label.
			if (typeIndex != 0 || StringUtils.isEmpty(label))
			{
				String[] levels = context.getResources().getStringArray(R.array.ic_eMailTypes);
				if (levels != null && typeIndex < levels.length)
					return levels[typeIndex];
			}
			return label;
		}

		private boolean isSynced()
		{
			return synced;
		}
		
		public void addKeysTo(Collection<String> c)
		{
			if (isSynced() == false)
				return;
			String key = email.getKey();
			if (c.contains(key) == false)
				c.add(key);
		}

		/**
		 * Verlinkungen eingetragen
		 */
		public void linkRecord()
		{
			// card is set only when a credential resolves; otherwise it keeps its previous value.
			credential = addressBook.getProfile().resolve(email, false, false);
			if (credential != null)
				card = credential.getParent();
		}

		/**
		 * Rückgabe als Merker, ob Contact hier neu erzeugt werden musste
		 */
		public boolean mergeWith(ContactEntry primary)
		{
			// The primary is merged once with null before the others, so skipping itself here
			// avoids a second pass.
			if (primary == this)
				return false;

			// The result is true only when this call successfully created the credential. If
			// creation fails, the entry is left unlinked.
			boolean newFlag = credential == null && createRecord();
			if (credential == null)
				return false;

			/**
			 * Daten konsistent
			 */
			if (card != null)
			{
				group.setNameOn(card);
				addEmailProperty(card, true);
				applyPhoto(card);
				return newFlag;
			}

			/**
			 * Karte suchen
			 */
			if (primary != null && primary.card != null)
			{
				card = primary.card;
				credential.setParent(card);
				addEmailProperty(card, true);
				credential.setSharedFlag(false);
				return newFlag;
			}

			card = itemsByKey.get(email.getKey());
			if (card != null)
			{
				credential.setParent(card);
				// The shared flag is true only if the card was still unmatched, and removing it
				// stops relinkRecords from handing it out again.
				boolean hit = unmatchedItems.remove(email.getKey()) != null;
				credential.setSharedFlag(hit);
			}
			else
			{
				card = new CardFactory(addressBook).create(39);
				card.setName(resolveName());
				applyPhoto(card);
				addEmailProperty(card, false);
				credential.setParent(card);
				credential.setSharedFlag(true);
			}

			return newFlag;
		}

		/**
		 * Returns false when there is no photo so createRecord can fall back to its default icon.
		 * The group caches the photo, so all of a contact's entries share one load.
		 */
		private boolean applyPhoto(Knoten card)
		{
			byte[] raw = group.loadPhoto();
			if (raw == null)
				return false;
			card.setIcon(raw);
			card.setIconId(2);
			return true;
		}

		/**
		 * With testDoppelt set, nothing is added when any group tag on the card already matches
		 * the address. The new field is labelled with resolveType.
		 */
		private void addEmailProperty(Knoten card, boolean testDoppelt)
		{
			String tg = email.getAddress();
			// Prüfen, ob gleicher existiert
			if (testDoppelt)
			{
				for (TagList.TagEntry tl : card.getTagList())
				{
					if (!tl.isGroup())
						continue;
					if (email.matches(tl.getNameOrNull()))
						return;
				}
			}
			CardField cf = new CardField(resolveType(), null, (short) 258, (byte) 3);
			card.getTagList().addEntry(cf, tg);
		}

		public final String rawAddress;
		public final Address email;
		public final EmailGroup group;
		int typeIndex;
		String label;
		Credential credential;
		Knoten card;
		/**
		 * Set only by createRecord; addKeysTo reads it.
		 */
		boolean synced;
	}

	/**
	 * The entries of one contact in query order. lookupKey holds the photo id used by loadPhoto.
	 */
	private class EmailGroup
	{
		public EmailGroup()
		{
		}

		public String lookupKey;
		public String displayName;
		public final ArrayList<ContactEntry> entries = new ArrayList<ContactEntry>();
		public void addKeysTo(Collection<String> c)
		{
			for (ContactEntry ce : entries)
				ce.addKeysTo(c);
		}
		
		public ContactEntry primary;
		private byte[] photoCache;
		private boolean photoLoaded = false;

		/**
		 * A null result is cached as well, so the photo query runs at most once per group.
		 */
		byte[] loadPhoto()
		{
			if (photoLoaded)
				return photoCache;
			photoLoaded = true;
			photoCache = ContactEmailSync.this.loadPhoto(lookupKey);
			return photoCache;
		}

		/**
		 * Nothing is merged when there are no entries or no primary was chosen.
		 */
		public void propagatePrimary()
		{
			if (entries.size() < 1)
				return;
			if (primary == null)
				return;
			primary.mergeWith(null);
			for (ContactEntry ce : entries)
				ce.mergeWith(primary);
		}

		/**
		 * An entry beats no primary. Having a credential beats not having one, and having a card
		 * beats not having one. Otherwise the candidate wins only if it has setting 38 and the
		 * primary does not.
		 */
		private boolean isBetter(ContactEntry merge)
		{
			if (primary == null)
				return true;
			if (merge == null)
				return false;
			if (primary.credential == null && merge.credential != null)
				return true;
			if (primary.card == null && merge.card != null)
				return true;
			if (merge.card == null)
				return false;
			boolean primVerified = primary.credential.hasSetting(38);
			boolean mergeVerified = merge.credential.hasSetting(38);
			return !primVerified && mergeVerified;
		}

		public void refreshEntries()
		{
			for (ContactEntry ce : entries)
			{
				ce.linkRecord();
				// The first entry always becomes primary; later entries replace it only when
				// isBetter prefers them.
				if (isBetter(ce))
					primary = ce;
			}
		}

		public void setNameOn(Knoten card)
		{
			// When the display name just equals the first raw address, the card keeps its current
			// name.
			if (StringUtils.equal(displayName, entries.get(0).rawAddress))
				return;
			card.setName(displayName);
		}

	}

	/**
	 * Lists one photo source per email entry. The list comes from a single queryEmailGroups call
	 * on first use and is reused after that.
	 */
	public class EntrySource implements PhotoSource.Provider
	{
		private ArrayList<PhotoSource> entries;

		private void loadEntries()
		{
			entries = new ArrayList<PhotoSource>();
			ArrayList<EmailGroup> egs = queryEmailGroups();
			if (egs == null)
				return;
			for (EmailGroup eg : egs)
			{
				for (ContactEntry ce : eg.entries)
					entries.add(new PhotoEntry(ce));
			}
		}

		@Override
		public Iterable<PhotoSource> getEntries()
		{
			if (entries == null)
				loadEntries();
			return entries;
		}

		/**
		 * Speicher-influenzierung der Foto erst bei Anforderung
		 * 
		 */
		private class PhotoEntry extends PhotoSource
		{
			private ContactEntry source;

			public PhotoEntry(ContactEntry _source)
			{
				super(_source.group.displayName, _source.email);
				source = _source;
			}

			@Override
			public byte[] getPhoto()
			{
				// The photo is read only when asked for and goes through the group's cache, so
				// entries of one contact load it once.
				return source.group.loadPhoto();
			}
		}
	}

}
