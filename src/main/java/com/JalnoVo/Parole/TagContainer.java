/*
 * Holds a tagged item's field list and tag frames, each in a StringCodecs holder whose data may
 * move from a temporary store into a persisted holder. mergeFrames performs that move and returns
 * whichever holder now carries the data, clearing the source and marking the node modified when
 * the data moved. resolveLock allows a move only while it holds the lock of the vault's current
 * pending store. shouldKeep reports data still waiting in a temporary store. TagFieldView reads
 * the merged frames and turns entries into Address values by id.
 */
package com.JalnoVo.Parole;

import core.app.hydrate.AccessLock;
import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.Persist.ElementClass;
import app.hydrate.Persist.Extra;
import app.hydrate.Persist.Slot;
import app.hydrate.Persist.Slots;
import app.hydrate.Persist.Transient;
import app.hydrate.StringCodecs;
import app.hydrate.Token;
import app.hydrate.TypedList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

@ElementClass(TagContainer.TagEntry.class)
public class TagContainer extends FieldListNode {

	
	@Slots({
		@Slot,
		@Slot(2)
	})
	StringCodecs<TypedList<TagEntry>> tagFrames;
	@Extra
	StringCodecs<TypedList<TagEntry>> secondaryFrames;
	@Extra
	StringCodecs<TypedList<FieldEdit>> extendedFrames;
	
	String label;
	@Transient private TypedList<FieldEdit> overrideSource;
	@Transient private TypedList<TagEntry> cachedFrames;
	byte version = 1;


	/**
	 * A tag frame pairing a byte id with a string value; the context constructor leaves both at
	 * their defaults.
	 */
	public static class TagEntry {
		byte id;
		String value;
		protected TagEntry (Context3 in) {}
		public TagEntry (byte id, String value) {
			this.id = id;
			this.value = value;
		}
		public byte getId() {
			return id;
		}
		public String getValue() {
			return value;
		}
	}

	protected TagContainer(Context3 pool) {
		super(pool);
	}

	/** A mail taken in from outside, under parent, with no fields, addresses or attachments yet. */
	public TagContainer(Knoten parent) {
		super(parent);
		getFieldListRef().replace(new TypedList<FieldEdit>());
		tagFrames = new StringCodecs<TypedList<TagEntry>>(getFieldListRef().getToken(), new TypedList<TagEntry>());
	}

