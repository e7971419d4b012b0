/*
 * Handles clicks on role rows that carry a PickTask by having the owning ActivityRollen start
 * ActivityClassic with that task.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;
import com.JalnoVo.Parole.Android.ActivityClassic;
import com.JalnoVo.Parole.Android.PickTask;

// oeffnet ein angeklicktes Element in der ActivityClassic
class RollenItemHandler extends ClickHandlerList<PickTask>.ClickHandler {
    private final ActivityRollen rollen;

    RollenItemHandler(ActivityRollen rollen, ClickHandlerList<PickTask> list, View v) {
        // Qualified super call: the handler is an inner class of ClickHandlerList, so it is bound
        // to the given list and view.
        list.super(v);
        this.rollen = rollen;
    }

    @Override
    public boolean onClick(PickTask it) {
        rollen.startCall(ActivityClassic.class, it);
        return true;
    }

}
