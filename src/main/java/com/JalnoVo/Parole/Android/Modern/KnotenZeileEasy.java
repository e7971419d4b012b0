/*
 * A record row laid out, from the right, as a square favorite star, an optional bracketed count,
 * and the info child filling what is left. A record is a favorite when the default slot of its
 * vault links to it, and clicking the star adds or removes that link. setKnoten picks folder or
 * list mode, which controls the star's visibility, the bracket style and which collection is
 * counted. refresh redraws the star and the count from the record. The header's context menu gates
 * most of its items on editable, which is captured each time the menu opens.
 */
package com.JalnoVo.Parole.Android.Modern;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.ImageFitView;
import com.JalnoVo.Parole.Address;
import com.JalnoVo.Parole.CardFactory;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.NodeMode;
import com.JalnoVo.Parole.Styleables;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.Tools.BatchActionPrompter;
import com.JalnoVo.Video.R;

public class KnotenZeileEasy extends KnotenZeileBase {

	private AutoSizeText countText;
	private ImageFitView favoriteView;
	private boolean editable;
	private boolean isFolder;
	private int listCount;
	private boolean listMode;	// if true, use () instead of []
	/**
	 * The fraction of the row height left empty above and below the star.
	 */
	private float favoriteInset = 0.0f;
	boolean canDuplicate = true;

	public KnotenZeileEasy(Context context) {
		this(context, null);
	}

