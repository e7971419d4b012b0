/*
 * Opens the market details page for the Free package with an ACTION_VIEW intent instead of showing
 * a dialog. If starting the activity throws, the summary is changed to the no-market text.
 */
package com.JalnoVo.Parole.Android.Preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.JalnoVo.Video.R;

/** Frei-Version: Upgrade-Hinweis.
 */
public class UpgradePreference extends DialogPreference {

  public UpgradePreference (Context context, AttributeSet ats) {
    super(context, ats);
    }

  @Override
  protected void onClick () {
    final Intent upgradeIntent = new Intent(Intent.ACTION_VIEW);
    try {
      upgradeIntent.setData(Uri.parse("market://details?id=com.JalnoVo.Parole.Free"));
      super.getContext().startActivity(upgradeIntent);
      }
    catch (Exception e) {
      e.printStackTrace();
      setSummary(R.string.text_no_market_update);
      }
    }
}
