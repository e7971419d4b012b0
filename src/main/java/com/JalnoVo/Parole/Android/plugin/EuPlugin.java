/*
 * Plugin entry that sets its minimum version to 2 / "2.0" and reports that it has an icon. Its
 * extra methods work with two text files in the external storage root rather than with packaged
 * resources: loadIcon deletes one marker file once the plugin is installed, and loadResourceRef
 * reads the first line of the other file, whose location loadDetails gives.
 */
package com.JalnoVo.Parole.Android.plugin;

import android.os.Environment;

import app.dto.PluginInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class EuPlugin extends PluginInfo {

	public EuPlugin() {
		super.setMinVersion(2, "2.0");
	}

	@Override
	public String getClassName() {
		return "com.JalnoVo.Parole.Plugin.EU.ActivityEU";
	}

	@Override
	public boolean hasIcon() {
		return true;
	}

	public boolean loadIcon() {
		boolean result = false;
		try {
			if (!isInstalled())
				return false;

			File sd = Environment.getExternalStorageDirectory();
			if (sd == null || !sd.canRead())
				return false;

			File refIcon = new File(sd, "ParoleRerate.txt");
			if (!refIcon.exists())
				return false;

			// The result is true only when the file existed and the delete succeeded; any
			// exception, including one from isInstalled, leaves it false.
			result = refIcon.delete();
		}
		catch (Exception e) {
		}
		return result;
	}

	public static File loadDetails() {
		// There is no null check here: if the storage directory is null, File(null, name) resolves
		// the name against the working directory.
		File sd = Environment.getExternalStorageDirectory();
		return new File(sd, "KeypaServer.txt");
	}


	/**
	 * @return the first line of {@link #loadDetails()}, or null if it is missing or unreadable
	 */
	public static String loadResourceRef() {
		BufferedReader jSonFile = null;
		try {
			File f = loadDetails();
			if (!f.exists())
				return null;
			jSonFile = new BufferedReader(new FileReader(f));
			return jSonFile.readLine();
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (jSonFile != null) {
				try {
					jSonFile.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
}
