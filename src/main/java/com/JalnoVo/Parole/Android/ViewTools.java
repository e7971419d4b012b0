package com.JalnoVo.Parole.Android;

import android.view.View;

import com.JalnoVo.Parole.Knoten;

/**
 * Helpers for views that show nodes.
 */
public class ViewTools
{
	/**
	 * Tells the screens that show a node to show it again: the refresh channel reaches the
	 * handlers of the view's activity, those on the view and its parents first.
	 */
	public static class ViewRefresher
	{
		public static boolean refresh(View view, Knoten knoten)
		{
			if (view != null)
				view.invalidate();
			return Channels.onRefresh.dispatch(view, knoten);
		}
	}
}
