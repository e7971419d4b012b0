/*
 * Click handler that starts the receivers screen for the mail currently held by the
 * MailSummaryView.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.MailConversation;

/**
 * Opens the receivers screen of the shown mail.
 */
class ReceiversBinder
        extends ClickHandlerList<MailConversation>.ClickHandler {
    final MailSummaryView summaryView;

    ReceiversBinder(MailSummaryView summaryView, ClickHandlerList<MailConversation> list
            , View root) {
        // The qualified super call binds this inner-class handler to the given list as its
        // enclosing instance.
        list.super(root);
        this.summaryView = summaryView;
    }

    @Override
    public boolean onClick(MailConversation atom) {
        // Uses the view's mail rather than the clicked item, and returns false when there is none.
        if (summaryView.mail == null) {
            return false;
        }
        ParoleActivity.startCall(summaryView.getActivity(),
                ActivityReceivers.class, summaryView.mail);
        return true;
    }
}
