package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.MailConversation;

/**
 * The send button of a message row sends that message again to its receivers.
 */
class MailClickListener extends ClickHandlerList<MailConversation>.ClickHandler {
  final ActivityMessages owner;

  MailClickListener(ActivityMessages source, ClickHandlerList<MailConversation> handlers, DialogActivity host) {
    handlers.super(host);
    owner = source;
  }

  @Override
  public boolean onClick(MailConversation mail) {
    return owner.sendMessage(mail);
  }
}
