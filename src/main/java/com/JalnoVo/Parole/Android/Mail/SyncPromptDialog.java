package com.JalnoVo.Parole.Android.Mail;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Checkable;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/**
 * Asks whether to sync; each button records syncChecked and dismisses, and syncChecked stays false
 * if the dialog closes any other way. On stop, a ticked dms_chkMiss box switches off
 * showMailSyncSendDialog.
 */
public class SyncPromptDialog extends Dialog
{
	public boolean syncChecked;
	private View syncButton;
	private View noSyncButton;

	public SyncPromptDialog(Context context)
	{
		super(context);
		setContentView(R.layout.dialog_mail_send_sync);
		setTitle(R.string.dms_title);

		syncButton = findViewById(R.id.dms_sync);
		syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				syncChecked = true;
				dismiss();
			}
		});
		noSyncButton = findViewById(R.id.dms_nosync);
		noSyncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				syncChecked = false;
				dismiss();
			}
		});
	}

	private void saveSyncChoice()
	{
		Checkable c = (Checkable)findViewById(R.id.dms_chkMiss);
		if(c != null && c.isChecked())
		{
			ParoleSettings.instance.showMailSyncSendDialog.setValue(false);
			// Only a yes choice is stored; a no leaves mailSyncAfterSend unchanged.
			if(syncChecked)
				ParoleSettings.instance.mailSyncAfterSend.setValue(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop()
	{
		saveSyncChoice();
		super.onStop();
	}
}
