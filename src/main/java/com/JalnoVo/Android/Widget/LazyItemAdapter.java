/*
 * Binds an OperationList to a LazyItemsView and drives the view's busy state from the list's flush
 * hooks. setSource attaches a fresh ItemCache observer to each new source. While that observer is
 * current and a view is attached, it posts invalidateLayout(true) when onDirtyFlush runs, and
 * invalidateLayout(false) on the first onFlush after modCount changes. It also remembers inserted
 * items, so containsCached can tell whether an item arrived since the last clearItems. Views come
 * from the getLayoutId and bind methods that subclasses supply.
 */
package com.JalnoVo.Android.Widget;

import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import app.data.ListBase;
import app.data.OperationList;

public abstract class LazyItemAdapter<V, W extends View> {

	// watches the source and remembers up to 100 inserted items
	private class ItemCache extends ListBase<V> {
		private ArrayList<V> cache = new ArrayList<V>();

		@Override
		protected V removeAt(int i) {
			return null;
		}

		@Override
		protected V replaceAt(int index, V item) {
			return null;
		}

		@Override
		protected void deleteAt(int index) {
		}

		@Override
		protected void swapElements(int index1, int index2) {
		}

		@Override
		protected void moveElement(int index1, int index2) {
		}

		@Override
		protected void clearAll() {
		}

		/**
		 * The modCount seen at the last busy-clearing flush; repeat flushes with no change in
		 * between leave the busy state alone.
		 */
		private int flushedCount;

		@Override
		protected void onFlush() {
			super.onFlush();
			// A replaced observer no longer toggles the view's busy state.
			if (observer != this) return;
			// Every read of the source flushes it; only a flush after a change ends an update.
			if (modCount == flushedCount) return;
			flushedCount = modCount;
			setBusy(false);
		}

		@Override
		protected void onDirtyFlush() {
			super.onDirtyFlush();
			if (observer != this) return;
			setBusy(true);
		}

		@Override
		protected void insertAt(int i, V item) {
			// The index is ignored and items are appended in arrival order; after 100 entries,
			// later inserts go unrecorded until flush empties the cache.
			if (cache.size() < 100) {
				cache.add(item);
			}
		}

		public void flush() {
			cache.clear();
		}

		public boolean containsInserted(Object item) {
			return cache.contains(item);
		}
	}

	private OperationList<V> source;
	LazyItemsView listView;
	private ItemCache observer;

	private Runnable clearBusyTask = new Runnable() {
		@Override
		public void run() {
			if (listView == null) return;
			listView.invalidateLayout(false);
		}
	};

	private Runnable setBusyTask = new Runnable() {
		@Override
		public void run() {
			if (listView == null) return;
			listView.invalidateLayout(true);
		}
	};

	public OperationList<V> getSource() {
		return source;
	}

	public void setSource(OperationList<V> items) {
		if (source == items) return;

		if (source != null) {
			// The previous observer is replaced below, so old sources stop toggling busy state.
			source.shareWith(observer);
		}

		observer = null;

		source = items;
		if (listView != null) {
			listView.setSource(source);
		}

		if (source != null) {
			observer = new ItemCache();
			observer.bindIdentity(source);
		}
	}

	void attach(LazyItemsView view) {
		listView = view;
	}

	public boolean containsCached(Object item) {
		if ((observer != null)
				&& observer.containsInserted(item))
		{
			return true;
		}
		return false;
	}

	protected W createView(V viewItem) {
		// Requires attach to have set listView; the inflated root must be of type W or the
		// unchecked cast fails where the result is used.
		View v = LayoutInflater.from(listView.getContext()).inflate(
				getLayoutId(viewItem), listView, false);
		return (W) v;
	}

	public void bindView(View v, Object viewItem) {
		if (v == null) return;
		bind((W) v, (V) viewItem);
	}

	private void setBusy(boolean busy) {
		if (listView == null) return;
		listView.post(busy ? setBusyTask : clearBusyTask);
	}

	protected abstract int getLayoutId(V viewItem);

	protected abstract void bind(W view, V viewItem);

	public void clearItems() {
		if (observer == null) return;
		observer.flush();
	}
}
