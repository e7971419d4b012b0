package com.JalnoVo.Parole.Android.Tools;

import app.hydrate.SegmentList;
import app.hydrate.WrappedList;

import com.JalnoVo.Parole.BaseListView;
import com.JalnoVo.Parole.Knoten;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import util.func.AttachCallback;

/**
 * The action chosen for each row of a list: 0 none, then 1 to MAX_ACTION (in the mail lists 1
 * read, 2 archive, 3 delete). Rows with an action count as selected. The last row asked about or
 * changed is the focus, whose action position() gives.
 */
public class SelectionState {
	public static final int MAX_ACTION = 3;

	private final LinkedHashMap<Knoten, Integer> actions = new LinkedHashMap<Knoten, Integer>();
	private BaseListView list;
	private Knoten focus;

	/** Runs when a list is attached. */
	public AttachCallback onAttach;
	/** Runs after every change of an action. */
	public AttachCallback onChanged;

	public void attachList(BaseListView list) {
		this.list = list;
		if (onAttach != null) {
			onAttach.run();
		}
	}

	private void changed() {
		if (onChanged != null) {
			onChanged.run();
		}
	}

	public boolean isActive() {
		return !actions.isEmpty();
	}

	public void clear() {
		boolean had = !actions.isEmpty();
		actions.clear();
		if (had) {
			changed();
		}
	}

	/** The action of knoten, 0 for none; knoten becomes the focus. */
	public int indexOf(Knoten knoten) {
		focus = knoten;
		Integer action = knoten == null ? null : actions.get(knoten);
		return action == null ? 0 : action;
	}

	/** The action of the focus. */
	public int position() {
		Integer action = focus == null ? null : actions.get(focus);
		return action == null ? 0 : action;
	}

	public boolean setPosition(Knoten knoten, int action) {
		if (knoten == null) {
			return false;
		}
		focus = knoten;
		action = Math.max(0, Math.min(MAX_ACTION, action));
		Integer old = action == 0 ? actions.remove(knoten) : actions.put(knoten, action);
		if (old != null ? old == action : action == 0) {
			return false;
		}
		changed();
		return true;
	}

	/** Gives knoten the next action, after the last one none again. */
	public boolean toggle(Knoten knoten) {
		if (knoten == null) {
			return false;
		}
		return setPosition(knoten, (indexOf(knoten) + 1) % (MAX_ACTION + 1));
	}

	/**
	 * Gives action to the rows of the attached list from index start up to the focus row.
	 */
	public boolean selectRange(int start, int action) {
		if (list == null || focus == null || action < 1) {
			return false;
		}
		SegmentList<Knoten> items = list.getItems();
		int end = items.indexOf(focus);
		if (end < start) {
			return false;
		}
		Knoten keep = focus;
		for (int i = Math.max(0, start); i <= end; i++) {
			Knoten row = items.get(i);
			if (row != null) {
				actions.put(row, Math.min(MAX_ACTION, action));
			}
		}
		focus = keep;
		changed();
		return true;
	}

	public int countOf(int action) {
		int count = 0;
		for (Integer a : actions.values()) {
			if (a == action) {
				count++;
			}
		}
		return count;
	}

	/** The counts of the actions first to last, in that order. */
	public int[] countsOf(int first, int last) {
		int[] counts = new int[Math.max(0, last - first + 1)];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = countOf(first + i);
		}
		return counts;
	}

	/** The rows of the actions first to last, one list per action. */
	public ArrayList<WrappedList<Knoten>> groupsOf(int first, int last) {
		ArrayList<WrappedList<Knoten>> groups = new ArrayList<WrappedList<Knoten>>();
		for (int action = first; action <= last; action++) {
			WrappedList<Knoten> group = new WrappedList<Knoten>();
			for (Map.Entry<Knoten, Integer> e : actions.entrySet()) {
				if (e.getValue() == action) {
					group.add(e.getKey());
				}
			}
			groups.add(group);
		}
		return groups;
	}

	public int selectedCount() {
		return actions.size();
	}

	public WrappedList<Knoten> selectedItems() {
		WrappedList<Knoten> items = new WrappedList<Knoten>();
		for (Iterator<Knoten> it = actions.keySet().iterator(); it.hasNext(); ) {
			items.add(it.next());
		}
		return items;
	}
}
