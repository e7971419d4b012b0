package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * MenuItemController
 * <p/>
 * A base class for managing state and content for popup menus.
 */
public abstract class MenuItemController
	{
	DialogManager host;
	DialogManager.MenuContext hostRef;
	protected boolean hideWhenDisabled = false;

	protected Activity getActivity()
		{ return host!=null ? host.activity : (hostRef!=null ? hostRef.getActivity() : null); }

	protected DialogManager.MenuContext getHostRef() { return hostRef; }

	public abstract boolean onItemSelected(MenuItem item);

	public boolean isItemEnabled(MenuItem item)
		{
		return true;
		}

	protected int getLevel()
		{ return 0; }

	/**
	 * Apply the controllers in the given map to the menu items with their IDs.
	 * This uses setEnabled, setVisible and the icon level to change menu rendering.
	 */
	static void updateMenu(Menu menu, MultiMap<MenuItemController> itemIDMap)
		{
		if (menu==null || itemIDMap==null) return;
		int n = menu.size();
		for (int i=0; i<n; i++)
			{
			MenuItem item = menu.getItem(i);
			if (item==null) continue;
			// Submenus are walked first.
			if (item.hasSubMenu())
				updateMenu(item.getSubMenu(), itemIDMap);
			int id = item.getItemId();
			// An item whose ID has controllers is set from them on every call, so the menu follows
			// the state each time it is built.
			if (itemIDMap.removeKey(id))
				{
				int level = 0;
				boolean enabled = false;
				boolean makeInvisible = false; // if true, makes invisible if not enabled
				for (MenuItemController c : itemIDMap.valuesFor(id))
					{
					// An item is enabled if any controller enables it, and hidden only when none
					// enable it and at least one asks to hide.
					if (!c.isItemEnabled(item)) makeInvisible |= c.hideWhenDisabled;
					else enabled = true;
					level = Math.max(level, c.getLevel());
					}
				item.setEnabled(enabled);
				item.setVisible(enabled || !makeInvisible);
				// Level 0 leaves the icon level untouched, so a level set earlier stays.
				if (level>0)
					{
					Drawable icon = item.getIcon();
					if (icon!=null) icon.setLevel(level);
					}
				}
			}
		}

	}
