package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.SyncVault;

import util.core.FileNames;

import java.util.UUID;

/**
 * An identity that arrived for a session id is looked up again when it is listed but not loaded
 * yet; the rows are drawn again when one was found.
 */
class SessionIdentities extends ClickHandlerList<UUID>.ClickHandler {
    final ActivityIdentities identities;

    SessionIdentities(ActivityIdentities identities, ClickHandlerList<UUID> list, View quelle) {
        list.super(quelle);
        this.identities = identities;
    }

    @Override public boolean onClick(UUID link) {
        if (identities.identityModel == null) return false;
        SyncVault master = identities.identityModel.getMaster();
        if (master == null) return false;
        boolean found = false;
        for (MailIdentity id : identities.identityModel.getIdentities()) {
            if (id.isUnloaded() && FileNames.sameUuid(id.getUuid(), link) && id.resolveEntry(master)) {
                found = true;
            }
        }
        if (found) identities.list.refresh();
        return found;
    }
}
