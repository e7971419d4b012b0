/*
 * Handles a Credential on its channel by rebinding the activity's current mail to its MailControl,
 * ignoring the credential itself. Always reports the click as handled.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

class BindMailAction extends ClickHandlerList<Credential>.ClickHandler {
    final ActivityMail mail;

    BindMailAction(ActivityMail container, ClickHandlerList<Credential> list, View quelle) {
        list.super(quelle);
        mail = container;
    }

    @Override public boolean onClick(Credential link) {
        mail.mailControl.setContainer(mail.mailItem);
        return true;
    }
}
