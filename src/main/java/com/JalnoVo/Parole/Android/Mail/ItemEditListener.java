/*
 * Opens a clicked node in a detail screen and records it as the owner's pendingItem for the batch
 * prompt shown on resume. A mail conversation with an unsent message goes to the editor, other
 * mail conversations and tag containers go to the viewer, and any other node is left unhandled.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnotenEdit;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;
import com.JalnoVo.Parole.TagContainer;

class ItemEditListener extends ClickHandlerList<Knoten>.ClickHandler {
  final ActivityMessages owner;

  ItemEditListener(ActivityMessages source, ClickHandlerList handlers, DialogActivity host) {
    handlers.super(host);
    owner = source;
  }

  @Override
  public boolean onClick(Knoten knoten) {
    if (knoten instanceof MailConversation) {
      if (((MailConversation) knoten).hasUnsentMessage()) {
        owner.startCall(ActivityEasyKnotenEdit.class, knoten);
      } else {
        owner.startCall(ActivityEasyKnoten.class, knoten);
      }
    } else if (knoten instanceof TagContainer) {
      owner.startCall(ActivityEasyKnoten.class, knoten);
    } else {
      return false;
    }
    owner.pendingItem = knoten;
    return true;
  }
}
