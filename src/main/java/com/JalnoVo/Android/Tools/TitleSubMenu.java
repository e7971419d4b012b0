/*
 * A minimal SubMenu that keeps TitleMenuItems in a list sorted by their order value; items with
 * equal order stay in insertion order. Every add path funnels into addItem, which finds the insert
 * point by scanning from the back of the list. A submenu add first creates an item, then builds a
 * nested TitleSubMenu that links itself to that item and shares the parent's context. The group id
 * passed to add is not stored. Group, shortcut, intent, close and visibility queries throw
 * UnsupportedOperationException, while header and icon setters are accepted and ignored.
 */
package com.JalnoVo.Android.Tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * Lightweight SubMenu holding TitleMenuItems, kept sorted by their order.
 * Most of the group and shortcut operations are not supported.
 *
 * @see android.view.SubMenu
 */
class TitleSubMenu
    implements SubMenu
{

  /**
   * Resolves title strings and, through getResources, item icon drawables; nested submenus reuse
   * the context of their parent item's menu.
   */
  private Context context;
  private ArrayList<TitleMenuItem> items;
  /**
   * Null for a top-level menu built from a Context; set when this menu hangs under an item.
   */
  private TitleMenuItem parentItem;


  /**
   * Initialize an empty collection.
   */
  public TitleSubMenu(android.content.Context c)
  {
    context = c;
    items = new ArrayList<TitleMenuItem>();
  }


  private String resolveString(int resid)
  {
    return getResources().getString(resid);
  }


  /**
   * Removes the item at the index, if the index is in range.
   */
  private void removeItemAt(int index)
  {
    // An out-of-range index, including the -1 that indexOfItemId returns for an unknown id, is
    // ignored, so removeItem on a missing id does nothing.
    if ((index >= 0) && (index < items.size()))
      items.remove(index);
  }


  /** Available to derivatives for customization */
  public Context getContext()
  {
    return context;
  }


  @Override
  public MenuItem add(CharSequence title)
  {
    // Id 0 and order 0 place the item after every existing item whose order is 0 or less.
    return addItem(0, 0, title);
  }


  @Override
  public int addIntentOptions(int groupId, int itemId, int order,
      ComponentName caller, Intent[] specifics, Intent intent, int flags,
      MenuItem[] outSpecificItems)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public SubMenu addSubMenu(CharSequence title)
  {
    return addSubMenuItem(0, 0, 0, title);
  }


  public Resources getResources()
  {
    return context.getResources();
  }


  /** Removes and adds an item to the back of the sequence. */
  public void bringToFront(int itemId)
  {
    // The item ends up last whatever its order value. An unknown id leaves the list unchanged.
    int index = indexOfItemId(itemId);
    if (index < 0)
      return;
    TitleMenuItem i = items.remove(index);
    items.add(i);
  }


  @Override
  public void clear()
  {
    items.clear();
  }


  @Override
  public void clearHeader()
  {
  }


  @Override
  public void close()
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public MenuItem findItem(int id)
  {
    // A linear scan of this level only, not of nested submenus; when ids repeat, the first item in
    // list order wins.
    for (int i = 0, sz = size(); i < sz; ++i)
    {
      TitleMenuItem it = items.get(i);
      if (it.getItemId() == id)
        return it;
    }
    return null;
  }


  @Override
  public MenuItem getItem(int index)
  {
    // Index-based access straight on the list, so an out-of-range index throws the list's
    // IndexOutOfBoundsException.
    return items.get(index);
  }


  @Override
  public boolean hasVisibleItems()
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public boolean isShortcutKey(int keyCode, KeyEvent event)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public boolean performIdentifierAction(int id, int flags)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public boolean performShortcut(int keyCode, KeyEvent event, int flags)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public void removeGroup(int groupId)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public void removeItem(int id)
  {
    removeItemAt(indexOfItemId(id));
  }


  @Override
  public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public void setGroupEnabled(int group, boolean enabled)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public void setGroupVisible(int group, boolean visible)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public SubMenu setHeaderIcon(int iconRes)
  {
    return this;
  }


  @Override
  public SubMenu setHeaderIcon(Drawable icon)
  {
    return this;
  }


  @Override
  public SubMenu setHeaderTitle(int titleRes)
  {
    return this;
  }


  @Override
  public SubMenu setHeaderTitle(CharSequence title)
  {
    return this;
  }


  @Override
  public SubMenu setHeaderView(View view)
  {
    return this;
  }


  @Override
  public SubMenu setIcon(int iconRes)
  {
    return this;
  }


  @Override
  public SubMenu setIcon(Drawable icon)
  {
    return this;
  }


  @Override
  public void setQwertyMode(boolean isQwerty)
  {
    throw new UnsupportedOperationException(
        "This operation is not supported for TitleFakeMenu");
  }


  @Override
  public int size()
  {
    return items.size();
  }

  /**
   * The sequence is sorted by order; insert starting from the back
   */
  private static int findInsertIndex(ArrayList<? extends MenuItem> items, int order)
  {
    // Returns the slot just after the last item whose order is at most the new one. Example:
    // orders [1,3,3,5] with new order 3: 5 is skipped, the 3 at index 2 matches, and 3 is
    // returned, so the item lands after both existing 3s. New order 0 or an empty list returns 0.
    int i = items.size() - 1;
    for (; i >= 0; --i)
    {
      MenuItem mi = items.get(i);
      if (mi.getOrder() <= order)
        return i+1;
    }
    return 0;
  }


  @Override
  public MenuItem add(int titleRes)
  {
    return addItem(0, 0, resolveString(titleRes));
  }


  @Override
  public SubMenu addSubMenu(int titleRes)
  {
    return addSubMenuItem(0, 0, 0, resolveString(titleRes));
  }


  public TitleMenuItem getItemAt(int index)
  {
    return items.get(index);
  }


  @Override
  public MenuItem getItem()
  {
    // Returns null for a menu created directly from a Context.
    return parentItem;
  }


  @Override
  public MenuItem add(int groupId, int itemId, int order, CharSequence title)
  {
    // The groupId is dropped; only the id, order and title reach the item.
    return addItem(itemId, order, title);
  }


  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title)
  {
    return addSubMenuItem(groupId, itemId, order, title);
  }


  /**
   * Initialize this submenu with the specified parent item.
   */
  public TitleSubMenu(TitleMenuItem parent)
  {
    // The link is made both ways: the item's subMenu field points back here, which makes
    // hasSubMenu true for the parent item.
    this.parentItem = parent;
    parentItem.subMenu = this;
    // The parent item must belong to a menu, since the context is read from that menu.
    context = parentItem.getParentMenu().context;
    items = new ArrayList<TitleMenuItem>();
  }


  @Override
  public MenuItem add(int groupId, int itemId, int order, int titleRes)
  {
    return addItem(itemId, order, resolveString(titleRes));
  }


  @Override
  public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
  {
    return addSubMenuItem(groupId, itemId, order, resolveString(titleRes));
  }


  private TitleMenuItem addItem(int itemId, int order, CharSequence title)
  {
    TitleMenuItem newItem = new TitleMenuItem(this, itemId, order, title);
    items.add(findInsertIndex(items, order), newItem);
    return newItem;
  }


  private TitleSubMenu addSubMenuItem(int groupId, int itemId, int order,
      CharSequence title)
  {
    TitleMenuItem subItem = addItem(itemId, order, title);
    // The new submenu is returned rather than the item; the item stays reachable through the
    // submenu's getItem().
    return new TitleSubMenu(subItem);
  }


  public int indexOfItemId(int itemId)
  {
    // Returns the index of the first item with the id, or -1 when none matches.
    for (int i = 0, sz = size(); i < sz; ++i)
      if (items.get(i).getItemId() == itemId)
        return i;
    return -1;
  }

}