	public KnotenZeileEasy(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KnotenZeileEasy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, Styleables.KnotenZeileEasy, defStyle, 0);
		// The attribute at index 1 defaults to 100 dip, and the attribute at index 0 defaults to
		// 0.
		float minFontSize = a.getDimension(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,100, getResources().getDisplayMetrics()));
		float inset = a.getDimension(0, 0.0f);
		// The inset is stored as a ratio. An inset of 10 dip over 100 dip gives 0.1, so the star
		// takes 80% of the row height.
		favoriteInset = inset/minFontSize;
		a.recycle();
	}
	
	/**
	 * A null vault gives null, so the favorite methods stop there.
	 */
	private Knoten resolveKnoten(SyncVault idx) {
		return idx == null ? null : idx.getDefaultSlot();
	}

	private boolean isFavorite() {
		Knoten current = getKnoten();
		if (current == null) return false;
		Knoten parent = resolveKnoten(current.getVault());
		if (parent == null) return false;
		// A favorite is defined as membership in the links of the vault's default slot.
		return parent.getLinks().contains(current);
	}

	public void setFavorite(boolean favor) {
		Knoten current = getKnoten();
		if (current == null) return;
		Knoten parent = resolveKnoten(current.getVault());
		if (parent == null) return;
		if (favor) {
			parent.add(current);
		} else {
			parent.removeItem(current);
		}
		// After adding or removing the link, sharedHolder is notified with this row as the source.
		ActivityEasyList.sharedHolder.dispatch(this, null);
	}

	/**
	 * Reads editable from the last time the menu opened. Folders can never be deleted.
	 */
	private boolean canDeleteKnoten() {
		if (!editable || isFolder) return false;
		Knoten current = getKnoten();
		if (current == null) return false;
		return current.isRemovable();
	}

	private void buildMenu() {
		DialogManager dlm = DialogManager.fromContext(getContext());
		if (dlm == null) return;
		// The menu is attached to the header text. canShow puts the record into the menu data and
		// refuses to show the menu when no record is bound.
		ContextMenuHelper ctx = new ContextMenuHelper(knotenInfo.headerText, R.menu.knoten_menu_easy) {
			private Knoten current;
			@Override
			protected boolean canShow(DialogManager.MenuContext ctxMenu) {
				current= getKnoten();
				ctxMenu.data = current;
				return ctxMenu.data != null;
			}

			@Override
			protected void onCreateContextMenu(ContextMenu menu, DialogManager.MenuContext mc) {
				// Recomputed each time the menu opens, and every item check below reads it.
				// suppressClick is set even when no record is bound.
				editable = current != null && current.isEditable();
				knotenInfo.suppressClick = true;
				if (current == null) return;
				if (editable) {
					// Editable records do not show the read-only entry.
					MenuItem mi = menu.findItem(R.id.menuItemKnoten_readonly);
					if (mi != null) mi.setVisible(false);
				}
			}
		};
		dlm.registerContextMenu(ctx);
		addStackMenuItem(ctx);
		ctx.addListener(R.id.menuItemKnoten_delete, new MenuItemController() {
			@Override
			public boolean isItemEnabled(MenuItem mi) {
				return canDeleteKnoten();
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				Knoten kn = getKnoten();
				if (kn == null) return false;
				// Deletion is handed to BatchActionPrompter, and the result of its start call
				// becomes the menu result.
				return new BatchActionPrompter(getContext(), kn).start();
			}
		});
		ctx.addListener(R.id.menuItemKnoten_edit, new MenuItemController() {
			{
				// hideWhenDisabled makes this item vanish, rather than grey out, when it is
				// disabled.
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem mi) {
				if (!editable) return false;
				if (isFolder) return false;
				return getKnoten() != null;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				if (getKnoten() == null) return false;
				knotenInfo.notifyHeaderAction();
				return true;
			}
		});
		ctx.addListener(R.id.menuItemKnoten_duplicate, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem mi) {
				if (!editable) return false;
				if (isFolder) return false;
				if (!canDuplicate) return false;
				return getKnoten() != null;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				Knoten kn = getKnoten();
				if (kn == null) return false;
				kn.duplicate();
				return true;
			}
		});
		ctx.addListener(R.id.menuItemKnoten_move, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem mi) {
				if (!editable) return false;
				if (isFolder) return false;
				Knoten kn = getKnoten();
				if (kn == null) return false;
				// Move is offered only when the record's parent is in NodeMode.Index.
				kn = kn.getParent();
				if (kn == null) return false;
				return kn.getMode() == NodeMode.Index;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				// Move is signalled as onStop with the record as the payload.
				return Channels.onStop.dispatch(KnotenZeileEasy.this, getKnoten());
			}
		});
		ctx.addListener(R.id.menuItemKnoten_mailTo, new MenuItemController() {
			{
				hideWhenDisabled = true;
			}

			@Override
			public boolean isItemEnabled(MenuItem mi) {
				if (!editable) return false;
				Knoten kn = getKnoten();
				if (kn == null) return false;
				// Mail is offered only when the record's tag list has an identifier.
				return kn.getTagList().getIdentifier() != null;
			}

			@Override
			public boolean onItemSelected(MenuItem mi) {
				Knoten kn = getKnoten();
				if (kn == null) return false;
				Address mail = kn.getTagList().getIdentifier();
				if (mail == null) return false;
				// The record and its address travel together as one pair on pairSignal.
				Channels.Pair pair = new Channels.Pair(kn, mail);
				Channels.pairSignal.dispatch(KnotenZeileEasy.this, pair);
				return true;
			}

		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) return;
		favoriteView = (ImageFitView) findViewById(R.id.trl_favorite);
		// Each click flips the current favorite state rather than setting a fixed value.
		favoriteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setFavorite(!isFavorite());
			}
		});
		countText = (AutoSizeText) findViewById(R.id.trl_anzahl);
		buildMenu();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		// With a 300 by 40 row, starLeft is 260. The square is reserved even when the star is
		// gone, so folders leave that space as well.
		int starLeft = r - l - height;	// left edge of the square area of the favorite star
		// starLeft is negative when the row is narrower than it is tall, and the count and info
		// child must not start left of 0.
		int right = Math.max(0, starLeft);
		if (favoriteView != null  && favoriteView.getVisibility() != GONE ) {
			// With a height of 40 and an inset of 0.1, f_size is 32 and f_inset is 4, so the star
			// occupies x from 264 to 296 and y from 4 to 36.
			int f_size = (int)((1.0f-2*favoriteInset) * height);
			f_size = Math.max(0, f_size);    // desired size
			int f_inset = (height-f_size)/2; // inset to make small inside large view
			int f_left = starLeft+f_inset;
			favoriteView.layout(f_left,f_inset,f_left+f_size,f_size+f_inset);
		}
		if (listCount > 0) {
			int widthAnz = countText.getMeasuredWidth();
			// A count 30 wide ends at 260 and starts at 230, which leaves 0 to 230 for the info
			// child.
			int left = right - widthAnz;	// point where [nn] starts
			countText.layout(left, 0, right, height);
			right = Math.max(0, left);
		}
		knotenInfo.layout(0, 0, right, height);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (isInEditMode()) {
			setMeasuredDimension(width, 40);
			return;
		}
		// All children are measured to exactly the row height.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (favoriteView !=null  && favoriteView.getVisibility() != GONE ) {
			int favorSize = Math.max(0, (int)((1.0f-2*favoriteInset) * height));	// desired size of star
			int measureSpec = MeasureSpec.makeMeasureSpec(favorSize, MeasureSpec.EXACTLY);
			favoriteView.measure(measureSpec, measureSpec);
		}
		// The star always counts as a square as wide as the row height, matching onLayout.
		int right = height;		// already measured size of favorite
		if (listCount > 0) {
			// The count may use at most the width that is left after the star.
			int measureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - height), MeasureSpec.AT_MOST);
			countText.measure(measureSpec,heightMeasureSpec);
			right = height+countText.getMeasuredWidth();
		}
		// The remaining width is only a hint. The reported width is right plus the info child's
		// width and may be larger than the width offered.
		int measureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - right), MeasureSpec.UNSPECIFIED);
		knotenInfo.measure(measureSpec, heightMeasureSpec);
		setMeasuredDimension(right + knotenInfo.getMeasuredWidth(),height);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// Drawable level 1 draws the favorite state and level 0 the normal state.
		favoriteView.getDrawable().setLevel(isFavorite() ? 1 : 0);
		listCount = getListCount();
		// A count below 1 clears and hides the text. A list with 3 links shows "(3)", and a
		// non-list with 3 children shows "[3]".
		if (listCount < 1) {
			countText.setText(null);
		} else {
			if (listMode) {
				countText.setText("("+String.valueOf(listCount)+")");
			} else {
				countText.setText("["+String.valueOf(listCount)+"]");
			}
		}
		countText.setVisibility(listCount > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Non-lists and folders count children, and other lists count links. A bound record is
	 * required.
	 */
	private int getListCount() {
		if (!listMode) {
			return getKnoten().getChildren().size();
		} else if (isFolder) {
			return getKnoten().getChildren().size();
		} else {
			return getKnoten().getLinks().size();
		}
	}

	@Override
	public void onTap() {
		// After the base selection, the row is activated on every tap, including a tap on a row
		// that was already selected.
		super.onTap();
		knotenInfo.notifyActivated();
	}

	@Override
	public void setKnoten(Knoten kn) {
		super.setKnoten(kn);
		// listMode is reset before the null check, so a null record leaves list mode off. isFolder
		// keeps its previous value in that case.
		listMode = false;
		if (kn == null) return;
		isFolder = CardFactory.isFolder(kn);
		if (isFolder) {
			favoriteView.setVisibility(GONE);
			listMode = true;	// folders always just a list
		} else {
			favoriteView.setVisibility(VISIBLE);
			listMode = CardFactory.isList(kn);
		}
	}

}
