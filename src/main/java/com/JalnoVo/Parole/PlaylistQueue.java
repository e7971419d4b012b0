/*
 * Builds a display queue from a playlist's stored tracks and keeps the stored list in step when
 * rows are moved. The owner is held through a domain reference, and a node that its vault holds in
 * a fixed slot supplies the stored tracks. The step chain starts at primaryPlan, which empties the
 * queue. fallbackPlan then refills the queue in reverse order and hands it to trackCache. The
 * nested handler maps each moved row back to its stored track and commits the new order.
 */
package com.JalnoVo.Parole;

import core.app.data.ListUpdater;
import app.hydrate.ObjectDomain;
import app.hydrate.SegmentList;
import app.hydrate.WrappedList;
import core.app.threads.Step;
import java.util.ArrayList;
import java.util.Iterator;

public class PlaylistQueue extends BaseListView {
	
	private ListUpdater<Knoten> trackCache = new ListUpdater<Knoten>();
	private ObjectDomain.Ref<Knoten> sourceHandle;
	private ArrayList<Knoten> queue;
	
	
	/**
	 * Once release has cleared sourceHandle the chain ends here; otherwise the queue is emptied
	 * before control passes to the refill step.
	 */
	private final Step primaryPlan = new Step() {
		@Override
		public Step next() {
			if (sourceHandle == null)
				return null;
			queue.clear();
			if (sourceHandle == null)
				return buildPlan();
			return fallbackPlan;	
		};
	};
	
	private final Step fallbackPlan = new Step() {
		@Override
		public Step next() {
			collectReadyTracks();
			return buildPlan();
		}
	};

	public PlaylistQueue(Knoten owner ) {
		super(owner.getVault(), new PlaylistMoveHandler());
		((PlaylistMoveHandler) handler).owner = this;
		queue = new ArrayList<Knoten>();
		this.sourceHandle = ObjectDomain.refOf(owner);
		
	}
	
	/**
	 * Each valid track is inserted at index 0, so stored [A, null, B] becomes queue [B, A]; a null
	 * or invalid entry is skipped and leads to one markInvalid call on the root after the loop.
	 */
	private void collectReadyTracks() {

		WrappedList<Knoten> refs = currentTracks();
		if (refs == null || refs.size() < 1)
			return;
		boolean missing = false;

		Iterator<Knoten> iter = refs.iterator();
		while (iter.hasNext()) {
			Knoten track = iter.next();
			if (track == null || !track.isValid()) {
				missing = true;
				continue;
			}
			queue.add(0, track); /* Immer vorne anhängen */
		}
		
		if (missing) resolveRoot().markInvalid();	/* Dann müssen wir ihm wohl mal sagen das wir ein ungültiges tracks fileld haben */
		return;
	}

	/**
	 * Returns null after release or when the handle resolves to no vault.
	 */
	private Knoten resolveRoot() {
		ObjectDomain.Ref<Knoten> handle = sourceHandle;
		if (handle == null)
			return null;
		SyncVault vault = ParoleMessage.entityFromHolder(handle);
		if (vault == null)
			return null;
		return vault.getSlot(22);
	}

	private WrappedList<Knoten> currentTracks() {
		Knoten root = resolveRoot();
		return root == null ? null : root.getItems();
	}

	/**
	 * Hands the current queue and the move handler to trackCache; the step it returns continues
	 * the chain.
	 */
	private Step buildPlan() {
		return trackCache.update(
				handler,
				queue,
				null);
	}

	@Override
	public void reset() {
		super.reset();
		queue.clear();
	}
	@Override
	public void release() {
		super.release();
		sourceHandle = null;
	}

	@Override
	protected Step firstStep() {
		return primaryPlan;
	}
	
	private static class PlaylistMoveHandler extends SegmentList<Knoten> {

		public PlaylistQueue owner;
		
		/**
		 * Row indices refer to the reversed queue, not the stored list: with stored [A, X, B], X
		 * invalid, the queue is [B, A], so moving row 0 to row 1 moves stored 2 to 0. Equal or
		 * out-of-range indices, or a row whose track is no longer stored, leave everything
		 * unchanged.
		 */
		@Override
		public void moveRange(int fromIndex, int toIndex, boolean cascade) {
			WrappedList<Knoten> tracks = owner.currentTracks();
			if (tracks == null)
				return;
			if (fromIndex == toIndex)
				return;
			ArrayList<Knoten> rows = owner.queue;
			if (fromIndex < 0 || fromIndex >= rows.size())
				return;
			if (toIndex < 0 || toIndex >= rows.size())
				return;
			// The queue shows only the valid stored tracks in reverse, so each row is looked up by its track.
			int from = storedIndex(tracks, rows.get(fromIndex));
			int to = storedIndex(tracks, rows.get(toIndex));
			if (from < 0 || to < 0)
				return;
			tracks.moveRaw(from, to);
			owner.resolveRoot().commitOrder();
		}

		/**
		 * Compares by identity, so a distinct but equal track object is not found and yields -1.
		 */
		private static int storedIndex(WrappedList<Knoten> tracks, Knoten track) {
			Iterator<Knoten> iter = tracks.iterator();
			for (int i = 0; iter.hasNext(); i++) {
				if (iter.next() == track)
					return i;
			}
			return -1;
		}

		@Override
		public boolean canMove(int fromIndex, int toIndex, boolean cascade) {
			return true;
		}

		@Override
		public boolean canRemove(int index) {
			return true;
		}
		
		
		
	}

}
