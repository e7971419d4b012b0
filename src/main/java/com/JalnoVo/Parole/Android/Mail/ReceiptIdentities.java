package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;

/**
 * A receipt from one of the listed identities changes what its row shows, so the rows are drawn
 * again; other screens still get the event.
 */
class ReceiptIdentities extends ClickHandlerList<Credential>.ClickHandler {
    final ActivityIdentities identities;

    ReceiptIdentities(ActivityIdentities identities, ClickHandlerList<Credential> list, View quelle) {
        list.super(quelle);
        this.identities = identities;
    }

    @Override public boolean onClick(Credential link) {
        if (identities.identityModel == null || link == null) return false;
        for (MailIdentity id : identities.identityModel.getIdentities()) {
            if (id.getEntry() == link) {
                identities.list.refresh();
                break;
            }
        }
        return false;
    }
}
