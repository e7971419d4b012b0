/*
 * Developer screen that wires buttons to other activities and maintenance actions: creating and
 * changing the B38 unlock, the sync server, a generator started with request code 1212, a
 * migration copy, pruning of expired records, quick infos, a logged network level and two file
 * pickers whose result comes back through onActivityResult. Two toggles write either to settings
 * (light theme) or to the current master's SyncInfo (local sharing). The local-sharing toggle is
 * brought in line with SyncInfo in onResume and after each user change, and ignoreCheckChange
 * keeps those programmatic updates from re-entering its listener. Leaving the screen for good
 * switches dev mode and dev options off.
 */
package com.JalnoVo.Parole.Android;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.File.ActivitySyncServer;
import com.JalnoVo.Parole.Android.Hilfe.ActivityQuickInfos;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Change;
import com.JalnoVo.Parole.Android.Unlock.ActivityB38Create;
import com.JalnoVo.Parole.AutoLock;
import com.JalnoVo.Parole.SyncInfo;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import app.ui.NetworkLevel;
import util.core.StringUtils;

import java.io.File;
import java.io.IOException;

public class ActivityMainDev extends ParoleActivity
{
	/**
	 * Set only while the code itself calls localFavToggle.setChecked, so the listener skips that
	 * change instead of writing it back to SyncInfo.
	 */
	private boolean ignoreCheckChange;
	private ToggleButton localFavToggle;
	private View scrollView;
	/**
	 * Scroll view background captured in onPause and put back in onResume, then cleared so it is
	 * only restored once.
	 */
	private Drawable savedBackground;

