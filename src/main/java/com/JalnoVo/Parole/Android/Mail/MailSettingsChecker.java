package com.JalnoVo.Parole.Android.Mail;

import android.content.Context;
import android.content.DialogInterface;

import com.JalnoVo.Parole.Android.BaumHandler;
import com.JalnoVo.Parole.Android.ParoleSettings;

/**
 * Applies the mail sync settings after mail was sent: with "sync after send" a sync starts at
 * once; otherwise, unless turned off, the user is asked (SyncPromptDialog); mail not synced now
 * is marked to be synced later. onChecked tells whether a sync was started.
 */
public class MailSettingsChecker {
	private final Context context;

	/**
	 * Only records the state (applyState); nothing is asked.
	 */
	public MailSettingsChecker() {
		this.context = null;
	}

	public MailSettingsChecker(Context context) {
		this.context = context;
		if (context != null) {
			check();
		}
	}

	private void check() {
		ParoleSettings settings = ParoleSettings.instance;
		if (settings.mailSyncAfterSend.getValue()) {
			finish(true);
			return;
		}
		if (!settings.showMailSyncSendDialog.getValue()) {
			finish(false);
			return;
		}
		final SyncPromptDialog dialog = new SyncPromptDialog(context);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				finish(dialog.syncChecked);
			}
		});
		dialog.show();
	}

	private void finish(boolean sync) {
		boolean started = sync && BaumHandler.instance.requestSync(context);
		applyState(!started);
		onChecked(started);
	}

	/**
	 * Marks whether sent mail waits for a later sync.
	 */
	public void applyState(boolean pending) {
		ParoleSettings.instance.mailSyncLater.setValue(pending);
	}

	/**
	 * The result for the caller: whether a sync was started.
	 */
	protected void onChecked(boolean ok) {
	}
}
