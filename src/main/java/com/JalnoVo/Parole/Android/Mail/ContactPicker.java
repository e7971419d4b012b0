package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Credential;
import com.JalnoVo.Parole.Knoten;

/**
 * A card picked while the identity's details are shown becomes the card the identity belongs to;
 * identities and the card it already has are left to other handlers.
 */
class ContactPicker extends ClickHandlerList<Knoten>.ClickHandler {
    final MailIdentityExtraView view;

    ContactPicker(MailIdentityExtraView view, ClickHandlerList<Knoten> list, View quelle) {
        list.super(quelle);
        this.view = view;
    }

    @Override public boolean onClick(Knoten card) {
        Credential identity = view.getIdentity();
        if (identity == null || card == null || card instanceof Credential || identity.getParent() == card) {
            return false;
        }
        identity.setParent(card);
        view.refresh();
        return true;
    }
}
