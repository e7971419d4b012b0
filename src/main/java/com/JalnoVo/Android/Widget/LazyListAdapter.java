/*
 * Mirrors an OperationList into a LazyListView. setSource binds the ListRefreshScheduler dataSet
 * to the list, and the binder WrapperList follows dataSet's public list, turning each item into a
 * view through the factory built in the constructor. The factory calls getView, adds new
 * parentless views to listView and copies its move mode into them. Changes to dataSet post a
 * coalesced refresh to listView, which requests layout and, for reorders and replacements, an
 * animated refresh. attach must run before any view is created, since createView inflates against
 * listView.
 */
package com.JalnoVo.Android.Widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.data.OperationList;
import app.data.PlaceholderList;
import app.data.WrapperAdapter;
import app.data.WrapperList;
import util.func.ListFlusher;

public abstract class LazyListAdapter<V, W extends View> {

	private ListRefreshScheduler dataSet = new ListRefreshScheduler();
	private WrapperList<V, W> binder;
	LazyListView listView;
	private OperationList<V> source;

	protected LazyListAdapter() {
		WrapperAdapter<V, W> factory;
		factory = new WrapperAdapter<V, W>() {
			@Override
			public W adapt(V item, W view) {
				W v = getView(item, view, listView);
				// Only a view other than the one passed in needs adding; a view already held by
				// another parent is refused with an exception.
				if ((view != v) && (v != null)) {
					ViewParent p = v.getParent();
					if (p == null) {
						listView.addItemView(v);
					} else if (p != listView) {
						throw new IllegalStateException();
					}

					if (v instanceof MoveModeView) {
						((MoveModeView) v).setMoveMode(listView.isMoveMode());
					}
				}
				return v;
			}

			@Override
			public V get(W view) {
				return getItem(view);
			}
		};

		binder = new WrapperList<V, W>(factory);
		binder.bindIdentity(dataSet.publicList);
	}

	public void setMoveMode(final boolean moveMode) {
		binder.forEachItem(new ListFlusher<W>() {
			@Override
			public void accept(W item) {
				if (item instanceof MoveModeView) {
					((MoveModeView) item).setMoveMode(moveMode);
				}
			}
		});
	}

	protected W getView(V source_item, W view, ViewGroup parent) {
		// A null item hides a recycled view after binding null into it, or yields no view at all
		// when none was passed.
		if (source_item == null) {
			if (view == null) return null;
			bind(view, null);
			view.setVisibility(View.GONE);
			return view;
		}

		if (view == null) {
			view = createView(source_item);
		}
		view.setVisibility(View.VISIBLE);
		bind(view, source_item);
		return view;
	}

	protected W createView(V source_item) {
		View v = LayoutInflater.from(listView.getContext()).inflate(
				getLayoutId(source_item),
				listView, false);
		return (W) v;
	}

	protected abstract void bind(W view, V source_item);

	protected abstract V getItem(W view);

	protected abstract int getLayoutId(V source_item);

	public OperationList<V> getSource() {
		return source;
	}

	public void setSource(OperationList<V> items) {
		dataSet.bindIdentity(items);
		source = items;
	}

	void attach(LazyListView view) {
		listView = view;
		// Clearing the pending flag lets the next change post again to the new view; detaching
		// also flushes the binder's views.
		dataSet.cancelRefresh();
		if (view == null) {
			binder.flush();
		}
	}

	public PlaceholderList<V> getDataSet() {
		return dataSet;
	}

	public W getViewAt(int location) {
		return binder.wrapperView.get(location);
	}

	protected void refresh(boolean animate) {
		if (listView == null) return;

		if (animate) {
			listView.requestRefresh();
		}

		listView.requestLayout();
		listView.invalidate();
	}

	public int getCount() {
		return dataSet.size();
	}

	// posts at most one pending refresh to the list view at a time
	private class ListRefreshScheduler extends PlaceholderList<V> {

		@Override
		protected void onReorder() {
			super.onReorder();
			scheduleRefresh(true);
		}

		@Override
		protected void flush() {
			super.flush();
			scheduleRefresh(false);
		}

		// An item set again at its place: its row shows it anew.
		@Override
		protected V replaceAt(int index, V value) {
			super.replaceAt(index, value);
			scheduleRefresh(true);
			return null;
		}

		private long lastRefreshTime;
		private boolean refreshPending = false;
		private boolean refreshRequested = false;
		private Runnable refreshTask = new Runnable() {
			@Override
			public void run() {
				boolean refreshAnimation;
				synchronized (refreshTask) {
					refreshPending = false;
					refreshAnimation = refreshRequested;
					refreshRequested = false;
				}
				refresh(refreshAnimation);
			}
		};

		public void cancelRefresh() {
			synchronized (refreshTask) {
				refreshPending = false;
			}
		}

		private void scheduleRefresh(boolean forceRefresh) {
			long now = System.currentTimeMillis();
			synchronized (refreshTask) {
				// Animated requests accumulate by OR until the posted task consumes them, so one
				// animated change makes the whole batch animate.
				refreshRequested |= forceRefresh;

				// a pending refresh older than 10 ms is posted again
				if (now - lastRefreshTime > 10) {
					refreshPending = false;
				}

				if (refreshPending) return;

				if (listView == null) return;

				// If post fails, the flag stays clear so a later change retries.
				if (!listView.post(refreshTask)) return;

				refreshPending = true;
				lastRefreshTime = now;
			}
		}
	}
}
