/*
 * Switches a view between visible and gone, so a hidden view takes no layout space.
 */
package com.JalnoVo.Parole.Android;

import android.view.View;

/**
 * Helper-Funktionen für Views
 */
public final class ViewUtilsKt
{
	public static final void visibleOrGone(View v, boolean visible)
	{
		v.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