	@Override
	public short typeId() {
		return 0x102;
	}
	/**
	 * Creates an empty extended holder if needed, moves the field list into it where allowed, and
	 * returns the list from whichever holder kept it.
	 */
	@Override protected TypedList<FieldEdit> loadFieldList() {

		if (extendedFrames == null)
			extendedFrames = new StringCodecs<TypedList<FieldEdit>>(null, null);

		StringCodecs<TypedList<FieldEdit>> sources = mergeFrames(getFieldListRef(), extendedFrames);
		return sources != null ? sources.get() : null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * True when the field list or the tag frames still sit in a temporary store not already held
	 * by their counterpart; the first reference's data is checked only when neither of those is.
	 */
	public boolean hasMissingFrames() {

		boolean primary = shouldKeep(getFieldListRef(), extendedFrames)
				|| shouldKeep(tagFrames, secondaryFrames);

		if (primary)
			return true;

		TypedList<References> blocks = getReferences();
		if (blocks == null || blocks.size() < 1)
			return false;
		StringCodecs<?> pic2 = blocks.get(0).getData();
		return shouldKeep(pic2, null);
	}

	public Collection<Address> listTags() {
		return tagFieldView().listAll();
	}

	public TagFieldView tagFieldView() {
		return new TagFieldView(this);
	}

	/**
	 * Any failure, such as an empty tag list, yields null instead of an exception.
	 */
	public String getTitle() {
		try {
			return getTagList().get(0).getName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the third tag-list entry; a shorter list or any other failure yields null.
	 */
	public String getArtist() {
		try {
			return getTagList().get(2).getName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns sink if frames is empty or the move succeeded, and frames if no lock could be had or
	 * the fork or replace refused. When the sink's pending store already contains frames, frames
	 * is only cleared. The lock taken by resolveLock is released in finally on every path after
	 * it.
	 */
	private <T> StringCodecs<T> mergeFrames (StringCodecs<T> frames, StringCodecs<T> sink) {
		if (StringCodecs.isEmpty(frames))
			return sink;

		if (!StringCodecs.isEmpty(sink)) {
			Token lock = sink.getToken();
			if (lock instanceof PendingStore && ((PendingStore) lock).contains(
					sink, frames)) {
				// Ziel enthält die Quelle bereits
				frames.replace(null);
				markModified();
				return sink;
			}
		}

		PendingStore op = resolveLock(frames);
		if (op == null)
			return frames;

		try {
			// The data is read through a fork and frames is cleared only after sink has taken it,
			// so a refused replace leaves the source intact.
			StringCodecs<T> source = frames.fork();
			if (!source.accepts(op))
				return frames;

			if (!sink.replace(source.get()))
				return frames;

			markModified(); /* Wurde ersetzt */
			frames.replace(null);
			return sink;
		} finally {
			op.lock().release();
		}
	}



	/**
	 * Marks the node modified only when frames accepts the pending store; the lock is released
	 * either way.
	 */
	private void detachSource (StringCodecs<?> frames) {
		PendingStore op = resolveLock(frames);
		if (op == null)
			return;
		try {
			if (!frames.accepts(op))
				return;
			markModified();
		} finally {
			op.lock().release();
		}
	}


	private PendingStore resolveLock (StringCodecs<?> frames) {
		if (frames == null || frames.isReleased())
			return null;
		Token lock;
		// The token is read under the holder's monitor; only a TempStore token makes the frames
		// eligible to move.
		synchronized (frames) {
			lock = frames.getToken();
		}
		if (!(lock instanceof TempStore))
			return null;
		SyncVault vault = getVault();
		if (vault == null)
			return null;
		PendingStore pending = vault.operations.current();
		if (pending == null)
			return null;
		AccessLock root = pending.lock();
		if (root == null)
			return null;
		// The pending store is returned only once its lock is acquired (its caller releases it after
		// the move); any missing link in the chain yields null.
		if (!root.acquire(true))
			return null;
		return pending;
	}


	/**
	 * False when frames is empty, released or not in a TempStore; otherwise true when alternate is
	 * empty or has no pending store, and true when that store does not already contain frames.
	 */
	private boolean shouldKeep (StringCodecs<?> frames, StringCodecs<?> alternate) {

		if (StringCodecs.isEmpty(frames) || frames.isReleased())
			return false;

		if (!(frames.getToken() instanceof TempStore))
			return false;

		if (StringCodecs.isEmpty(alternate))
			return true;

		Token lock = alternate.getToken();
		if (!(lock instanceof PendingStore))
			return true;
		return !((PendingStore) lock).contains(alternate, frames);
	}


	/**
	 * Both holders are created empty first so the merges have a sink. Tag frames are merged only
	 * when no cached list exists, and the first reference's data is detached last.
	 */
	public void prepareFrames () {
		if (extendedFrames == null)
			extendedFrames = new StringCodecs<TypedList<FieldEdit>>(null, null);
		if (secondaryFrames == null)
			secondaryFrames = new StringCodecs<TypedList<TagEntry>>(null, null);
		mergeFrames(getFieldListRef(), extendedFrames);
		if (cachedFrames == null)
			mergeFrames(tagFrames, secondaryFrames);
		TypedList<References> blocks = getReferences();
		if (blocks == null || blocks.size() < 1)
			return;
		detachSource(blocks.get(0).getData());
	}

	/**
	 * Every write also flags the tag frames dirty after the base preparation.
	 */
	@Override
	protected void beforeWrite() {
		super.beforeWrite();
		tagFrames.setDirty(true);
	}




	/**
	 * Reads the fourth tag-list entry; a list of fewer than four entries, a null tag or a kind
	 * other than 4 gives false.
	 */
	public boolean isFlagSet () {
		if (getTagList().size() < 4)
			return false;
		TagList.TagEntry e = getTagList().get(3);
		CardField m = e.getTagOrNull();
		return m == null ? false
				: m.getKind() == 4;
	}

	/**
	 * Same check as isFlagSet, returning the entry's name only when the kind is 4.
	 */
	public String getSecondaryText () {
		if (getTagList().size() < 4)
			return null;
		TagList.TagEntry e = getTagList().get(3);
		CardField m = e.getTagOrNull();
		return m == null ? null
				: m.getKind() == 4 ? e.getName() : null;
	}

	@Override
	protected TagList createHelper() {
		// getSource uses the extended holder's token when it has data and otherwise the field
		// list's; getTags prefers overrideSource and otherwise merges through loadFieldList;
		// accepts refuses every lock.
		return new ProviderTagList(this, new ProviderTagList.TagProvider() {
			@Override
			public void reset() {
				TagContainer.this.getFieldListRef().setDirty(true);
			}

			@Override
			public Token getSource() {
				return (StringCodecs.isEmpty(extendedFrames) ? getFieldListRef() : extendedFrames).getToken();
			}

			@Override
			public TypedList<FieldEdit> getTags() {
				return overrideSource != null ? overrideSource : loadFieldList();
			}

			@Override
			public boolean accepts(Token lock) {
				return false;
			}
		});
	}


	/**
	 * A cached list skips the merge; otherwise the tag frames move into secondaryFrames where
	 * allowed, and the value of whichever holder kept them is returned.
	 */
	public TypedList<TagEntry> getFrameEntries () {
		if (cachedFrames != null)
			return cachedFrames;
		if (secondaryFrames == null)
			secondaryFrames = new StringCodecs<TypedList<TagEntry>>(null, null);
		StringCodecs<TypedList<TagEntry>> merged = mergeFrames(tagFrames, secondaryFrames);
		return StringCodecs.valueOf(merged);
	}

	public class TagFieldView {

		private TypedList<TagEntry> frames;

		/**
		 * Reads the container's frame entries once, at construction.
		 */
		TagFieldView(TagContainer outer) {
			frames = outer == null ? null : outer.getFrameEntries();
		}

		/**
		 * The result lists the id-5 frame first, then valid frames with ids 1 to 3 in stored
		 * order, and the id-6 frame last. The id-6 key is seeded into seen, so a text frame with
		 * the same key is skipped and the image appears once. Any other repeated key is kept only
		 * at its first occurrence.
		 */
		public Collection<Address> listAll() {

			ArrayList<Address> results = new ArrayList<Address>();

			if (!hasFrames())
				return results;

			Address image = getFrame((byte) 6);
			Address intermediate = getFrame((byte) 5);
			HashMap<String, Address> seen = new HashMap<String, Address>();

			if (image != null) {
				String fp = image.getKey();
				seen.put(fp, image);
			}

			addIfNew(intermediate, results, seen);

			Iterator<TagEntry>it = frames.iterator();
			while (it.hasNext()) {
				TagEntry frame = it.next();
				if (!isTextCode(frame.getId()))
					continue;
				addIfNew(new Address(frame.getValue()), results, seen);
			}
			if (image != null)
				results.add(image);
			return results;
		}

		public Address getPrimaryFrame() {
			return getFrame((byte) 6);
		}


		/**
		 * Falls back to the id-9 frame when no valid id-1 frame exists.
		 */
		public Address getPreferredFrame() {
			if (frames == null)
				return null;
			Address preferred = getFrame((byte) 1);
			return preferred == null ?
					getFrame((byte) 9)
					: preferred;
		}

		public boolean hasFrames() {
			return frames != null;
		}

		private void addIfNew(Address frame, ArrayList<Address> results,
				HashMap<String, Address> seen) {

			if (frame == null || !frame.isValid())
				return;

			if (seen.containsKey(frame.getKey()))
				return;

			results.add(frame);
			seen.put(frame.getKey(), frame);
		}

		/**
		 * @return the first valid entry with the given id, or null
		 */
		public Address getFrame(byte whichOne) {

			if (frames == null)
				return null;

			Iterator<TagEntry>it = frames.iterator();
			while (it.hasNext()) {

				TagEntry frame = it.next();
				if (frame.getId() != whichOne)
					continue;
				Address fc = new Address(frame.getValue());
				if (fc.isValid())
					return fc;
			}
			return null;
		}

		private boolean isTextCode(byte code) {
			return code == 1 || code == 2
					|| code == 3;
		}
	}

	@Override protected Knoten.Attachment createAttachment(References inner) {
		return new TagWriteHandler(inner);
	}


	private class TagWriteHandler extends Knoten.Attachment {

		public TagWriteHandler(References inner) {
			super(inner);
		}

		/**
		 * The reference's data is detached from its temporary store before the attachment opens.
		 */
		@Override public AttachmentInfo open() {
			TagContainer.this.detachSource(getReference().getData());
			return super.open();
		}



	}

	/**
	 * The payload is bound to the vault's token, so getVault must be non-null here.
	 */
	@Override protected Knoten.Payload createPayload(byte[] data) {
		Token lock = getVault().getToken();
		return new Knoten.Payload(lock,  new Knoten.Bytes(data));
	}



	/** A record type of the vault format that ParoleMessage registers under number 190. */
	public static class Record190 extends BaseStream {
		protected Record190(Context3 context) {
			super(context, true);
		}
	}
}
