/*
 * Handles a PickTask from its channel by starting ActivityClassic through the mail activity's
 * startCall, passing the task as the call argument. Always reports the click as handled.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.PickTask;

class OpenClassicAction extends ClickHandlerList<PickTask>.ClickHandler {
    final ActivityMail mail;

    OpenClassicAction(ActivityMail container, ClickHandlerList<PickTask> list, View quelle) {
        list.super(quelle);
        mail = container;
    }

    @Override public boolean onClick(PickTask link) {
        Class<ActivityClassic> dest = ActivityClassic.class;
        mail.startCall(dest, link);
        return true;
    }
}
