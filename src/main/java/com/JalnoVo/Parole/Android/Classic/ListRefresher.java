/*
 * Subscribes to a ClickHandlerList through the inner-class constructor and, on each dispatch,
 * refreshes the owner's attachment thumbnails and reports the event handled.
 */
package com.JalnoVo.Parole.Android.Classic;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

class ListRefresher extends ClickHandlerList<Object>.ClickHandler
{
    final KnotenFelderView owner;

    ListRefresher(KnotenFelderView outer, ClickHandlerList r, View v)
    {
        r.super(v);
        owner = outer;
    }

    @Override
    public boolean onClick(Object arg)
    {
        owner.attachmentAdapter.refreshThumbs();
        return true;
    }
}
