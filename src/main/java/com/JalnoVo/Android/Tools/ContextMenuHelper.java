/*
 * Holds the item controllers for a view's context menu, keyed by item id, and runs them when an
 * item is chosen. populateContextMenu records the menu context, lets a subclass add items, then
 * hands the menu and the controllers to MenuItemController.updateMenu. dispatchItem later lends
 * that same recorded context to the controllers.
 */
package com.JalnoVo.Android.Tools;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Context menu of a view; dispatches item selections to the registered item controllers.<br>
 */

public
class ContextMenuHelper {
    public final View view;
    public final int flags;
    /**
     * Set by populateContextMenu and lent to each controller as hostRef during dispatch.
     */
    DialogManager.MenuContext menuInfo;
    private MultiMap<MenuItemController> listeners;


    public
    ContextMenuHelper(View v, int i) {
        super();
        listeners = new MultiMap();
        view = v;
        flags = i;
    }


    /**
     * Calls every controller registered for the item's id and returns true if any of them handled
     * it. hostRef carries the menu context only for the length of each call, and the finally block
     * clears it even when a controller throws.
     */
    boolean dispatchItem(MenuItem menuitem) {
        boolean flag = false;
        for (MenuItemController menuitemcontroller : listeners.valuesFor(menuitem.getItemId())) {
            try {
                menuitemcontroller.hostRef = menuInfo;
                if (menuitemcontroller.onItemSelected(menuitem)) {
                    flag = true;
                }
                menuitemcontroller.hostRef = null;
            } catch (ThreadDeath threaddeath) {
                throw threaddeath;
            } catch (Throwable throwable) {
                throw throwable;
            } finally {
                menuitemcontroller.hostRef = null;
            }
        }
        return flag;
    }

    final void
    clearListeners() {
        listeners = new MultiMap();
    }

    /**
     * Compares by identity with the menu in the recorded context, so it returns false before any
     * populateContextMenu.
     */
    public boolean
    isMenuFor(Menu menu) {
        return menuInfo != null && menuInfo.menu == menu;
    }

    final boolean
    isMenuInfoFor(DialogManager.MenuContext menucontext) {
        return canShow(menucontext);
    }

    final void
    populateContextMenu(ContextMenu contextmenu, DialogManager.MenuContext menucontext) {
        menuInfo = menucontext;
        onCreateContextMenu(contextmenu, menucontext);
        MenuItemController.updateMenu(contextmenu, listeners);
    }

    public void
    addListener(int i, MenuItemController menuitemcontroller) {
        listeners.add(i, menuitemcontroller);
    }

    final void
    createMenu(Menu menu) {
        onCreateMenu(menu, menuInfo);
    }

    public DialogManager.MenuContext
    getMenuInfo() {
        return menuInfo;
    }

    protected boolean
    canShow(DialogManager.MenuContext menucontext) {
        return true;
    }

    /**
     * Returns null for a null view. The copy gets the same flags and controllers but not menuInfo,
     * which stays null until the copy is populated.
     */
    public ContextMenuHelper
    cloneFor(View view) {
        if (view == null) {
            return null;
        } else {
            ContextMenuHelper ply = new ContextMenuHelper(view, flags);
            ply.listeners.addAll(listeners);
            return ply;
        }
    }

    protected void
    onCreateMenu(Menu menu, DialogManager.MenuContext menucontext) {
    }

    protected void
    onCreateContextMenu(ContextMenu contextmenu, DialogManager.MenuContext menucontext) {
    }


} // end class: ContextMenuHelper
