package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Widget.LazyItemsView;
import com.JalnoVo.Parole.MailConversation;

/**
 * Selecting a message of the thread makes it the one a reply goes to; any other selection,
 * null included, clears that.
 */
class SelectorCallback extends LazyItemsView.Selector {
  final ActivityMessages owner;

  SelectorCallback(ActivityMessages owner, LazyItemsView list) {
    list.super();
    this.owner = owner;
  }

  @Override
  public boolean accepts(Object value) {
    owner.setPrimary(value instanceof MailConversation ? (MailConversation) value : null);
    return true;
  }
}
