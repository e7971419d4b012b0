/*
 * Handles a Credential from its channel by redrawing every row of the identities list without
 * rebuilding it, ignoring the credential itself. Always reports the click as handled.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

class RefreshIdentities extends ClickHandlerList<Credential>.ClickHandler {
    final ActivityIdentities identities;

    RefreshIdentities(ActivityIdentities identities, ClickHandlerList<Credential> list, View quelle) {
        list.super(quelle);
        this.identities = identities;
    }

    @Override public boolean onClick(Credential link) {
        identities.list.refresh();
        return true;
    }
}
