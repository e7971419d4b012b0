package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Credential;

/**
 * A receipt changes the delivery state of the shown thread, so its source is shown again; other
 * screens still get the event.
 */
class ReceiptListener extends ClickHandlerList<Credential>.ClickHandler {
  final ActivityMessages owner;

  ReceiptListener(ActivityMessages source, ClickHandlerList<Credential> handlers, DialogActivity host) {
    handlers.super(host);
    owner = source;
  }

  @Override
  public boolean onClick(Credential identity) {
    owner.refreshMessage();
    return false;
  }
}
