package com.JalnoVo.Android.Tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * For stand-alone popup menus, this class contains the views associated with
 * menu items.
 *
 */
public class MenuItemView
{

  public final DialogActivity activity;
  public final ImageView iconView;
  public final TitleMenuItem item;

  private int itemId = 0;
  private int[] mergedStates = new int[0];


  MenuItemView(final DialogActivity activity, final TitleMenuItem item)
  {
    this.activity = activity;
    this.item = item;

    // The item's state is taken now, so the first drawable-state request already includes it.
    mergedStates = item.getDrawableState();

    iconView = new MenuItemIcon(activity);
    iconView.setBackgroundResource(
        com.JalnoVo.Android.Widget.DrawableRes.menutitlebar_button_background);
    Drawable d = item.getIcon();
    // The level is read before setImageDrawable and restored afterwards, in case setting the
    // drawable resets it.
    int level = (d == null) ? 0 : d.getLevel();
    iconView.setImageDrawable(d);
    if ((level > 0) && (d != null))
      d.setLevel(level);

    setClickHandler();
    itemId = item.getItemId();

    item.setStateListener(new TitleMenuItem.DrawableStateListener()
    {
      @Override
      public void onDrawableStateChanged(int[] state)
      {
        setStates(state);
      }
    });

  }


  /**
   * Establish the default click handler (it will immediately relay any event
   * back to the activity.
   */
  private void setClickHandler()
  {
    iconView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        activity.onItemClicked(MenuItemView.this);
      }
    });

  }


  public int getItemId()
  {
    return itemId;
  }


  /**
   * Image view that adds the item's states to its drawable state.
   */
  private class MenuItemIcon
      extends ImageView
  {
    public MenuItemIcon(Context context)
    {
      super(context);
    }


    @Override
    public int[] onCreateDrawableState(int extraSpace)
    {
      // The extra space is reserved so that mergeDrawableStates has room for the item's states.
      if (mergedStates == null)
        return super.onCreateDrawableState(extraSpace);

      int[] newStates = super.onCreateDrawableState(extraSpace + mergedStates.length);
      mergeDrawableStates(newStates, mergedStates);
      return newStates;
    }
  }


  /**
   * Create an action bar button with the icon
   */
  MenuItemView(final DialogActivity activity, final int resId)
  {
    this.activity = activity;
    item = null;

    iconView = new MenuItemIcon(activity);
    iconView.setImageResource(resId);
    setClickHandler();
  }


  private void setStates(int[] state)
  {
    // Refreshing the drawable state rebuilds it with the new states merged in.
    mergedStates = state;
    iconView.refreshDrawableState();
  }

}
