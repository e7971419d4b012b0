/*
 * Stores a track's order of references and reconciles it with a requested order. applyOrder wraps
 * the request in an OrderSolver and enqueues it. When the solver runs, it moves entries with
 * moveRange until the order matches, provided both lists hold the same positive keys. Flushes
 * notify the owning track and its vault, and the serializer writes only the segment-list state.
 */
package com.JalnoVo.Parole;

import util.func.AttachCallback;
import app.hydrate.Context3;
import app.hydrate.Input;
import app.hydrate.ObjectDomain;
import app.hydrate.ObjectWriter;
import app.hydrate.Persist.Transient;
import app.hydrate.ReferenceMode;
import app.hydrate.SegmentList;
import app.core.hydrate.SerializerBase;
import java.util.ArrayList;

/**
 * Zwischenspeicher für die Track-Reihenfolge
 */
public class TrackOrderSync extends SegmentList<Knoten> {
	
	@Transient
	Knoten track;
	@Transient
	protected int lastSeenIndex;
	
	private class OrderSolver implements AttachCallback {
		private ObjectDomain.Ref<Knoten>[] items;
		ArrayList<Integer> order;
		public boolean changed = false;
		private boolean alternate;
		
		public OrderSolver(ObjectDomain.Ref<Knoten>[] items, boolean alternate) {
			this.items = items;
			this.alternate = alternate;
		}

		ArrayList<Integer> firstHeights = new ArrayList<Integer>();
		ArrayList<Integer> secondHeights = new ArrayList<Integer>();
		
		/**
		 * Removes the head of first and one equal value from second, so both candidate lists
		 * shrink together.
		 */
		private int takeFirst(ArrayList<Integer> first,
				ArrayList<Integer> second) {
			int remove = first.remove(0);
			second.remove(second.indexOf(remove));
			return remove;
		}

		/**
		 * Searches order only from minPos onward, since earlier positions are already settled.
		 */
		private int indexFrom(int value, int minPos) {
			for (int pos=minPos;pos<items.length; pos++) {
				if (order.get(pos) == value)
					return pos;
			}
			return -1;
		}
		
		/**
		 * Stops without moving anything on a length mismatch, a null or non-positive key,
		 * identical orders, or a key found in only one list. With alternate false, current [10,
		 * 20, 30] and requested [30, 10, 20]: 30 is found at 2 and moved to 0, then 10 and 20 are
		 * already in place.
		 */
		@Override
		public void run() {
			int i;
			if (items == null || items.length != count())
				return;

			/* Erst prüfen, ob sich die Reihenfolge überhaupt unterscheidet */
			boolean change = true;
			
			ObjectDomain.Ref<Knoten>[] tracks = toSegmentArray();
			for (i=0; i< tracks.length; i++) {
				if (tracks[i] == null)
					return;
				if (tracks[i].getKey() <=0)
					return;
				firstHeights.add(tracks[i].getKey());
				if (items[i] == null)
					return;
				if (items[i].getKey() <= 0)
					return;
				secondHeights.add(items[i].getKey());				
				change &= items[i].getKey() == tracks[i].getKey();
			}
			
			if (change)
				return;
			
			// Prüfe ob irgendwelche unbekannten Tracks drin sind.
			for (i=0;i<tracks.length;i++) {
				if (firstHeights.indexOf(secondHeights.get(i)) < 0)
					return;
				if (secondHeights.indexOf(firstHeights.get(i)) < 0)
					return;
			}

			// Einträge abwechselnd aus beiden Listen nehmen und an ihre Stelle verschieben
			order = new ArrayList<Integer>(firstHeights);
			boolean first = true;
			
			for (i=0;i< items.length; i++) {
				int track;
				// With alternate set, picks switch between the current and requested lists;
				// otherwise every pick comes from the requested list.
				if (first && alternate)
					track = takeFirst(firstHeights, secondHeights);
				else
					track = takeFirst(secondHeights, firstHeights);
				first = !first;
				
				int pos = indexFrom(track, i);
				if (pos < 0)
					break;
				if (pos != i) {	// Dann müssen wir diese jetzt tauschen
					changed = true;
					moveRange(pos, i, true);
					// order mirrors moveRange so later indexFrom lookups see the shifted
					// positions, e.g. moving pos 3 to 1 shifts old 1 and 2 to 2 and 3.
					order.add(i,order.remove(pos));
				}
			}
			
			
		}
		
	}
	
	
	protected TrackOrderSync(Context3 in) {
	}
	
	@Override
	protected void onFlush() {
		super.onFlush();
		if (track == null)
			return;
		// Compares modCount with the last value seen, so a flush with no change since the previous
		// one notifies nobody: 5 after 4 notifies once, and a second flush at 5 does not.
		if (modCount == lastSeenIndex)
			return;
		lastSeenIndex = modCount;
		track.onOrderChanged();
		SyncVault root = track.getVault();
		if (root == null)
			return;
		root.notifyChanged();
	}
	
	/**
	 * Journals and reports the track's state on every dirty flush, with no modCount check.
	 */
	@Override
	protected void onDirtyFlush() {
		super.onDirtyFlush();
		// track is used without a null check here, unlike onFlush.
		SyncVault root = track.getVault();
		if (root != null) {
			root.journalUpdated(track);
			root.notifyNodeState(track);
		}
	}
	
	public TrackOrderSync() {
	}

	/**
	 * Registered as type 22 with value references. The parent field carries the segment-list data,
	 * and read adds nothing, so the transient track and lastSeenIndex keep their defaults after
	 * loading.
	 */
	public static class TrackOrderSyncSerializer extends SerializerBase<TrackOrderSync> {

		public TrackOrderSyncSerializer() {
			super((short) 22, TrackOrderSync.class);
			setReferenceMode(ReferenceMode.VALUEREFERENCE);
		}

		@Override
		protected void initFields() {
			setParent(field((short) -35, SegmentList.class));
		}
		
		@Override public void write (ObjectWriter out, TrackOrderSync tls) {
			if (tls == null)
				throw new NullPointerException();
			getParent().serializer().writeValue(out, tls);
		}

		@SuppressWarnings("static-access")
		@Override protected TrackOrderSync create(Input in) {
			return new TrackOrderSync(in.context);
		}

		@Override
		protected void read(Input in, TrackOrderSync l) {
		}

	}

	/**
	 * Übernimmt die gewünschte Reihenfolge, soweit sie aus denselben Tracks besteht.
	 * @return true, wenn Einträge verschoben wurden
	 */
	boolean applyOrder(ObjectDomain.Ref<Knoten>[] newOrder, boolean mode) {
		if (newOrder == null)
			return false;
		OrderSolver solv = new OrderSolver(newOrder,mode);
		super.enqueue(solv);
		// Returns changed as it stands when enqueue returns; it is true only if the solver has
		// already run and moved an entry by then.
		return solv.changed;
	}
	
}
