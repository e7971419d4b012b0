package com.JalnoVo.Parole.Android;

import com.JalnoVo.Video.R;

/**
 * Exposes string resource ids under this package name, so callers here do not import the generated
 * R class directly.
 */
public final class AppResIds {
    public final static int app_name_Free = R.string.app_name_Free;
    public final static int app_name_Ori = R.string.app_name_Ori;
    public final static int app_name_Plugin_File = R.string.app_name_Plugin_File;
    public final static int app_name_Plugin_History = R.string.app_name_Plugin_History;
    public final static int app_name_Plugin_NoAd = R.string.app_name_Plugin_NoAd;
    public final static int app_name_Plugin_Trust = R.string.app_name_Plugin_Trust;
    public final static int app_name_Solo = R.string.app_name_Solo;
    public final static int app_name_TreeData = R.string.app_name_TreeData;
    public final static int paroleUpdateAction = R.string.paroleUpdateAction;
}
