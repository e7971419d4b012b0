/*
 * Builds the preferences screen from XML resources stored under the package name, adding the
 * plugin tester section only for dev builds and the upgrade2free section only when isParoleApp
 * holds. The changeParole entry is enabled only when a search config exists and is editable. On a
 * final pause the settings are reloaded and the local name is copied into ThemeAttrs.
 */
package com.JalnoVo.Parole.Android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import app.core.ThemeAttrs;

import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

@SuppressWarnings("deprecation")
public class ActivityPreferencesParole extends ParolePreferenceActivity
{
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Returning false rejects every fragment name, so no fragment can be loaded into this
		// activity.
		return false;
	}

	private void applyPreferences()
	{
		ParoleSettings.instance.load();
		ThemeAttrs.localName = ParoleSettings.instance.localName.getValue();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceManager pm = getPreferenceManager();

		// Set before any resource is added so the preferences read and write the shared
		// preferences file named after the package.
		pm.setSharedPreferencesName(getPackageName());
		SyncVault search = SuggestionProvider.getSearchConfig();
		boolean enable = (search != null && search.isEditable());
		addPreferencesFromResource(R.xml.preferences_main);
		if (new ParolePluginManager(this).isDevBuild())
		{
			addPreferencesFromResource(R.xml.preferences_plugin_tester);
		}
		addPreferencesFromResource(R.xml.preferences_about);
		if (new ParoleLocator(this).isParoleApp())
		{
			addPreferencesFromResource(R.xml.preferences_upgrade2free);
		}
		Preference p = pm.findPreference("changeParole");

		if (p != null)
		{
			p.setEnabled(enable);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (isFinishing())
		{
			applyPreferences();
		}
	}
}
