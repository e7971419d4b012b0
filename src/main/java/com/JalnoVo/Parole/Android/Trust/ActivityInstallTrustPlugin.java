/*
 * Shows the trust plugin install screen by setting its layout after the base activity's own setup.
 */
package com.JalnoVo.Parole.Android.Trust;

import android.os.Bundle;

import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Video.R;

public class ActivityInstallTrustPlugin extends ParoleActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install_trust_plugin);
	}
}
