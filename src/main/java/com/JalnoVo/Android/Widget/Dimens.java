package com.JalnoVo.Android.Widget;

/**
 * Dimension resource ids of the widget toolkit; the values are R's.
 */
public final class Dimens {
    public static final int menuTitleBarMenuItemHeight = R.dimen.menuTitleBarMenuItemHeight;
}
