/*
 * Handles intents raised from notifications: onResume dispatches on the intent action to show
 * downloads, open an unread item's uri or answer a sync identify request, and otherwise just makes
 * sure the main activity runs and finishes. An identify request for the current master that
 * arrives while it is locked is parked in pendingSync while ActivityB38Create is started once. The
 * next onResume retries it and answers if the master is now unlocked; if it is still locked,
 * waitingForB38 makes the retry fail, the IDENTIFY branch runs again, fails the same way and the
 * activity finishes.
 */
package com.JalnoVo.Parole.Android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.hydrate.BaseStream;
import util.core.AppLog;

import com.JalnoVo.Parole.Android.Attach.BackgroundDownloadsView;
import com.JalnoVo.Parole.Android.Setup.SetupConfig;
import com.JalnoVo.Parole.Android.Sync.SyncRequest;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Video.R;

import util.func.AttachCallback;

public class ActivityNotificationTarget extends ParoleActivity
{
	private DrawInformerView loader;
	private boolean waitingForB38 = false;
	private SyncRequest pendingSync;

	@Override
	protected boolean isDialogAllowed()
	{
		return false;
	}

	@Override
	protected boolean usesB38Lock()
	{
		return false;
	}

	@Override
	protected boolean needsCompleteSync()
	{
		return false;
	}

	private void finishKeepingMain()
	{
		startMainIfNeeded();

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_target);
		loader = (DrawInformerView) findViewById(R.id.ant_loader);
		loader.setOnDrawn(new Runnable()
		{
			@Override
			public void run()
			{
				onLoaderDrawn();
			}
		});
	}

	/**
	 * Returns true when the request was answered or deferred for unlocking; false for null, a
	 * non-zero type, no master, a uuid mismatch, or a second wait on a master that is still
	 * locked.
	 */
	private boolean handleSyncIdentity(SyncRequest request)
	{
		BaseStream v;

		if (request == null)
			return false;

		// only requests of type 0 are handled here
		if (request.type != 0)
			return false;

		v = currentMaster;
		// A request for another master is not handled.
		if (v == null || !java.util.Objects.equals(v.getUuid(), request.uuid))
			return false;

		if (!currentMaster.isUnlocked())
		{
			if (waitingForB38)
				return false;

			pendingSync = request;
			waitingForB38 = true;

			startCall(ActivityB38Create.class, null);

			return true;
		}

		identifySync(request);

		return true;
	}

	/**
	 * Answers the server's identification request: its payload, decoded with the vault's key, is
	 * sent back to the server.
	 */
	private void identifySync(SyncRequest request)
	{
		// Cleared first so a later onResume does not pick the same request up again.
		pendingSync = null;
		byte[] payload = request.decryptPayload(currentMaster);
		if (payload != null)
			request.sendPayload(currentMaster, payload);
		finish();
	}

	private boolean identify(SyncRequest request)
	{
		AppLog.info("parole","identify");
		// identify itself always returns true; the activity finishes here only when the request
		// was neither answered nor deferred.
		if (!handleSyncIdentity(request))
			finish();

		return true;
	}

	private void showDownloads()
	{
		// The background service is stopped on both paths; without showLicense the activity
		// finishes at once, otherwise only after the downloads dialog calls back.
		ParoleHintergrundService.stopBackgroundService(this);

		if (!SetupConfig.instance.showLicense)
			finishKeepingMain();
		else
		{
			BackgroundDownloadsView.showDialog(menuHelper, new AttachCallback()
			{
				@Override
				public void run()
				{
					finishKeepingMain();
				}
			});
		}
	}

	private void startMainIfNeeded()
	{
		if (!settings.mainStarted)
			startActivity(new Intent(this, ActivityMain.class));
	}

	@Override
	protected void onResume()
	{
		final Intent i;
		String action;
		SyncRequest request;

		super.onResume();

		if (isFinishing())
			return;

		if (handleSyncIdentity(pendingSync))
			return;

		i = getIntent();
		// A missing intent or action becomes an empty string, which matches no action and falls to
		// the final branch.
		if (i == null || i.getAction() == null)
			action = "";
		else
			action = i.getAction();

		if (action.equals("com.JalnoVo.Parole.action.SHOW_DOWNLOAD"))
			showDownloads();
		else if (action.equals("com.JalnoVo.Parole.action.SHOW_UNREAD"))
			showUnread(i.getData());
		else if (action.equals("com.JalnoVo.Parole.action.IDENTIFY"))
		{
			request = SyncRequest.fromIntent(i);

			identify(request);
		}
		else
			finishKeepingMain();
	}

	private void showUnread(final Uri uri)
	{
		new DeferredAction()
		{
			@Override
			protected void execute(Navigator navi)
			{
				navi.openUri(uri);
			}
		};
	}

	private void onLoaderDrawn()
	{
	}
}
