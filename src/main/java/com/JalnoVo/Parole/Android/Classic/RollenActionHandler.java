package com.JalnoVo.Parole.Android.Classic;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Knoten;

// oeffnet den Knoten einer Rolle in der ActivityClassic
class RollenActionHandler extends ClickHandlerList<Knoten>.ClickHandler {
    private final ActivityRollen rollen;

    RollenActionHandler(ActivityRollen rollen, ClickHandlerList<Knoten> list, View v) {
        list.super(v);
        this.rollen = rollen;
    }

    /** A role without a node is not opened. */
    @Override
    public boolean onClick(Knoten knoten) {
        if (knoten == null)
            return false;
        rollen.startCall(ActivityClassic.class, knoten);
        return true;
    }
}
