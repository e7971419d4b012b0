package com.JalnoVo.Android.Tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Manages a list of dialogs, menus and menu item callbacks for a single Activity.
 * It is intended to be shared as needed among a set of views which reside within
 * an activity.
 *
 * The purpose of this class is to allow views to be agnostic about resources that
 * are identified at the Activity level (like Dialogs and Menus). These views are
 * likely to be embedded in some other activity, and should not have to concern
 * themselves with activity dependencies in order to be reused and reusable.
 *
 * This class allows an Activity to associate View elements with these common
 * Activity-level resources, without demanding that the Views themselves be
 * Activities.
 *
 */
public class DialogManager
{

  public class MenuContext
  {
    public final Menu menu;

    /**
     * A data field that can be used to associate content with a Context in
     * some user/thread-defined way.
     * No thread or data safety is maintained.
     */
    public Object data;

    MenuContext(View v, Menu p, ContextMenu.ContextMenuInfo info)
    {
      menu = p;
    }

    public Activity getActivity()
    {
      return activity;
    }
  }


  private MultiMap<MenuItemController> menuClickListeners;
  private Integer menuResId;

  /** Callbacks that take part in creating and preparing the menus. */
  private ArrayList<MenuCallback> menuCallbacks;

  /** A map of views to ContextMenuHelpers. */
  private WeakHashMap<View, ContextMenuHelper> contextMenuViews;

  /** Options menu helpers keyed by the context menu resource id. */
  private MultiMap<OptionsMenuHelper> dialogListeners;

  /** Registered dialog tasks, indexed by their id minus 2067. */
  private ArrayList<DialogTask<?>> dialogs;

  /** The activity associated with this manager. */
  public final Activity activity;

  private ContextMenuHelper previousContextMenu;
  private ContextMenuHelper currentContextMenu;

  /** Options menu helpers that joined the current context menu. */
  private ArrayList<OptionsMenuHelper> activeMenuHandlers;


  /**
   * A null activity is rejected at once, because nearly every method uses it without a check.
   */
  public DialogManager(Activity activity)
  {
    if (activity == null)
      throw new NullPointerException();
    this.activity = activity;
    initialize();
  }


  /**
   * Retrieve the DialogManager for the specified Context. Convenience method.
   */
  public static DialogManager fromContext(Context c)
  {
    // Walks down through nested ContextWrappers until it finds a DialogActivity; returns null if
    // the chain ends without one.
    if (c instanceof DialogActivity)
      return ((DialogActivity)c).menuHelper;

    if (c instanceof ContextWrapper)
      return fromContext(((ContextWrapper)c).getBaseContext());

    return null;
  }


  private void initialize()
  {
    menuClickListeners = new MultiMap<MenuItemController>();
    menuCallbacks = new ArrayList<MenuCallback>();
    contextMenuViews = new WeakHashMap<View, ContextMenuHelper>();
    dialogListeners = new MultiMap<OptionsMenuHelper>();
    dialogs = new ArrayList<DialogTask<?>>();
    activeMenuHandlers = new ArrayList<OptionsMenuHelper>();
  }


  /**
   * Provide a way for the DialogManager to access the activity's fragment
   * manager.
   */
  public FragmentManager getFragmentManager()
  {
    if (activity instanceof Activity)
      return activity.getFragmentManager();
    return null;
  }


  /* package friendly */
  void reset()
  {
    // Listeners are cleared before the collections are replaced, so helpers that are still
    // referenced elsewhere stop dispatching.
    for (ContextMenuHelper h : contextMenuViews.values())
      h.clearListeners();

    for (OptionsMenuHelper m : dialogListeners.values())
      m.clearListeners();

    initialize();
  }


  /** Register the menu resource identifier associated with this manager. */
  public void setMenuResId(int resId)
  {
    menuResId = resId;
  }


  /**
   * Dispatch actions associated with a selected MenuItem.
   *
   * @returns true if any listener consumed the event.
   */
  public boolean dispatchMenuItemSelected(MenuItem item)
  {
    boolean rc = false;
    int id = item.getItemId();
    // Every listener for the id is called, even after one has consumed the event.
    for (MenuItemController l : menuClickListeners.valuesFor(id))
    {
      boolean b = false;
      try
      {
        // The host is set only for the duration of the callback and is reset in finally, even if
        // the callback throws.
        l.host = this;
        b = l.onItemSelected(item);
      }
      finally
      {
        l.host = null;
      }
      if (b)
        rc = true;
    }
    return rc;
  }


