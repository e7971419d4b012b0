/*
 * Click handler on a credential list. A click stores the credential in
 * ActivityReceivers.pendingKnoten and opens ActivityEasyKnoten, so onResume can prompt batch
 * actions once result 346 arrives.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Parole.Android.Modern.ActivityEasyKnoten;
import com.JalnoVo.Parole.Credential;

class KnotenPicker extends ClickHandlerList<Credential>.ClickHandler {
    final ActivityReceivers receivers;

    KnotenPicker(ActivityReceivers pThis, ClickHandlerList list, DialogActivity activity) {
        list.super(activity);
        this.receivers = pThis;
    }

    @Override
    public boolean onClick(Credential token) {
        receivers.pendingKnoten = token;
        receivers.startCall(ActivityEasyKnoten.class, token);
        return true;
    }
}
