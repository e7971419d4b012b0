/*
 * Shows a node as a row in a related-nodes list. refresh sets the background drawable level and
 * the drag handle's visibility from the node's relation to vault slot 17 (itself 1, below it 2,
 * else 0), and a link count badge. Tapping the row, or a touch outside the handle in move mode,
 * dispatches onOpenRelated. Releasing the handle dispatches onSelectKnoten, and onHandle is true
 * while a finger rests on the handle.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.JalnoVo.Android.Widget.AutoSizeText;
import com.JalnoVo.Android.Widget.LazySelectable;
import com.JalnoVo.Android.Widget.MoveModeView;
import com.JalnoVo.Android.Widget.TouchReceiver;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.KnotenStatusIndicator;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

public class KnotenZeileRelated extends KnotenView implements LazySelectable, MoveModeView, TouchReceiver
{
    public KnotenZeileRelated(Context context)
    {
	this(context, null);
    }

    public KnotenZeileRelated(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	               relayoutOnChange = true;
    }

    /**
     * The handle icon shows only at level 0; returns false when the layout has no icon view.
     */
    private boolean setHandleVisibility(int level)
    {
	if (handleIconView == null)
	    return false;
	handleIconView.setVisibility(level > 0 ? View.GONE : View.VISIBLE);
	return true;
    }

    /**
     * Gives 0 for a missing node or vault, 1 when the node is slot 17 itself and 2 when it is a
     * descendant of it.
     */
    private int getRelationLevel()
    {
	if (knoten == null)
	    return 0;
	SyncVault vault = knoten.getVault();
	if (vault == null)
	    return 0;
	Knoten ontology = vault.getSlot(17);
	if (knoten == ontology)
	    return 1;
	if (knoten.isDescendantOf(ontology))
	    return 2;
	return 0;
    }

    /**
     * Lazy selection has no visible effect on this row.
     */
    @Override
    public void setLazySelected(boolean isSelected)
    {
    }

    /** The list asks the row to show its node again (force: even when unchanged). */
    @Override
    public void refresh(boolean force)
    {
	// The force flag is ignored; every call does a full refresh.
	refresh();
    }

    public boolean getOnHandle()
    {
	return onHandle;
    }

    private AutoSizeText countLabel;
    private View handleIconView;
    private boolean onHandle = false;

    private void onHandleReleased()
    {
	Channels.onSelectKnoten.dispatch(this, knoten);
    }

    private void openRelatedList()
    {
	Channels.onOpenRelated.dispatch(this, knoten);
    }

    @Override
    protected void openKnoten()
    {
	openRelatedList();
    }

    private boolean updateCountLabel()
    {
	if (countLabel == null)
	    return false;
	// No links hide the badge, 1 to 9 show the digit, and more show a sign instead, e.g. 12 links
	// show "≥"; returns false when the layout has no badge.
	int count = knoten != null ? knoten.getLinks().size() : 0;
	if (count < 1)
	    countLabel.setVisibility(View.GONE);
	else if (count > 9)
	{
	    countLabel.setVisibility(View.VISIBLE);
	    countLabel.setText("\u2265");
	}
	else
	{
	    countLabel.setVisibility(View.VISIBLE);
	    countLabel.setText("" + count);
	}
	return true;
    }

    private void applyBackgroundLevel(int level)
    {
	Drawable bg = getBackground();
	if (bg == null)
	    return;
	// The relation level picks the drawable's level state; a row without a background is left as
	// is.
	bg.setLevel(level);
    }

    @Override
    protected boolean isDragEnabled()
    {
	return true;
    }

    @Override
    protected void onFinishInflate()
    {
	super.onFinishInflate();
	countLabel = (AutoSizeText) findViewById(R.id.trl_anzahl2);
	setupContextMenu(R.menu.knoten_menu_baum, false);
	if (handleView != null)
	{
	    handleIconView = findViewById(R.id.trl_handleIcon);
	    handleView.setOnTouchListener(new OnTouchListener()
	    {
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
		    // Masking removes the pointer-index bits so only the action is compared.
		    int action = event.getAction() & MotionEvent.ACTION_MASK;
		    switch (action)
		    {
		    case MotionEvent.ACTION_DOWN:
			onHandle = true;
			Log.i("handle", "down");
			// Returning true on ACTION_DOWN keeps the rest of the gesture coming; UP selects the
			// node, CANCEL only clears onHandle, and other actions such as MOVE return false.
			return true;
		    case MotionEvent.ACTION_UP:
			Log.i("handle", "up");
			onHandle = false;
			onHandleReleased();
			return true;
		    case MotionEvent.ACTION_CANCEL:
			Log.i("handle", "cancel");
			onHandle = false;
			return true;
		    }
		    return false;
		}
	    });
	}
	setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		openRelatedList();
	    }
	});
    }

    @Override
    protected void onMenuItemsAdded(KnotenView.KnotenMenu km)
    {
	addActions(km);
    }

    @Override
    public void setMoveMode(boolean inMove)
    {
	// receiveTouch acts only while this flag is set.
	inactive = inMove;
    }

    @Override
    public void receiveTouch(MotionEvent event)
    {
	if (!inactive)
	    return;
	if (knoten == null)
	    return;
	// Only ACTION_DOWN on a non-root row outside the handle opens the related list; handle touches
	// are left to the handle's listener.
	if (event.getAction() != MotionEvent.ACTION_DOWN)
	    return;
	if (knoten.isRoot())
	    return;
	if (isPointInView(handleView, event))
	    return;
	openRelatedList();
    }

    @Override
    public void refresh()
    {
	getKnoten();
	if (statusIndicator != null)
	    statusIndicator.setKnoten(knoten);
	// Related rows are never indented; nothing here sets indentLevel above 0.
	indentLevel = 0;
	if (knoten == null)
	    return;
	updateIcon();
	updateKnotenArt();
	updateHeader();
	syncListSelected();
	updateStatus();
	updateAdminLink();
	// One relation level drives both the background and the handle visibility.
	int level = getRelationLevel();
	applyBackgroundLevel(level);
	updateCountLabel();
	setHandleVisibility(level);
    }
}