  /** Add a listener that responds to menu-item clicks. */
  public void addMenuListener(int itemId, MenuItemController listener)
  {
    menuClickListeners.add(itemId, listener);
  }


  public void addMenuCallback(MenuCallback listener)
  {
    if (listener != null)
      menuCallbacks.add(listener);
  }


  /**
   * Inflate the registered menu resource into the menu.
   *
   * @return TRUE if the menu was initialized
   */
  protected boolean inflateConfiguredMenu(Menu menu)
  {
    if (menuResId == null)
      return false;

    inflateMenu(menuResId.intValue(), menu);
    return true;
  }


  /**
   * Associate the specified ContextMenuHelper with its View.
   *
   * @param h Initialized ContextMenuHelper
   */
  public boolean registerContextMenu(ContextMenuHelper h)
  {
    if ((h == null) || (h.view == null))
      return false;

    // A view can be registered only once; a second helper for the same view is refused and returns
    // false.
    if (contextMenuViews.containsKey(h.view))
      return false;

    contextMenuViews.put(h.view, h);

    activity.registerForContextMenu(h.view);
    return true;
  }


  /**
   * Update the specified Menu from the registered menu item controllers.
   */
  void populateMenu(int flags, Menu menu)
  {
    MenuItemController.updateMenu(menu, menuClickListeners);
  }


  /**
   * Return the dialog task registered under the dialog identifier, or null.
   * Dialog identifiers start at 2067.
   *
   * @param id a dialog identifier.
   */
  private DialogTask<?> getDialogById(int id)
  {
    // Ids are 2067 plus the list index, so 2067 maps to index 0 and 2069 to index 2; anything
    // outside the range gives null.
    id -= 2067;
    return (0 <= id && id < dialogs.size()) ? dialogs.get(id) : null;
  }


  /** Finalize "current" contexts, and set this.previousContext. */
  public void prepareContextMenu(Menu contextMenu)
  {
    if ((currentContextMenu != null) && currentContextMenu.isMenuFor(contextMenu))
    {
      currentContextMenu.createMenu(contextMenu);

      // After the menu is built, the current helper becomes the previous one, so item selections
      // that arrive later still reach it.
      previousContextMenu = currentContextMenu;
      currentContextMenu = null;
    }
  }


  /**
   * Dispatch a context-menu item event to the current and previous context
   * menus and to the options menu helpers of the current context menu.
   *
   * @param item The selected menu item
   * @see Activity#onContextItemSelected(MenuItem)
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;

    if (currentContextMenu != null)
      handled |= currentContextMenu.dispatchItem(item);

    if (previousContextMenu != null)
      handled |= previousContextMenu.dispatchItem(item);

    for (OptionsMenuHelper menuHandler : activeMenuHandlers)
      if (menuHandler != null)
        handled |= menuHandler.dispatchItem(item);

    return handled;
  }


  /**
   * Populate a menu with the specified MenuListeners and call through the
   * {@link MenuCallback} listeners.
   *
   * @param controllerFlags
   *          A value passed on to the MenuCallback listeners
   * @param menu
   *          Sink for MenuCallback operations
   * @return Return true, except in the case of a null menu
   */
  public boolean populateMenuWithCallbacks(int controllerFlags, Menu menu)
  {
    if (menu == null)
    {
      return false;
    }

    MenuItemController.updateMenu(menu, menuClickListeners);
    for (MenuCallback cb : menuCallbacks)
      cb.prepareMenu(controllerFlags, menu);

    return true;
  }


  /**
   * Show the dialog of the given task through the activity.
   *
   * @return true if the task holds a dialog afterwards
   */
  public boolean showDialog(DialogTask<?> task)
  {
    if (task == null)
      return false;

    // Showing a dialog on an activity that is finishing is skipped, and false is returned.
    if (activity.isFinishing())
      return false;

    try
    {
      activity.showDialog(task.id);
      return (task.dialog != null);
    }
    catch (InflateException e)
    {
      // An inflate failure triggers a garbage-collection request before logging; in every failure
      // case false is returned.
      System.gc();
      Log.e("DialogManager", "dialog", e);
    }
    catch (Exception e)
    {
      Log.e("DialogManager", "dialog", e);
    }
    return false;
  }


