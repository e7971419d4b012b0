/*
 * Handles a UUID from its channel by queuing a request for each unloaded identity in the
 * activity's model, without using the UUID. It reports no handling when the model, vault or
 * unloaded identities are missing.
 */
package com.JalnoVo.Parole.Android.Mail;

import android.view.View;
import android.widget.Toast;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

import java.util.UUID;

class RequestIdentities extends ClickHandlerList<UUID>.ClickHandler {
    final ActivityIdentities identities;

    RequestIdentities(ActivityIdentities identities, ClickHandlerList<UUID> list, View quelle) {
        list.super(quelle);
        this.identities = identities;
    }

    @Override public boolean onClick(UUID link) {
        if (identities.identityModel == null) return false;
        SyncVault master = identities.identityModel.getMaster();
        if (master == null) return false;
        int cnt = 0;
        for (MailIdentity id : identities.identityModel.getIdentities()) {
            if (!id.isUnloaded()) continue;
            ++cnt;
            id.queueRequest(master);
        }
        if (cnt < 1) return false;
        // More than one queued request appends the count to the toast, so three gives the message
        // followed by " (3)"; a single request shows the plain message.
        if (cnt > 1) {
            String msg = identities.getResources().getString(R.string.mc_requestedIdentity);
            Toast.makeText(identities, msg + " (" + cnt + ")", Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(identities, R.string.mc_requestedIdentity, Toast.LENGTH_SHORT).show();
        return true;
    }
}
