package com.JalnoVo.Parole.Android.Mail;

import android.net.Uri;
import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

/**
 * A link of the identity's mail area: a "pgp" link opens the sending address's PGP key, any
 * other one the address's details.
 */
class ContentRootBinder extends ClickHandlerList<Uri>.ClickHandler {
    final MailIdentityTokenView view;

    ContentRootBinder(MailIdentityTokenView view, ClickHandlerList<Uri> list, View quelle) {
        list.super(quelle);
        this.view = view;
    }

    @Override public boolean onClick(Uri link) {
        String text = link == null ? "" : link.toString();
        if (text.equals("pgp") || text.startsWith("pgp:")) {
            return view.openPgpKey();
        }
        return view.openSelectedIdentity();
    }
}
