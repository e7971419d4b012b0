/*
 * Scales the field list's rows and, on every size change, stores the owner's base item size,
 * ignoring the passed unit, into the zeileSizeFelder setting.
 */
package com.JalnoVo.Parole.Android.Mail;

import com.JalnoVo.Android.Widget.LazyListView;
import com.JalnoVo.Parole.Android.ParoleSettings;

class ListUnitResizer extends LazyListView.ScalingUnitResizer {
    final FelderControl owner;

    ListUnitResizer(FelderControl ownz, LazyListView listy, float v, float v1, boolean roundAlways) {
        listy.super(v, v1, roundAlways);
        owner = ownz;
    }

    @Override
    public void onItemSizeChanged(int newUnit) {
        ParoleSettings.instance.zeileSizeFelder.setValue(owner.unitResizer.getBaseItemSize());

    }
}
