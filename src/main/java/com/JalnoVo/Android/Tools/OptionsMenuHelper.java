/*
 * Dispatches options-menu selections to controllers registered by item id, and borrows the menu
 * context from the host ContextMenuHelper when one is set.
 */
package com.JalnoVo.Android.Tools;

import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Dispatches options-menu item selections to the registered item controllers.<br>
 */

public
class OptionsMenuHelper {

    /**
     * Source of the menu context; without it getMenuInfo returns null and controllers see a null
     * hostRef.
     */
    ContextMenuHelper host;
    private MultiMap<MenuItemController> listeners;


    public
    OptionsMenuHelper() {
        super();
        listeners = new MultiMap();
    }

    /**
     * Returns true if any controller for the item's id handled it. hostRef is cleared after each
     * call, also when the call throws.
     */
    boolean
    dispatchItem(MenuItem menuitem) {
        DialogManager.MenuContext source = getMenuInfo();
        boolean flag = false;
        for (MenuItemController menuitemcontroller : listeners.valuesFor(menuitem.getItemId())) {
            try {
                menuitemcontroller.hostRef = source;
                if (menuitemcontroller.onItemSelected(menuitem)) {
                    flag = true;
                }
                menuitemcontroller.hostRef = null;
            } catch (ThreadDeath threaddeath1) {
                throw threaddeath1;
            } catch (Throwable throwable1) {
                throw throwable1;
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

    public DialogManager.MenuContext
    getMenuInfo() {
        return host != null ? host.getMenuInfo() : null;
    }

    public boolean
    onCreateMenu(MenuInflater menuinflater, DialogManager.MenuContext menucontext) {
        return false;
    }


} // end class: OptionsMenuHelper
