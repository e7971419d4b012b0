package com.JalnoVo.Android.Widget;

/**
 * Where a moved list item lands: the entry it is dropped at and whether it goes before or after
 * that entry.
 */
public class ItemPosition {

	public static final int BEFORE = -1;
	public static final int AFTER = 1;

	public final int targetIndex;
	public final int placement;

	private ItemPosition(int targetIndex, int placement) {
		this.targetIndex = targetIndex;
		this.placement = placement;
	}

	/**
	 * The drop of the entry at from onto slot index of a list of size entries: moved down, it
	 * lands after the entry at index; moved up, after the entry above index (before the first one
	 * at the top), as the list shows it while moving. before (the drop point lies before the
	 * slot's middle) does not change that. Null when the entry stays where it is or the slot is
	 * outside the list.
	 */
	public static ItemPosition of(int size, int from, int index, boolean before) {
		if (index < 0 || index >= size || index == from)
			return null;
		if (index < from)
			return index > 0 ? new ItemPosition(index - 1, AFTER) : new ItemPosition(0, BEFORE);
		return new ItemPosition(index, AFTER);
	}
}
