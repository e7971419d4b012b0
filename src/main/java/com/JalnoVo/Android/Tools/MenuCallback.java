package com.JalnoVo.Android.Tools;

import android.view.Menu;

/**
 * MenuCallback
 * <p/>
 * Callback interface for creating and preparing a menu.
 */
public interface MenuCallback
	{
	/** Create the menu, e.g. activity.getMenuInflater().inflate(res.ID, menu). */
	void createMenu(Menu menu);

	/** Prepare the menu items for display. */
	void prepareMenu(int featureId, Menu menu);
	}
