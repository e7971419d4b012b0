/*
 * Menu button that opens the app-store page for this app's own package through MarketLink.
 */
package com.JalnoVo.Parole.Android;

import com.JalnoVo.Android.Widget.MarketLink;

/**
 * App auf Market finden.
 */
class MarketMenuItem extends ParoleActivity.AppNavi.NaviButton {
    final ParoleActivity.AppNavi appNavi;

    MarketMenuItem(ParoleActivity.AppNavi appNavi, int res_id) {
        appNavi.super(res_id);
        this.appNavi = appNavi;
    }

    /** Funktion, die aufgerufen wird, wenn das Menüelement ausgewählt wurde. */
    @Override
    protected void perform() {
        MarketLink marketLink = new MarketLink(navi.activity);
        marketLink.setPackage(
                ParoleActivity.appState.info.getPackageName()
        );
        // Settings are committed before the store is launched.
        ParoleActivity.settings.commit();
        marketLink.launchMarket();
    }

    /**
     * Reports the item as unavailable in every state.
     */
    @Override
    protected boolean canPerform()
        { return false; }
}
