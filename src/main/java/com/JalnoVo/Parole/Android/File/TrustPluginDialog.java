/*
 * Dialog built from the install_trust_plugin layout with a title, whose market link points at the
 * Trust plugin package; unlike the fragment using that layout, it sets no launch-failure handling.
 */
package com.JalnoVo.Parole.Android.File;

import android.app.Dialog;

import com.JalnoVo.Android.Tools.DialogManager;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Video.R;

/**
 * User interface for adding the Trust plugin to Parole.
 */
public class TrustPluginDialog extends Dialog {

	private MarketLink trustLink;

	public TrustPluginDialog(DialogManager dlgManager) {
		super(dlgManager.getThemedContext());

		setContentView(R.layout.install_trust_plugin);
		setTitle(R.string.itp_title);

		trustLink = (MarketLink) findViewById(R.id.itp_pluginTrust);

		trustLink.setPackage("com.JalnoVo.Parole.Plugin.Trust");
	}
}
