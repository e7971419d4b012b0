/*
 * Shows a linked node as a row: a tap dispatches onOpenKnoten for it, and a context menu built
 * once after inflation offers unlink and show. Unlink is enabled only when the node was not
 * visible at the last menu creation.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;

import app.hydrate.BaseStream;

import com.JalnoVo.Android.Tools.ContextMenuHelper;
import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.Android.Channels;
import com.JalnoVo.Parole.Android.Modern.KnotenZeileBase;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Video.R;

public class KnotenZeileLinkProp extends KnotenZeileBase
{
    public KnotenZeileLinkProp(Context context)
    {
	this(context, null);
    }

    public KnotenZeileLinkProp(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    private boolean linkHidden;

    private void setupContextMenu()
    {
	// Without a DialogManager from the context, the row gets no context menu.
	DialogManager dm = DialogManager.fromContext(getContext());
	if (dm == null)
	    return;
	ContextMenuHelper cmh = new ContextMenuHelper(knotenInfo.getHeaderText(), R.menu.knoten_menu_links)
	{
	    @Override
	    protected boolean canShow(DialogManager.MenuContext values)
	    {
		// Stores the node in the menu context; with no node the menu is not shown.
		values.data = getKnoten();
		return values.data != null;
	    }

	    @Override
	    protected void onCreateContextMenu(ContextMenu menu, DialogManager.MenuContext ctx)
	    {
		Knoten knoten = getKnoten();
		if (knoten == null)
		    return;
		// Recomputed on each menu creation and read by the unlink item's isItemEnabled.
		linkHidden = !knoten.isVisible();
	    }
	};
	dm.registerContextMenu(cmh);
	addStackMenuItem(cmh);
	cmh.addListener(R.id.menuItemKnoten_unlink, new MenuItemController()
	{
	    @Override
	    public boolean isItemEnabled(MenuItem item)
	    {
		return linkHidden;
	    }

	    @Override
	    public boolean onItemSelected(MenuItem item)
	    {
		return Channels.onUnlink.dispatch(KnotenZeileLinkProp.this, getKnoten());
	    }
	});
	cmh.addListener(R.id.menuItemKnoten_show, new MenuItemController()
	{
	    @Override
	    public boolean onItemSelected(MenuItem item)
	    {
		return Channels.onOpenKnoten.dispatch(KnotenZeileLinkProp.this, getKnoten());
	    }

	    @Override
	    public boolean isItemEnabled(MenuItem item)
	    {
		return true;
	    }
	});
    }

    @Override
    public void onTap()
    {
	Channels.onOpenKnoten.dispatch(this, getKnoten());
    }

    @Override
    protected void onFinishInflate()
    {
	super.onFinishInflate();
	setupContextMenu();
    }
}
