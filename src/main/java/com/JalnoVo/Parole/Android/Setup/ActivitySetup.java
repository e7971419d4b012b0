/*
 * Setup state and routing shared by every setup screen. nextSetupStep reads the stored setup
 * value, the chosen file and the local flag, and maps them to a step number. recordAppVersion
 * writes the package versionCode and the finished flags that later calls compare against
 * SetupConfig.
 */
package com.JalnoVo.Parole.Android.Setup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.hydrate.Timestamp;
import util.core.StringUtils;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;

public class ActivitySetup
	extends ParoleActivity
{

	/**
	 * True when the stored setupCompleted value is above 0 but below
	 * SetupConfig.instance.maxRetries; a stored 0 never counts as outdated.
	 */
	public static boolean isSetupOutdated() {

		int setupStage = ParoleSettings.instance.setupCompleted.getValue();

		return (setupStage > 0) && (setupStage < SetupConfig.instance.maxRetries);
		}
	/**
	 * Compares the same stored value against SetupConfig.instance.minApiLevel; recordAppVersion
	 * fills that value with the package versionCode.
	 */
	public static boolean isSetupDone() {

		int maxStages = ParoleSettings.instance.setupCompleted.getValue();

		return (maxStages >= SetupConfig.instance.minApiLevel);
		}

	// selects the setup step to continue with
	public static int nextSetupStep() {

		// Order matters here. The outdated check runs first, so a value that would also pass
		// isSetupDone still gives 4. After that, no file gives 1, a file without setupUseLocal
		// gives 2, and a file with it gives 3.
		if (isSetupOutdated()) {
			return 4;
			}
		if (isSetupDone()) {
			return 0;
			}
		String filePath = ParoleSettings.instance.file.getValue();
		if (StringUtils.isEmpty(filePath)) {
			return 1;
			}
		Boolean local = ParoleSettings.instance.setupUseLocal.getValue();
		if (! local) {
			return 2;
			}
		return 3;
		}

	static public void recordAppVersion(Context context) {

		// If the package lookup fails, setupCompleted keeps its old value, but the finished flag,
		// timestamp and upgraded flag below are still set.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			ParoleSettings.instance.setupCompleted.setValue(info.versionCode);
			} catch (PackageManager.NameNotFoundException e) {
			}

		ParoleSettings.instance.setupFinished.setValue(true);
		ParoleSettings.instance.setupCompletedAt.setValue(Timestamp.now().getMillis());

		ParoleSettings.instance.upgraded.setValue(true);

		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Navi navi = getNavi();
		navi.setEnabled(false);

		}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (isFinishing()) {
			return;
			}
		}

	protected void markSetupCompleted() {
		// The version and flags are recorded before the stored setup password is cleared.
		recordAppVersion(this);
		// the password that 2a handed on to step 4 is not kept in plain text once the setup is done
		ParoleSettings.instance.paroleSetup.setValue(null);
		}

	}
