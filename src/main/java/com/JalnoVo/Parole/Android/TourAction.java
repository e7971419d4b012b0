package com.JalnoVo.Parole.Android;

import android.content.Intent;

import com.JalnoVo.Parole.Android.Setup.SetupConfig;

/** Starts the tour of the app, which is then taken. */
class TourAction extends ParoleActivity.DeferredAction {
    final TourMenuItem menuItem;

    TourAction(TourMenuItem menuItem) {
        menuItem.appNavi.activity.super();
        this.menuItem = menuItem;
    }

    @Override
    protected void execute( ParoleActivity.Navigator navigator )
    {
        Class<?> tour = SetupConfig.instance.tourActivity;
        if (tour == null)
            { return; }
        ParoleSettings.instance.tourTaken.setValue(true);
        ParoleActivity activity = navigator.getActivity();
        activity.startActivity(new Intent(activity, tour));
    }
}