	@Override
	protected boolean isDialogAllowed()
	{
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both file pickers start with request code 1211, so their results are handled alike;
		// lastFilePath is only replaced when the result reads as valid, otherwise the stored path
		// stays as it was.
		if (requestCode == 1211)
		{
			ActivityFileSelect.SelectionResult result = new ActivityFileSelect.SelectionResult();

			result.readFrom(data);
			if (result.valid)
			{
				ParoleSettings.instance.lastFilePath.setValue(result.lastPath.get());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration cfg)
	{
		super.onConfigurationChanged(cfg);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_dev);
		scrollView = findViewById(R.id.mv_scroll);
		// Installs the developer options menu and binds lock, settings, help and exit.
		setupMenu();

		((Button) findViewById(R.id.mvd_b38)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startCall(ActivityB38Create.class, null);
			}
		});
		((Button) findViewById(R.id.mvd_b38c)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startCall(ActivityB38Change.class, null);
			}
		});
		((Button) findViewById(R.id.mvd_lock)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The unlock token is cleared even when there is no current master; the AutoLock
				// is only locked when both the master and its sync status exist.
				settings.unlockToken = null;
				if (currentMaster == null)
				{
					return;
				}

				AutoLock autoLock = currentMaster.getSyncStatus();

				if (autoLock != null)
				{
					autoLock.lock();
				}
			}
		});
		((Button) findViewById(R.id.mvd_sync)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startCall(ActivitySyncServer.class, null);
			}
		});
		ToggleButton hellToggle = (ToggleButton) findViewById(R.id.mvd_hell);

		// The stored value is applied before the listener is attached, so this first setChecked
		// does not write the setting back.
		hellToggle.setChecked(ParoleSettings.instance.themeLight.getValue());
		hellToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ParoleSettings.instance.themeLight.setValue(isChecked);
			}
		});
		localFavToggle = (ToggleButton) findViewById(R.id.mvd_localFav);
		localFavToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// A user change enables or disables sync on the master's SyncInfo, then the toggle
				// is reset to what SyncInfo now reports; with no SyncInfo it snaps back to
				// unchecked. With no master the change is shown but not stored anywhere.
				if (!ignoreCheckChange && currentMaster != null)
				{
					SyncInfo info = currentMaster.getSyncInfo();
					if (info != null)
						info.setSyncEnabled(isChecked);

					ignoreCheckChange = true;
					localFavToggle.setChecked(isSharing());
					ignoreCheckChange = false;
				}
			}
		});
		((Button) findViewById(R.id.mvd_generator)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startRegistered(1212, null);
			}
		});
		((Button) findViewById(R.id.mvd_migrate)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// take over the migration file from a neighbouring Keypa directory
				File path = getFilesDir();
				File keypa;
				// For a files dir P the source is P's parent/Keypa/Migrate plus the old suffix and
				// the target is P/Migrate plus the new suffix; a missing parent, Keypa directory
				// or source file ends the action without any message.
				File upper = path.getParentFile();

				if (upper == null)
					return;

				keypa = new File(upper, "Keypa");
				if (keypa.exists() && keypa.isDirectory())
				{
					File source = new File(keypa, "Migrate" + AppConfig.oldSuffix);
					File target;

					if (!source.exists())
						return;

					target = new File(path, "Migrate" + AppConfig.newSuffix);
					// When the target is the file named by settings.dataPath it is not
					// overwritten; the menu is only refreshed.
					if (StringUtils.equal(target.getAbsolutePath(), settings.dataPath))
					{
						refreshMenu();

						return;
					}

					try
					{
						AppConfig.copyFile(source, target);
					} catch (IOException ex)
					{
						// A failed copy is logged and the menu is not refreshed.
						Log.e("parole", "copy", ex);

						return;
					}

					refreshMenu();
				}
			}
		});
		((Button) findViewById(R.id.mvd_mist)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentMaster == null)
					return;

				ContextWrapper ctx = new ContextWrapper(ActivityMainDev.this);

				// The dialog asks for confirmation: only the positive button prunes expired
				// records from the master's record store, while the negative button and cancelling
				// do nothing.
				new AlertDialog.Builder(ctx).setCancelable(true).setMessage(R.string.amt_msg_delete_Old).setPositiveButton(R.string.amt_yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								currentMaster.getRecordStore().pruneExpired();
							}
						}).setNegativeButton(R.string.amt_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				}).show();
			}
		});
		((Button) findViewById(R.id.mvd_quickInfo)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startCall(ActivityQuickInfos.class, null);
			}
		});
		((Button) findViewById(R.id.mvd_test)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only writes the level computed for this context to the log; nothing on screen
				// changes.
				Log.i("parole", "netLevel = " + NetworkLevel.levelOf(ActivityMainDev.this));
			}
		});
		((Button) findViewById(R.id.mvd_pickSD)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				File root = AppConfig.getSdCardDir();
				ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();

				// The SD pick starts at the SD card root (or "/" without one), while the internal
				// pick below starts at the files dir; both may browse up to "/".
				args.startPath.set(root == null ? "/" : root.getPath());
				args.rootPath.set("/");
				args.filterNr.set(1);
				args.multiSelect.set(false);
				// Filter number 1 with single selection, the same arguments as the internal pick
				// apart from the start path.
				startRegistered(1211, args);
			}
		});
		((Button) findViewById(R.id.mvd_pickIntern)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ActivityFileSelect.FileSelectArgs args = new ActivityFileSelect.FileSelectArgs();

				args.startPath.set(ActivityMainDev.this.getFilesDir().getPath());
				args.rootPath.set("/");
				args.filterNr.set(1);
				args.multiSelect.set(false);
				startRegistered(1211, args);
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Only a final exit clears dev mode and dev options; a pause while going to another
		// activity keeps them.
		if (isFinishing())
		{
			ParoleSettings.instance.devMode.setValue(false);
			ParoleSettings.instance.devOptions.setValue(false);
		}

		super.onPause();

		// Taken after super.onPause and restored in onResume before super.onResume runs.
		savedBackground = scrollView.getBackground();
	}

	@Override
	protected void onResume()
	{
		if (savedBackground != null)
		{
			scrollView.setBackgroundDrawable(savedBackground);
		}
		savedBackground = null;

		super.onResume();

		ignoreCheckChange = true;
		// currentMaster is checked first because isSharing dereferences it without a null check.
		localFavToggle.setChecked(currentMaster != null && isSharing());
		ignoreCheckChange = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
	}

	/**
	 * Whether the master's server list shares (syncs) its entries; false when it has none.
	 */
	private static boolean isSharing()
	{
		// As a static method it reads the static currentMaster, so every caller must make sure
		// that is not null first.
		SyncInfo info = currentMaster.getSyncInfo();
		return info != null && info.isSyncEnabled();
	}

	@SuppressWarnings("ConstantConditions")
	private void setupMenu()
	{
		menuHelper.setMenuResId(R.menu.dev_menu);

		MenuBinder mb = new MenuBinder();

		mb.bindLock();
		mb.bindSettings();
		mb.bindHelp();
		mb.bindExit();
	}
}
