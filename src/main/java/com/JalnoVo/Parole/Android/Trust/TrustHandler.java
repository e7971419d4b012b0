package com.JalnoVo.Parole.Android.Trust;

import util.core.AppLog;

import com.JalnoVo.Parole.Plugin.Trust.ErrorState;

/**
 * Keeps what the Trust plugin reports through ParoleService: the error state of its player and
 * the recording it loaded last.
 */
public class TrustHandler
{
	private static ErrorState lastError;
	private static byte[] recording;

	/** Takes the plugin's error report; a report without the error flag clears the last error. */
	public static synchronized void clearError(ErrorState state)
	{
		if(state == null || !state.error.get())
		{
			lastError = null;
			return;
		}
		lastError = state;
		AppLog.warn("Trust", "plugin error " + state.what.get() + "/" + state.extra.get() + ": " + state.msg.get());
	}

	/** Keeps the recording the plugin loaded (null when it has none). */
	public static synchronized void loadRecording(byte[] data)
	{
		recording = data;
	}
}
