package com.JalnoVo.Parole;

import android.util.Log;
import app.hydrate.Token;
import app.hydrate.TypedList;
import util.core.StringUtils;

/**
 * Used to define a TagList in terms of product/service that can deliver a set 
 * of FieldEdit instances.
 */
public class ProviderTagList
	extends TagList
{
	/**
	 * creates basic wrapper exposing raw Field values to the editing context.
	 **/
	public class ProviderTagEntry
		extends TagEntry
	{	
		public final FieldEdit tag;
		
		ProviderTagEntry(FieldEdit orig)
		{
			tag = orig;
		}
		

		public CardField getTag()
		{
			return tag.getField();
		}

		protected String getDefaultName()
		{
			return tag.value;
		}

		protected boolean hasDefaultName()
		{
			return tag.value != null;
		}

		protected boolean save()
		{
			if (! named)
			{
				return false;
			}

			// Re-entering the current value is not a change and does not count as an update.
			if (StringUtils.equal(tag.value, cachedName))
			{	// trivial modification
				return false;
			}
			tag.value = cachedName;
			return true;
		}

        boolean isBlank()
        {
        	// An edit that sets null or an empty string marks the entry for removal on commit.
        	String full = (named) ? cachedName : tag.value;
        	return StringUtils.isEmpty(full);
        }

        /**
         * performed after creating this entry from a static tag,
         * so that this entry holds the value of the FieldEdit instance
         * as an edit
         */
        void detach()
        {
	        named = true;
	        cachedName = tag.value;

	        // Clearing the value makes the next save see a difference, so an appended entry is
	        // always written on commit.
	        tag.value = null;
        }
	}

	/**
	 * object providing tag data, and may accept updates.
	 */
	public interface TagProvider
	{	
		/**
		 * updates internal state after the source was committed and
		 * could be replaced.
		 */
		public void reset();

		/**
		 * called whenever the collating target may have changed
		 * and may set the dirty state of the provider, if the source
		 * is not identical to the underlying source.
         *
		 * @return true when changed source endpoint replaced locally recognized value
		 */		
		public boolean accepts(Token source);

		/**
		 * @return Token providing tag data
		 */
		public Token getSource();

		/**
		 * @return access list of tag fields
		 */		
		public TypedList<FieldEdit> getTags();
	}

	private boolean loaded;
	private TagProvider provider;
	private TypedList<FieldEdit> tags;

	/**
	 * empty provider for safe handling
	 */
	public static final TagProvider EMPTY_PROVIDER =
		new TagProvider()
		{
			public void reset()
			{
				// ignored
			}

			public boolean accepts(Token source)
			{
				return false;
			}

			public Token getSource()
			{
				return null;
			}

			public TypedList<FieldEdit> getTags()
			{
				return null;
			}
		};


	/**
	 * construct list from default tag set
	 */
	ProviderTagList(Knoten store, TagProvider provider)
	{
		super(store);
		this.provider = provider;
		// Substituting the empty provider keeps calls to the provider from being null checks.
		if (this.provider == null)
		{
			this.provider = EMPTY_PROVIDER;
		}
	}
	

	/**
	 * basic service to query the source. operation status is not dealt with
	 * (only errors)
	 */	
	private boolean isSourceReady()
	{
		Token source = provider.getSource();
		return (source != null) && source.isUsable(true);
	}


	/**
	 * obtains underlying store endpoint and decides
	 * if list has to be invalidated or not.
	 */
	private void syncFromStore()
	{
		SyncVault mux = store.getVault();
		if (mux == null)
		{
			return;
		}
		// Without a valid endpoint dirty stays set, so ensureLoaded keeps the current entries and
		// edits.
		if (! mux.hasValidEndpoint())
		{
			// keep state of the tags
			return;
		}
		// can re-read the actual state
		dirty = false;
		loaded = true;
	}

	boolean accepts(Token update)
	{
		return provider.accepts(update);
	}
	
	
	/**
	 * If the received tags don't match, creates a new tag collation (entails that
	 * the &quot;dirty indication&quot; of edits is reset).
	 *
	 * @param tags source list of tag fields
	 * @return true if new collation was created
	 */
	public boolean replaceTags(Iterable<FieldEdit> tags)
	{
		if (tags == null)
		{
			return false;
		}
		ensureLoaded();


		if (! isSourceReady())
		{
			return false;
		}

		// Null tags mean the provider delivered nothing, so no collation exists to replace.
		if (this.tags == null)
		{
			return false;
		}

		// check copy
		if (sameTags(tags))
		{
			return false;
		}
		// Entries, selection and tags are rebuilt together so positions in items and tags keep
		// matching.
		items.clear();
		selected = null;
		this.tags.clear();

		for (FieldEdit item:tags)
		{
			// generate defaulting wrappers
			ProviderTagEntry value = new ProviderTagEntry(item);
			items.add(value);
			this.tags.add(item);			
		}

		// update entry state, set initial if available
		chooseDefault();

		// content may have been changed now
		super.markChanged();
		return true;
	}
	

	protected void ensureLoaded()
	{
		// While a load is outstanding, each access asks the store whether the entries can be
		// re-read.
		if (this.dirty && ! this.loaded)
		{
			syncFromStore();
		}
		if (this.dirty)
		{
			return;
		}
		this.items.clear();
		this.selected = null;
		// Set before the provider is asked, so a null or failing tag list does not cause a reload
		// on every access.
		this.dirty = true;

		// fill content
		tags = provider.getTags();
		if (tags == null)
		{
			// not provided
			return;
		}
		SyncVault mux = store.getVault();
		if (mux != null)
		{
			// loaded is only set when the vault has a valid endpoint; otherwise later accesses
			// check syncFromStore again.
			this.loaded = mux.hasValidEndpoint();
		}

		try
		{
			// A failure while filling keeps the entries added so far.
			for (FieldEdit item:tags)
			{
				items.add(new ProviderTagEntry(item));
			}
		}
		catch(Exception x)
		{
			Log.e("kfl", "fill", x);
		}
		chooseDefault();
	}
	

	/**
	 * commits the edits and resets the provider if something changed
	 * 
	 * @return true if something changed
	 */
	public boolean commit(boolean zip)
	{
		boolean updated = super.commit(zip);
		if (! updated)
		{
			return false;
		}

		// update base list
		provider.reset();
		return true;
	}
	
	
	/**
	 * accesses field at position &i
	 *
	 * @return field
	 */
	public FieldEdit getTag(int i)
	{
		// Positions match get(i) only while items and tags are changed together.
		return tags.get(i);
	}


	/** 
	 * @return true if the given <i>ordered</i> tag collation contains identical
	 * 		fields to the loaded collation
	 */
	public boolean sameTags(Iterable<FieldEdit> collation)
	{
		if (collation == null)
		{
			// no changes
			return false;
		}

		if (tags == null)
		{	
			// not a transfer
			return false;
		}
		int count = tags.size();

		// check tags, they must match precisely
		
		int p = 0;
		for (FieldEdit item:collation)
		{
			// A longer collation than the loaded tags never matches.
			if (p >= count)
			{
				return false;
			}

			// check mismatch as soon since value can come incomplete
			if (!item.sameAs(tags.get(p)))
			{
				return false;
			}
			++p;
		}

		// check if all fields received
		return (p == count);
	}	

	/**
	 * for write access, falls back to the store's current endpoint
	 * if the own source is not usable
	 */
	public boolean hasCurrent(boolean writable)
	{
		boolean result = super.hasCurrent(writable);
		if (result || ! writable)
		{
			return result;
		}

		SyncVault mux = store.getVault();
		if (mux == null)
		{
			return false;
		}
		Token current = mux.getEndpoint(false);
		if (current == null)
		{
			return false;
		}

		// Write access then depends on the provider accepting the store's endpoint as its source.
		return accepts(current);
	}
	
	/**
	 * @return Token providing tag data
	 */
	public Token getSource()
	{
		return provider.getSource();
	}

	/**
	 * appends the edit as a new entry at the end of the list
	 * @param value edit to append
	 * @return the new entry
	 */
	private TagEntry appendEdit(FieldEdit value)
	{
		ProviderTagEntry item = new ProviderTagEntry(value);
		// defer value to avoid index conversions
		item.detach();
		
		items.add(item);
		// Items and tags grow together so index i refers to the same field in both.
		tags.add(value);
		if ((selected == null) &&
			item.isAvailable())
		{
			selected = item;
		}

		super.beginUpdate();
		return item;
	}


	/**
	 * copies value to the end of the list.
	 *
	 * @param tag char tag value
	 * @return null if the source is not ready or no tags are loaded
	 */
	public TagEntry addNamed(String tag, String value)
	{
		if (! isSourceReady())
		{
			return null;
		}
		ensureLoaded();

		if (tags == null)
		{
			return null;
		}

		FieldEdit created = new FieldEdit();
		created.getField().key = tag;

		created.getField().setFormat(store.getDefaultFormat());
		created.value = value;
		
		return appendEdit(created);
	}

	/**
	 * @return actual tag-based item later contained in the list
	 */
	public TagEntry addEntry(CardField tag, String value)
	{
		// raw input where caller took care of correct storage value
		if (tag == null)
		{
			return null;
		}
		if (! isSourceReady())
		{
			return null;
		}
		ensureLoaded();

		if (tags == null)
		{
			return null;
		}

		// copy tag to avoid issues with field edits
		CardField modified = new CardField(tag);
		FieldEdit updated = new FieldEdit(modified, value);
		return appendEdit(updated);
	}	
	

	/**
	 * copies entry to the end of the list.
	 *
	 * @param value known tag
	 * @return null if the entry has no value or the list cannot be extended
	 */
	public TagEntry addItem(TagEntry value)
	{
		if (value == null)
		{
			return null;
		}

		if (! isSourceReady())
		{
			return null;
		}

		// get state first to avoid redundant conversion from default value
		String data = value.getName();
		// A null value, edited or default, is not copied.
		if (data == null)
		{	
			return null;
		}

		ensureLoaded();

		if (tags == null)
		{
			return null;
		}
		return appendEdit(new FieldEdit(value.getTag(), data));
	}

}
