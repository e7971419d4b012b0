/*
 * Holds the state of one menu entry for the DialogActivity's own menus: id, order, title, icon,
 * flags and click listener. Many MenuItem setters are accepted but ignored. Each item belongs to a
 * TitleSubMenu, which supplies the resources for icons and string titles and may also be attached
 * as this item's submenu. Changes to enabled, checkable or checked push a fresh drawable-state
 * array to a single registered listener, so a view showing the item can refresh its look. The icon
 * is held either as a resource id, loaded on the first getIcon, or as a Drawable, and setting one
 * form clears the other.
 */
package com.JalnoVo.Android.Tools;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import util.core.AppLog;

/**
 * Lightweight equivalent to a MenuItem. The object itself basically carries the
 * state information necessary to populate the subset of attributes needed by
 * the Jalnovo DialogActivity.
 *
 */
public class TitleMenuItem
    implements MenuItem
{
  public interface DrawableStateListener
  {
    void onDrawableStateChanged(int[] states);
  }


  private ActionProvider actionProvider;
  private char alphabeticShortcut;
  private boolean checkable = false;
  private boolean checked = false;
  private OnMenuItemClickListener clickListener;
  private boolean enabled = true;
  private final int itemId;
  private int iconResId = 0;
  private Drawable icon;
  private final int order;
  /**
   * The menu this item was added to; its context resolves string titles and its resources load the
   * icon.
   */
  final TitleSubMenu parentMenu;
  private char numericShortcut;
  /**
   * Set by the TitleSubMenu constructor that takes this item as parent. When non-null, hasSubMenu
   * is true and the item is kept out of the action bar.
   */
  TitleSubMenu subMenu;
  private CharSequence title;
  private CharSequence titleCondensed;
  private boolean visible = true;
  /**
   * Only one listener is held, so a later setStateListener call replaces the earlier one.
   */
  private DrawableStateListener stateListener;


  public TitleMenuItem(TitleSubMenu parentMenu, int id, int order,
      CharSequence title)
  {
    this.parentMenu = parentMenu;
    itemId = id;
    this.order = order;
    this.title = title;
  }


  /** Pass the current drawable state to the state listener. */
  private void notifyStateChanged()
  {
    // The array is rebuilt on every change, so the listener can keep it without it being altered
    // later.
    if (stateListener != null)
      stateListener.onDrawableStateChanged(getDrawableState());
  }


  public void setStateListener(DrawableStateListener l)
  {
    stateListener = l;
  }


  /**
   * Is this menu item an action?
   *
   * @return Return true if the item has an icon resource, is enabled, has no
   *         submenu and the order bits 0x30000 are not both set.
   */
  public boolean isShowingInActionBar()
  {
    // An item qualifies only with an icon resource id, so an item given a Drawable through
    // setIcon(Drawable) never does. Example: order 0x10005 masks to 0x10000, which is not 0x30000,
    // so the item shows; order 0x30002 masks to 0x30000, so it is hidden.
    if (!hasIconResId() || !isEnabled() || hasSubMenu())
      return false;

    int actionBits = (order & 0x30000);
    return (actionBits != 0x30000);
  }


  /**
   * Implemented with fewer system gets. The caller casn cache the intermediate
   * objects.
   */
  int[] getDrawableState()
  {
    // Sized for the three possible states and trimmed to the number actually set. Example: enabled
    // and checked but not checkable gives a two-entry copy, {state_enabled, state_checked}. The
    // raw checked flag is used here, not isChecked.
    int[] states = new int[3];
    int stateCount = 0;

    if (enabled)
      states[stateCount++] = android.R.attr.state_enabled;

    if (checkable)
      states[stateCount++] = android.R.attr.state_checkable;

    if (checked)
      states[stateCount++] = android.R.attr.state_checked;

    // Returns an empty array rather than null, so callers can take its length directly.
    if (stateCount < 1)
      return new int[0];

    // All three states are set, so the working array already has the exact size and is returned
    // without copying.
    if (stateCount == states.length)
      return states;

    int[] newStates = new int[stateCount];
    System.arraycopy(states, 0, newStates, 0, stateCount);
    return newStates;
  }


  TitleSubMenu getParentMenu()
  {
    return parentMenu;
  }


  public boolean hasIconResId()
  {
    return (iconResId != 0);
  }


  public boolean invokeClickListener()
  {
    // False when no listener is set; otherwise the listener's own result is returned.
    return (clickListener != null) && clickListener.onMenuItemClick(this);
  }


  @Override
  public ActionProvider getActionProvider()
  {
    return actionProvider;
  }


  @Override
  public char getAlphabeticShortcut()
  {
    return alphabeticShortcut;
  }


  /**
   * Get icon information directly from the parent context.
   */
  @Override
  public Drawable getIcon()
  {
    if (icon != null)
      return icon;

    // Loaded once and cached in icon. If loading throws, icon stays null, a warning is logged, and
    // the next call tries again.
    if (iconResId != 0)
      try
      {
        icon = parentMenu.getResources().getDrawable(iconResId);
      }
      catch (OutOfMemoryError x)
      {
        // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be logged
        // instead of propagating.
        AppLog.warnWithListener("TitleFakeMenuItem", "getIcon", x);
      }
      catch (Exception x)
      {
        AppLog.warnWithListener("TitleFakeMenuItem", "getIcon", x);
      }

    return icon;
  }


  @Override
  public int getItemId()
  {
    return itemId;
  }


  @Override
  public Intent getIntent()
  {
    return null;
  }


  @Override
  public ContextMenu.ContextMenuInfo getMenuInfo()
  {
    return null;
  }


  @Override
  public char getNumericShortcut()
  {
    return numericShortcut;
  }


  @Override
  public int getOrder()
  {
    return order;
  }


  @Override
  public SubMenu getSubMenu()
  {
    return subMenu;
  }


  @Override
  public CharSequence getTitle()
  {
    return title;
  }


  @Override
  public CharSequence getTitleCondensed()
  {
    // Falls back to the full title when no condensed title has been set.
    return (titleCondensed == null) ? title : titleCondensed;
  }


  @Override
  public boolean hasSubMenu()
  {
    return (subMenu != null);
  }


  @Override
  public boolean isCheckable()
  {
    return checkable;
  }


  @Override
  public boolean isChecked()
  {
    // Reports checked only while the item is checkable. The checked flag itself is kept, so making
    // the item checkable again restores its earlier value.
    return checked && checkable;
  }


  @Override
  public boolean isEnabled()
  {
    return enabled;
  }


  @Override
  public boolean isVisible()
  {
    return visible;
  }


  @Override
  public MenuItem setActionProvider(ActionProvider actionProvider)
  {
    this.actionProvider = actionProvider;
    return this;
  }


  @Override
  public MenuItem setActionView(int resId)
  {
    return this;
  }


  @Override
  public MenuItem setActionView(View view)
  {
    return this;
  }


  @Override
  public MenuItem setAlphabeticShortcut(char alphaChar)
  {
    alphabeticShortcut = alphaChar;
    return this;
  }


  @Override
  public MenuItem setCheckable(boolean checkable)
  {
    // Returning early on an unchanged value means the state listener hears only real changes; the
    // same pattern is used by setChecked and setEnabled.
    if (checkable == this.checkable)
      return this;

    this.checkable = checkable;
    notifyStateChanged();
    return this;
  }


  @Override
  public MenuItem setChecked(boolean checked)
  {
    if (checked == this.checked)
      return this;

    this.checked = checked;
    notifyStateChanged();
    return this;
  }


  @Override
  public MenuItem setEnabled(boolean enabled)
  {
    if (enabled == this.enabled)
      return this;

    this.enabled = enabled;
    notifyStateChanged();
    return this;
  }


  @Override
  public MenuItem setIcon(Drawable icon)
  {
    // Clearing the resource id keeps getIcon from reloading over this drawable, and also makes
    // isShowingInActionBar return false.
    iconResId = 0;
    this.icon = icon;
    return this;
  }


  @Override
  public MenuItem setIntent(Intent intent)
  {
    return this;
  }


  @Override
  public MenuItem setNumericShortcut(char numericChar)
  {
    numericShortcut = numericChar;
    return this;
  }


  @Override
  public MenuItem setOnActionExpandListener(OnActionExpandListener listener)
  {
    return this;
  }


  @Override
  public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener)
  {
    clickListener = listener;
    return this;
  }


  @Override
  public MenuItem setShortcut(char numericChar, char alphaChar)
  {
    numericShortcut = numericChar;
    alphabeticShortcut = alphaChar;
    return this;
  }


  @Override
  public MenuItem setShowAsActionFlags(int actionEnum)
  {
    return this;
  }


  @Override
  public MenuItem setTitle(CharSequence title)
  {
    this.title = title;
    return this;
  }


  @Override
  public MenuItem setTitleCondensed(CharSequence title)
  {
    titleCondensed = title;
    return this;
  }


  @Override
  public MenuItem setVisible(boolean visible)
  {
    this.visible = visible;
    return this;
  }


  @Override
  public MenuItem setTitle(int resId)
  {
    // The string is resolved immediately through the parent menu's context and stored as a plain
    // title.
    setTitle(parentMenu.getContext().getString(resId));
    return this;
  }


  @Override
  public MenuItem setIcon(int iconResId)
  {
    // Dropping the cached drawable makes the next getIcon load the new resource.
    icon = null;
    this.iconResId = iconResId;
    return this;
  }


  @Override
  public boolean collapseActionView()
  {
    return false;
  }


  @Override
  public boolean expandActionView()
  {
    return false;
  }


  @Override
  public View getActionView()
  {
    return null;
  }


  @Override
  public int getGroupId()
  {
    return 0;
  }


  @Override
  public boolean isActionViewExpanded()
  {
    return false;
  }


  @Override
  public void setShowAsAction(int actionEnum)
  {
  }

}
