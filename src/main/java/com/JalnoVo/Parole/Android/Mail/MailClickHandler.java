/*
 * Handles a click on a mail list entry by opening the conversation shown in the given message
 * view. onClick ignores its argument and resolves the view's current reference instead, then
 * starts ActivityReceivers through ParoleActivity.startCall only when that reference holds a
 * MailConversation.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.view.View;

import app.hydrate.ObjectDomain;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MailConversation;

class MailClickHandler extends ClickHandlerList<MailConversation>.ClickHandler {
    private final MessageView messageView;

    MailClickHandler(final MessageView messageView, final ClickHandlerList<MailConversation> c, final View element) {
        c.super(element);
        this.messageView = messageView;
    }

    @Override
    public boolean onClick(final MailConversation mail) {
        Knoten e = ObjectDomain.resolve(messageView.knotenRef);
        // Returning false leaves the click unhandled when the reference is empty or holds another
        // kind of Knoten.
        if (!(e instanceof MailConversation)) {
            return false;
        }
        final Context context = messageView.getContext();
        ParoleActivity.startCall(context, ActivityReceivers.class, e);
        return true;
    }
}
