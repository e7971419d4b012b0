/*
 * Shows one node of a tree list as a row: its icon, header, status and lock indicator, an
 * expander, and an indent computed from the node's depth relative to the vault's top slot. Tapping
 * the expander, long-pressing it or pressing D-pad left/right expands or collapses the node.
 * Tapping the status indicator toggles the lock and long-pressing it opens the lock dialog or asks
 * for a new lock. In move mode the expander's touches are taken by the row. The scroller made by
 * getMoveScroll is kept in sizeInfo, which drop reads to pick the target depth. refresh must run
 * first, since it sets levelOffset.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.LayoutUtils;
import com.JalnoVo.Android.Tools.DialogTask;
import com.JalnoVo.Android.Widget.ItemPosition;
import com.JalnoVo.Android.Widget.ItemSelectable;
import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.IndentScroll;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.KnotLockDialog;
import com.JalnoVo.Parole.Android.KnotenStatusIndicator;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.Android.WriteGuard;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class KnotenZeileBaum extends KnotenView implements ItemSelectable, LazySelectable
{
    public KnotenZeileBaum(Context context)
    {
	this(context, null);
    }

    public KnotenZeileBaum(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	               relayoutOnChange = true;
    }

    /**
     * Returns true only when the state really changed, so onKeyDown consumes a D-pad key only then
     * and otherwise passes it to the superclass; a missing node or an unchanged state gives false.
     */
    private boolean setExpandedState(boolean expand)
    {
	if (knoten == null)
	    return false;
	if (knoten.isExpanded() == expand)
	    return false;
	knoten.setExpanded(expand);
	updateLevel();
	return true;
    }

    // expander level: 2 = no children, 1 = expanded, 0 = collapsed
    private int getExpanderLevel()
    {
	// Needs a non-null node: each caller reaches this only after a null check, and refresh sets
	// level 2 itself when there is no node.
	if (!knoten.hasChildren())
	    return 2;
	else if (knoten.isExpanded())
	    return 1;
	else
	    return 0;
    }

    @Deprecated
    private void openKnotenDialog()
    {
	// The lock dialog runs as a task; when it finishes, onReady is dispatched with this row's node
	// without looking at the result.
	new DialogTask<KnotLockDialog>(getContext())
	{
	    @Override
	    public KnotLockDialog createDialog()
	    {
		return new KnotLockDialog(manager, knoten);
	    }

	    @Override
	    public void onFinished(KnotLockDialog result)
	    {
		Channels.onReady.dispatch(KnotenZeileBaum.this, knoten);
	    }
	}.show();
    }

    private void updateLevel()
    {
	expander.setLevel(getExpanderLevel());
    }

    @Override
    protected void onFinishInflate()
    {
	super.onFinishInflate();
	expander.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		// Short and long clicks both toggle expansion and differ only in the flag handed on to
		// changeExpanded.
		onItemClicked(false);
	    }
	});
	expander.setOnLongClickListener(new View.OnLongClickListener()
	{
	    @Override
	    public boolean onLongClick(View v)
	    {
		onItemClicked(true);
		// Returning true consumes the long press, so no short click follows it.
		return true;
	    }
	});
	if (statusIndicator != null)
	{
	    statusIndicator.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    // The guards run in this order: no node, move mode, read-only (WriteGuard warns the
		    // user), no token; a tap on a node without a token does nothing, while a long press
		    // asks for a new lock instead.
		    if (knoten == null)
			return;
		    if (inactive)
			return;
		    if (new WriteGuard(knoten).warnIfReadOnly(getContext()))
			return;
		    if (knoten.getToken() == null)
			return;
		    // The lockSubNodes setting is passed to setLocked together with the flipped lock
		    // state.
		    boolean subnodes = ParoleSettings.instance.lockSubNodes.getValue();
		    knoten.setLocked(!knoten.isLocked(), subnodes);
		    onPressed();
		}
	    });
	    statusIndicator.setOnLongClickListener(new View.OnLongClickListener()
	    {
		@Override
		public boolean onLongClick(View v)
		{
		    // Returning false on a guard leaves the long press unconsumed.
		    if (knoten == null)
			return false;
		    if (inactive)
			return false;
		    if (new WriteGuard(knoten).warnIfReadOnly(getContext()))
			return false;
		    if (knoten.getToken() != null)
			openKnotenDialog();
		    else
			Channels.onCreateLock.dispatch(KnotenZeileBaum.this, knoten);
		    return true;
		}
	    });
	}
	setupContextMenu(R.menu.knoten_menu_baum);
    }

    private void onItemClicked(boolean core)
    {
	if (knoten == null)
	    return;
	// The root row is not registered with the recycle bin and never triggers the select dispatch
	// below.
	boolean related = knoten.isRoot();
	// Both values are read before changeExpanded, because the select test below needs the state
	// from before the toggle; expanded == true means this click collapses the node.
	boolean expanded = knoten.isExpanded();
	Knoten note = knoten.getVault().getCurrent();
	if (!related)
	{
	    LazyListView list = getListView();
	    if (list != null)
		list.selectView(this);
	}
	knoten.changeExpanded(!expanded, core);
	// Select is dispatched only when an active, non-root row collapses while the current note is
	// no longer valid.
	if (!inactive)
	    if (!related)
		if (note != null)
		    if (expanded)
			if (!note.isValid())
			    Channels.onSelectKnoten.dispatch(this, knoten);
	// Runs after the toggle so the expander shows the new state.
	updateLevel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
	// In move mode, touches on the expander never reach the children: the root row swallows them
	// without toggling, and other rows toggle only on ACTION_DOWN, so one gesture toggles once.
	if (inactive)
	    if (hitsExpander(event))
	    {
		int action = event.getAction();
		if (knoten != null)
		    if (knoten.isRoot())
			return true;
		if (action == MotionEvent.ACTION_DOWN)
		    onItemClicked(false);
		return true;
	    }
	return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMenuItemsAdded(KnotenView.KnotenMenu km)
    {
	addActions(km);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	if (!isEnabled())
	    return super.onKeyDown(keyCode, event);
	switch (keyCode)
	{
	case KeyEvent.KEYCODE_DPAD_LEFT:
	    if (setExpandedState(false))
		return true;
	    break;
	case KeyEvent.KEYCODE_DPAD_RIGHT:
	    if (setExpandedState(true))
		return true;
	    break;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    public IndentScroll getMoveScroll()
    {
	// A new scroller is made on each call and kept in sizeInfo for drop; scale and range are both
	// pinned to the current indent, so depth cannot change until a preview drop widens the range.
	sizeInfo = new IndentScroll.Scroller(-itemHeight);
	sizeInfo.setScale(indentLevel);
	sizeInfo.setRange(indentLevel, indentLevel);
	return sizeInfo;
    }

    @Override
    public void setMoveMode(boolean inactive)
    {
	this.inactive = inactive;
	// Leaving move mode drops the drag helper, so a later drop returns false until a new helper is
	// created.
	if (inactive == false)
	    sizeInfo = null;
    }

    private int levelOffset;

    @Override
    public boolean drop(boolean commit, Object onto, int placement)
    {
	// With BEFORE placement the target's parent becomes the new parent, and a target equal to this
	// node is likewise replaced by its parent.
	boolean inside = placement == ItemPosition.BEFORE;
	if (!(onto instanceof Knoten))
	    return false;
	Knoten kz = (Knoten) onto;
	if (inside)
	    kz = kz.getParent();
	if (kz == knoten)
	    kz = kz.getParent();
	if (commit)
	{
	    if (sizeInfo == null)
		return false;
	    // Turns the indent-relative scroll position back into an absolute depth, e.g. position 1.4
	    // with levelOffset 2 gives round(1.4) + 2 = 3.
	    int scale = Math.round(sizeInfo.getPosition()) + levelOffset;
	    if (knoten.canMoveTo(kz, scale))
	    {
		knoten.setHighlighted(false);
		return knoten.moveAfter(kz, scale);
	    }
	    return false;
	}
	// Preview drops widen the scroller's range to the allowed span, shifted into indent units:
	// span 3..5 with levelOffset 2 gives range 1..3.
	if (kz == null)
	    return false;
	Knoten.Span span = knoten.spanOf(kz);
	if (sizeInfo != null && span != null)
	{
	    sizeInfo.setOffset(-itemHeight);
	    sizeInfo.setRange(span.start - levelOffset, span.end - levelOffset);
	}
	return true;
    }

    /** The list asks the row to show its node again (force: a node's change, e.g. its title). */
    @Override
    public void refresh(boolean force)
    {
	// A non-forced refresh does nothing.
	if (force)
	    refresh();
    }

    @Override
    public void refresh()
    {
	getKnoten();
	if (statusIndicator != null)
	    statusIndicator.setKnoten(knoten);
	// Reset before the null check so a row without a node has no indent; such a row shows level 2,
	// the no-children expander.
	indentLevel = 0;
	if (knoten == null)
	{
	    expander.setLevel(2);
	    return;
	}
	updateIcon();
	updateKnotenArt();
	updateHeader();
	updateLevel();
	syncListSelected();
	updateStatus();
	updateAdminLink();
	// Without a vault, levelOffset keeps the value from an earlier refresh.
	SyncVault vault = knoten.getVault();
	if (vault != null)
	{
		// The tree starts at the vault's top slot; its depth is the indent origin.
		Knoten top = vault.getSlot(0);
		levelOffset = top == null ? 0 : top.getDepth();
	}
	// E.g. top slot depth 1 and node depth 4 give indent 3; nodes shallower than the top slot are
	// clamped to 0.
	indentLevel = Math.max(0, knoten.getDepth() - levelOffset);
	LayoutUtils.requestLayoutSafely(this);
    }
}