  /**
   * Inflate the menu resource into the menu. A derived class could
   * override this to provide more complex inflation and refresh capabilities.
   */
  protected void inflateMenu(int menuResId, Menu menu)
  {
    activity.getMenuInflater().inflate(menuResId, menu);
  }


  /**
   * Inflate the configured menu, then call the registered callbacks in the
   * same order that they were registered.
   *
   * @param menu
   *          where "configured components" will be added
   * @return false if no menu resource was configured
   * @see Activity#onCreateOptionsMenu(Menu)
   * @see Activity#onPrepareOptionsMenu(Menu)
   */
  public final boolean prepareOptionsMenu(Menu menu)
  {
    // With no menu resource configured, no callbacks run.
    if (inflateConfiguredMenu(menu) == false)
      return false;

    for (int i = 0; i < menuCallbacks.size(); ++i)
    {
      menuCallbacks.get(i).createMenu(menu);
    }
    return true;
  }


  /**
   * Invoked when a ContextMenu is preparing to be displayed for a registered
   * view.
   *
   * @see Activity#onCreateContextMenu(ContextMenu, View, ContextMenu.ContextMenuInfo)
   */
  public final boolean createContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo)
  {
    // Context-menu state from the last menu is discarded before the view's helper is looked up.
    activeMenuHandlers.clear();

    previousContextMenu = currentContextMenu = null;
    currentContextMenu = contextMenuViews.get(v);

    if (currentContextMenu == null)
      return false;

    MenuContext mc = new MenuContext(v, menu, menuInfo);
    if (currentContextMenu.isMenuInfoFor(mc) == false)
      return false;

    inflateMenu(currentContextMenu.flags, menu);

    // The valuesFor lookup runs only when removeKey returns true, and the flags value is used both
    // as the menu resource and as the key.
    if (dialogListeners.removeKey(currentContextMenu.flags))
    {
      MenuInflater inflater = activity.getMenuInflater();
      for (OptionsMenuHelper o : dialogListeners.valuesFor(currentContextMenu.flags))
        if (o.onCreateMenu(inflater, mc))
        {
          o.host = currentContextMenu;
          activeMenuHandlers.add(o);
        }
    }

    currentContextMenu.populateContextMenu(menu, mc);

    return true;
  }


  /**
   * Register a dialog task and assign it the next dialog identifier.
   */
  void registerDialog(DialogTask<?> task)
  {
    // Ids are assigned in registration order, so the first task gets 2067 and the next 2068;
    // getDialogById depends on this.
    task.id = 2067 + dialogs.size();

    dialogs.add(task);
  }


  /**
   * Let the task registered under the identifier prepare its dialog.
   *
   * @param id
   *          An integer ID associated with the dialog
   * @param dialog
   *          The dialog to prepare
   *
   * @see android.app.Activity#onPrepareDialog(int, Dialog)
   */
  public void onPrepareDialog(int id, Dialog dialog)
  {
    DialogTask<?> d = getDialogById(id);
    if (d != null)
    {
      d.prepare(dialog);
    }
  }


  /**
   * Create the specified dialog instance.
   *
   * @param id
   *          The dialog identifier
   * @return A new dialog, or null if no task is registered under the id.
   * @see Activity#onCreateDialog(int)
   */
  public final Dialog getDialog(int id)
  {
    DialogTask<?> d = getDialogById(id);
    return (d == null) ? null : d.create();
  }


  /**
   * The default implementation will return a ContextWrapper instance iff
   * the associated {@link DialogActivity#nightMode} property has been set,
   * with night or day mode applied to it.
   *
   * @return A pre-resolved Context to use with manager-level dialogs.
   * @see core.app.ui.NightModeHelper
   */
  public Context getThemedContext()
  {
    Boolean night = null;
    if (activity instanceof DialogActivity)
      night = ((DialogActivity)activity).nightMode;
    // With nightMode unset, the activity itself is used and no wrapper is created.
    if (night == null)
      return activity;

    ContextWrapper cw = new ContextWrapper(activity);
    if (night)
      core.app.ui.NightModeHelper.applyNightMode(cw);
    else
      core.app.ui.NightModeHelper.applyDayMode(cw);
    return cw;
  }

}
