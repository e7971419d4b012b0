/*
 * Saves the owner's draft on every open click from the attached-line view. A non-null node is then
 * reported as unhandled, while a null node is marked handled after a Reopen runnable is posted to
 * the UI handler.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;

class ItemOpenListener extends ClickHandlerList<Knoten>.ClickHandler {
  final ActivityMessages owner;

  ItemOpenListener(ActivityMessages source, ClickHandlerList handlers, DialogActivity host) {
    handlers.super(host);
    owner = source;
  }

  @Override
  public boolean onClick(final Knoten knoten) {
    owner.syncDraft();
    if (knoten != null) {
      return false;
    }
    ParoleActivity.uiHandler.post(new Reopen());
    return true;
  }

  private class Reopen implements Runnable {
    private Reopen() {
    }

    @Override
    public void run() {
    }
  }
}
