/*
 * First setup screen, with two paths: starting a new file through ActivitySetup2a or using an
 * existing one through ActivitySetup2b, each launched by startCall with no argument.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.JalnoVo.Video.R;

public class ActivitySetup1
	extends ActivitySetup
{

	/**
	 * This and the next two overrides turn off dialogs, the B38 lock and complete sync for this
	 * screen.
	 */
	@Override
	protected boolean isDialogAllowed() {
		return false;
		}
	@Override
	protected boolean usesB38Lock() {
		return false;
		}
	@Override
	protected boolean needsCompleteSync() {
		return false;
		}

	@Override
	protected void updateTitle() {
		setTitle(R.string.ksu_title1);
	}

	@Override
	public void onBackPressed() {
		// Back first gives rateUsPrompt a chance. The default back handling runs only when there
		// is no prompt or when showIfDue returns false.
		if (rateUsPrompt == null || ! rateUsPrompt.showIfDue()) {
			super.onBackPressed();
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_new_1);

		Button btnStart = (Button) findViewById(R.id.ksu_btnStart);
		Button btnExisting = (Button) findViewById(R.id.ksu_btnExisting);

		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startCall(ActivitySetup2a.class, null);
				}
			});

		btnExisting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				startCall(ActivitySetup2b.class, null);
				}
			});

		}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isFinishing()) {
			return;
			}
		}
	}
