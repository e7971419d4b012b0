package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

/**
 * A receipt for one of the identities changes the delivery states, so the channel list is loaded
 * again.
 */
class ReceiptMail extends ClickHandlerList<Credential>.ClickHandler {
    final ActivityMail mail;

    ReceiptMail(ActivityMail container, ClickHandlerList<Credential> list, View quelle) {
        list.super(quelle);
        mail = container;
    }

    @Override public boolean onClick(Credential link) {
        if (mail.mailItem == null) return false;
        mail.mailControl.reloadList();
        return true;
    }
}
