package com.JalnoVo.Parole.Android;

import android.content.ComponentName;
import android.content.Intent;

import com.JalnoVo.Android.Widget.MarketLink;

/** Opens the TreeData app when it is installed, else its page in the market. */
class TreeDataAction extends ParoleActivity.DeferredAction {
    final TreeDataMenuItem menuItem;

    TreeDataAction(TreeDataMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        ParoleActivity activity = navigator.getActivity();
        String main = ParoleActivity.appState.treePlugin.getClassName();
        String pkg = main.substring(0, main.lastIndexOf('.'));
        if (ParoleActivity.appState.hasTreeData()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, main));
            try {
                if (ParoleActivity.startExternal(activity, intent))
                    { return; }
            } catch (android.content.ActivityNotFoundException notInstalled) {
                // falls back to the market
            }
        }
        MarketLink market = new MarketLink(activity);
        market.setPackage(pkg);
        market.launchMarket();
    }
}
