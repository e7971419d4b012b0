/*
 * Moves the owner's list selection to the clicked node and reports every click as handled; the
 * selector is the one the owner installs in onCreate.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Knoten;

class ItemSelectListener extends ClickHandlerList<Knoten>.ClickHandler {
  final ActivityMessages owner;
  ItemSelectListener(ActivityMessages source, ClickHandlerList handlers, DialogActivity host) {
    handlers.super(host);
    owner = source;
  }

  @Override
  public boolean onClick(Knoten knoten) {
    owner.itemsView.getSelector().setValue(knoten);
    return true;
  }
}
