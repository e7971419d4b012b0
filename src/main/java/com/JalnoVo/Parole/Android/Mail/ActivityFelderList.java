/*
 * Shows the fields of one node in a FelderControl fragment. onCreate takes the node from saved
 * state or else the master's current node, and closes when there is none or it is no longer alive.
 * onResume passes the node to the fragment and closes when it is not a FieldListNode or the master
 * is gone. The add menu item adds a field through the fragment, and onPause has the fragment save
 * its items.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.os.Bundle;
import android.view.MenuItem;

import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Parole.FieldListNode;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

public class ActivityFelderList extends ParoleActivity {

  private FelderControl felderList;

  /**inflate and bind our menus*/
  private void setupMenu() {
    super.showMenuItem(R.menu.activity_felder_list);

    final MenuBinder binder = new MenuBinder();
    binder.bind();

    menuHelper.addMenuListener(R.id.menuItem_add, new MenuItemController() {

      @Override
      public boolean isItemEnabled(final MenuItem aMenuItem) {
        // Adding is enabled only with a node and the syncOnExit setting on.
        return currentNode != null && ParoleActivity.settings.syncOnExit;
      }

      @Override
      public boolean onItemSelected(final MenuItem aMenuItem) {
        if (currentNode == null)
          return false;
        felderList.addFeld();
        return true;
      }
    });
  }

  private boolean showCurrentPage() {
    final SyncVault mgr = currentMaster;
    if (null == mgr)
      return false;

    final Knoten cv = currentNode;
    if (!(cv instanceof FieldListNode))
      return false;

    felderList.setPage(cv);
    return true;
  }

  /**the node shown, from the saved state or else the current root value*/
  private Knoten currentNode;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    currentNode = restoreKnoten(savedInstanceState);
    if (currentNode == null && currentMaster != null)
      currentNode = currentMaster.getCurrent();
    if (currentNode == null || !currentNode.isAlive()) {
      finish();
      return;
    }

    setContentView(R.layout.activity_felder_list);

    // The fragment comes from the layout, so this lookup must follow setContentView; setupMenu and
    // registerForContextMenu both depend on it.
    felderList = (FelderControl)getFragmentManager().findFragmentById(R.id.af_felder);
    setupMenu();
    registerForContextMenu(felderList.getView());
  }

  @Override
  protected void onPause() {
    super.onPause();
    felderList.saveItems();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // If the shown node is not a field list the screen closes instead of showing
    // stale data.
    if (!showCurrentPage()) {
      finish();
      return;
    }
  }
}
