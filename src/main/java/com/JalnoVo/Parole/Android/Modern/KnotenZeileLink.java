/*
 * A row for a linked record with an unlink button at its left and the info child filling the rest.
 * The button and the context menu's unlink entry both dispatch Channels.onUnlink with the record,
 * and the move entry dispatches onStop. The unlink and move entries are enabled only when
 * canUnlink is true, and updateUnlink recomputes it from the record's editability each time the
 * menu is created. A tap on an unselected row selects it, and a tap on a selected row activates
 * it.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Video.R;

public class KnotenZeileLink extends KnotenZeileBase {

	private ImageFitView unlinkButton;
	/**
	 * Starts false and keeps its value between menu openings until updateUnlink runs again.
	 */
	private boolean canUnlink;	// false for read-only

	public KnotenZeileLink(Context context) {
		this(context,null);
	}
	
	public KnotenZeileLink(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 
	/**
	 * canUnlink is false with no record bound, and otherwise follows isEditable.
	 */
	private void updateUnlink() {
		canUnlink = false;
		Knoten current = getKnoten();
		if (current == null) return;
		canUnlink = current.isEditable();
	}

	private void buildMenu() {
		DialogManager dlm = DialogManager.fromContext(getContext());
		if (dlm == null) return;
		// canShow puts the record into the menu data and refuses to show the menu when none is
		// bound.
		ContextMenuHelper ctx = new ContextMenuHelper(knotenInfo.headerText, R.menu.knoten_menu_links) {
			@Override
			protected boolean canShow(DialogManager.MenuContext ctxMenu) {
				ctxMenu.data = getKnoten();
				return ctxMenu.data != null;
			}

			@Override
			protected void onCreateContextMenu(ContextMenu menu, DialogManager.MenuContext mc) {
				// canUnlink is refreshed as the menu is built, and both item checks below read it.
				updateUnlink();
			}
		};
		dlm.registerContextMenu(ctx);
		addStackMenuItem(ctx);
		ctx.addListener(R.id.menuItemKnoten_unlink, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem mi) {
				return canUnlink;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				// Unlink is signalled on the onUnlink channel; the unlink button does the same.
				return Channels.onUnlink.dispatch(KnotenZeileLink.this, getKnoten());
			}
		});
		ctx.addListener(R.id.menuItemKnoten_move, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem mi) {
				return canUnlink;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				return Channels.onStop.dispatch(KnotenZeileLink.this, getKnoten());
			}
		});

	}

	@Override
	public void onTap() {
		// The first tap selects the row through the base class, and a second tap on the
		// now-selected row activates it.
		if (knotenInfo.isSelected()) {
			knotenInfo.notifyActivated();
		} else {
			super.onTap();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		unlinkButton = (ImageFitView) findViewById(R.id.kzl_unlink);
		unlinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button dispatches directly and does not consult canUnlink.
				Channels.onUnlink.dispatch(KnotenZeileLink.this,getKnoten());
			}
		});
		buildMenu();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		int width = r - l;
		int width_l;
		// The button sits at x=0 with its measured width. For a 40-pixel row with a square button,
		// the info child starts at 40.
		if (unlinkButton.getVisibility() != GONE) {
			width_l = unlinkButton.getMeasuredWidth();
			unlinkButton.layout(0, 0, width_l, height);
		} else {
			width_l = 0;
		}
		// Keeps the info child's right edge from falling left of its left edge when the row is
		// narrower than the button.
		width = Math.max(width_l, width);
		knotenInfo.layout(width_l, 0, width, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		int width_l = 0;
		if (unlinkButton.getVisibility() != GONE) {
			// Both sides of the button get the exact row height, so it is measured as a square.
			unlinkButton.measure(heightMeasureSpec2, heightMeasureSpec2);
			width_l += unlinkButton.getMeasuredWidth();
		}
		// The info child gets the leftover width only as a hint. The reported width is the button
		// width plus the info width and may be larger than the width offered.
		int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(Math.max(0, width - width_l), MeasureSpec.UNSPECIFIED);
		knotenInfo.measure(widthMeasureSpec2, heightMeasureSpec2);
		width_l += knotenInfo.getMeasuredWidth();
		setMeasuredDimension(width_l, height);
	}

}
