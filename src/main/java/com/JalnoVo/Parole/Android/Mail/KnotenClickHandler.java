package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

/**
 * A receipt may change the delivery state that the row shows, so the row binds its content again;
 * the other rows and screens still get the event.
 */
class KnotenClickHandler extends ClickHandlerList<Credential>.ClickHandler {
    private final MessageView messageView;

    KnotenClickHandler(final MessageView messageView, final ClickHandlerList<Credential> c, final View element) {
        c.super(element);
        this.messageView = messageView;
    }

    @Override
    public boolean onClick(final Credential identity) {
        messageView.refresh(false);
        return false;
    }
}
