package com.JalnoVo.Parole;

import com.JalnoVo.Parole.Android.app.PremiumAdManager;

/**
 * Extends b.m.b_2 as it stands; the constructor only builds a PremiumAdManager around this
 * instance.
 */
public class ParoleApplication extends b.m.b_2
{
    public ParoleApplication()
    {
        new PremiumAdManager(this);
    }
}
