package com.JalnoVo.Android.Widget;

/**
 * The slots of a list's entries while one entry is dragged from one slot to another: the entries
 * in between move up or down by one.
 */
public class ItemPositions {

	private int from = -1;
	private int to = -1;

	public void setMove(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public void reset() {
		from = to = -1;
	}

	public float offsetOf(int index) {
		if (from < 0 || index == from)
			return index;
		if (from < to && index > from && index <= to)
			return index - 1;
		if (to < from && index >= to && index < from)
			return index + 1;
		return index;
	}
}
