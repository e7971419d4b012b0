/*
 * A list row whose record, checked, selection and scroll state all live in the KnotenInfoZeile
 * child, which onFinishInflate finds by id. Header clicks go to onTap, which asks the nearest
 * LazyListView ancestor to select this row. The default layout places every child over the whole
 * row, and the default measure takes the largest child size. Subclasses reuse addStackMenuItem for
 * their context menus.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.Toast;

import util.func.AttachCallback;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.ListItemAction;
import com.JalnoVo.Android.Widget.SeekableReader;
import com.JalnoVo.Android.Widget.SelectableItem;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Video.R;

public class KnotenZeileBase extends ViewGroup
	implements Checkable,SeekableReader, SelectableItem, ListItemAction {

	/**
	 * Set only in onFinishInflate outside edit mode. Every delegating method dereferences it
	 * without a null check.
	 */
	protected KnotenInfoZeile knotenInfo;
	/**
	 * The top edge from the previous layout pass, compared with the next one to see whether the
	 * row has moved.
	 */
	private int lastTop;

	public KnotenZeileBase(Context context) {
		this(context,null);
	}
	
	public KnotenZeileBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public KnotenZeileBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public float getScrollFor(float pos) {
		return knotenInfo.getScrollFor(pos);
	}

	@Override
	public void refresh() {
		knotenInfo.refresh();
	}

	// notify that the item has been pressed
	public void onTap() {
		// Only an unselected row asks the list to select it, so tapping a row that is already
		// selected does nothing here.
		if (!knotenInfo.isSelected()) {
			LazyListView list = getListView();
			if (list != null)
				list.selectView(this);
		}
	}

	/** The list that shows this row, or null. */
	protected LazyListView getListView() {
		// Walks through every ancestor, not just the direct parent, so the row is still found when
		// wrapper views sit between it and the list.
		for (ViewParent p = getParent(); p != null; p = p.getParent())
			if (p instanceof LazyListView)
				return (LazyListView) p;
		return null;
	}

	@Override
	public void beforeMeasure() {
	}
	
	public Knoten getKnoten() {
		return knotenInfo.getKnoten();
	}

	@Override
	public boolean isChecked() {
		return knotenInfo.isChecked();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout editor has no real child with this id, so the lookup and the listener are
		// skipped there.
		if (isInEditMode()) return;
		knotenInfo = (KnotenInfoZeile) findViewById(R.id.trl_knoten);
		knotenInfo.setOnHeaderClickedListener(new AttachCallback() {
			@Override
			public void run() {
				onTap();
			}
		});
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		// Preferences are reread only when the top edge changes. lastTop starts at 0, so a first
		// layout at t=0 skips the reread, and a later layout at t=48 triggers it.
		if (lastTop != t && knotenInfo != null) {
			knotenInfo.readPreferences();
		}
		lastTop = t;

		int count = getChildCount();
		for (int i=0;i<count;i++) {
			View child = getChildAt(i);
			// Each child gets the full row bounds, so the children overlap.
			child.layout(0, 0, width, height);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		// An unspecified width becomes an exact width of the same size, so the children are
		// measured to that width and do not choose their own.
		if (MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.UNSPECIFIED) {
			int width= MeasureSpec.getSize(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY);
		}
		int height = 0;
		int width = 0;
		for (int i=0;i<count;i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			width = Math.max(width, child.getMeasuredWidth());
			height= Math.max(height, child.getMeasuredHeight());
		}
		// The row's size is the widest child width and the tallest child height, which is 0 by 0
		// with no children.
		super.setMeasuredDimension(width,height);
	}

	/**
	 * The item is enabled whenever a record is bound. Selecting it adds the record to the
	 * registry, shows a toast with the record's title, and dispatches onEvent with this row as the
	 * source and a null payload.
	 */
	protected void addStackMenuItem(ContextMenuHelper ctx) {
		ctx.addListener(R.id.menuItemKnoten_toStack, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem mi) {
				return getKnoten() != null;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				Knoten kn = getKnoten();
				if (kn == null) return false;
				BaumHandler.instance.registry.addFile(kn);
				String title = kn.getTitle();
				String message = getResources().getString(R.string.msg_toStack, title);
				Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
				Channels.onEvent.dispatch(KnotenZeileBase.this, null);
				return true;
			}
		}
		);
	}

	@Override
	public void setChecked(boolean checked) {
		knotenInfo.setChecked(checked);
	}

	public void setKnoten(Knoten knoten) {
		knotenInfo.setKnoten(knoten);
	}

	@Override
	public void setLazySelected(boolean lazySelected) {
		knotenInfo.setLazySelected(lazySelected);
	}

	@Override
	public void setListSelected(boolean listSelected) {
		knotenInfo.setListSelected(listSelected);
	}

	@Override
	public void setScroll(int newOffset) {
		knotenInfo.setScroll(newOffset);
	}
	
	@Override
	public void toggle() {
		knotenInfo.toggle();
	}
	
}
