package com.JalnoVo.Parole.Android.Mail;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

/**
 * A token of the list changed (made, used, removed), so the tokens and addresses are listed
 * again.
 */
class TokenListBinder extends ClickHandlerList<Object>.ClickHandler {
    final MailIdentityTokenView view;

    TokenListBinder(MailIdentityTokenView view, ClickHandlerList<Object> list, View quelle) {
        list.super(quelle);
        this.view = view;
    }

    @Override public boolean onClick(Object token) {
        view.refreshTokens();
        return true;
    }
}
