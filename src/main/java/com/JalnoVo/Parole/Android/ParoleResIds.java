package com.JalnoVo.Parole.Android;

import com.JalnoVo.Video.R;

/**
 * Exposes the resource id under this package name.
 */
public final class ParoleResIds {
    public final static int paroleLevel = R.integer.paroleLevel;
}
