package com.JalnoVo.Android.Widget;

import app.data.ListVisitor;
import app.data.OperationList;

/**
 * A pass over a list's entries in order (LazyListView's measure and layout passes): onStart, then
 * onItem for each entry at index until it returns false, then onEnd. removeCurrent drops the
 * entry at index from the list.
 */
public abstract class ItemVisitor<T> implements ListVisitor<T> {

	protected int index;
	private OperationList<T> list;

	@Override
	public void visit(OperationList<T> list) {
		this.list = list;
		onStart();
		for (index = 0; index < list.size(); index++) {
			int size = list.size();
			if (!onItem(list.get(index)))
				break;
			// A removed entry moves the next one to this index.
			if (list.size() < size)
				index--;
		}
		onEnd();
		this.list = null;
	}

	protected void onStart() {
	}

	protected abstract boolean onItem(T item);

	protected void onEnd() {
	}

	protected void removeCurrent() {
		if (list != null && index >= 0 && index < list.size())
			list.remove(index);
	}
}
