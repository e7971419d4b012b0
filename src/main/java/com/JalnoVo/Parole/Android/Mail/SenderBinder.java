package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

/**
 * An event of an identity (its payment or sender data changed) shows the mail of the summary
 * again, so the sender and receivers follow.
 */
class SenderBinder extends ClickHandlerList<Credential>.ClickHandler {
    final MailSummaryView summaryView;

    SenderBinder(MailSummaryView summaryView, ClickHandlerList<Credential> list, View root) {
        list.super(root);
        this.summaryView = summaryView;
    }

    @Override
    public boolean onClick(Credential identity) {
        if (summaryView.mail == null) {
            return false;
        }
        summaryView.setMail(summaryView.mail);
        return false;
    }
}
