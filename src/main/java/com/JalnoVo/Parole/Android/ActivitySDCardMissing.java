/*
 * Dialog for a missing SD card with two choices: the internal button finishes with RESULT_OK, the
 * quit button with RESULT_CANCELED, leaving the caller to act on that result.
 */
package com.JalnoVo.Parole.Android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.JalnoVo.Android.Tools.DialogActivity;
import com.JalnoVo.Video.R;

public class ActivitySDCardMissing extends DialogActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdcard_missing_dialog);
		((Button) findViewById(R.id.sdm_btn_internal)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		((Button) findViewById(R.id.sdm_btn_quit)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
}
