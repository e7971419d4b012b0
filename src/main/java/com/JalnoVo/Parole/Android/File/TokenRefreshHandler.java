/*
 * Reloads the manage-token list whenever the bound click handler list reports a click, and
 * consumes it.
 */
package com.JalnoVo.Parole.Android.File;

import android.view.View;

import com.JalnoVo.Android.Tools.ClickHandlerList;

/**
 * This helper class listens to state changes of all token
 */
class TokenRefreshHandler extends ClickHandlerList<Object>.ClickHandler {

	final ActivityManageToken activity;

	TokenRefreshHandler(ActivityManageToken activity, ClickHandlerList clickHandlers, final View view) {
		// The qualified super call makes this handler an inner instance of the given list.
		clickHandlers.super(view);
		this.activity = activity;
	}

	@Override
	public boolean onClick(Object item) {
		activity.adapter.reload();
		return true;
	}
	
}
