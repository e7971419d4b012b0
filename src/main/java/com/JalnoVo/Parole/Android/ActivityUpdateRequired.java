/*
 * Shows an update-required dialog whose button opens the market page of this app's own package.
 */
package com.JalnoVo.Parole.Android;

import android.os.Bundle;
import android.view.View;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Android.Widget.MarketLink;
import com.JalnoVo.Video.R;

public class ActivityUpdateRequired extends DialogActivity {
	private MarketLink marketLink;

	/**
	 * Runs when the market launch fails: hides the link and shows the no-market view when the
	 * layout has one.
	 */
	private void showNoMarketHint() {
		marketLink.setVisibility(View.GONE);
		final View alternative = findViewById(R.id.ur_no_market);
		if (alternative != null) {
			alternative.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_required_dialog);
		marketLink = (MarketLink) findViewById(R.id.ur_btn_update);
		marketLink.useOwnPackage();
		// Only a failed launch changes the dialog; the other callbacks do nothing.
		marketLink.setResultListener(new MarketLink.ResultListener() {
			@Override
			public void onIconUnavailable() {
			}

			@Override
			public void onLaunchFailed() {
				showNoMarketHint();
			}

			@Override
			public void onLaunch() {
			}
		});
	}
}
