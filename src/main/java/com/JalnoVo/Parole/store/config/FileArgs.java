package com.JalnoVo.Parole.store.config;

import com.JalnoVo.Parole.chooser.file.request.ActivityResultData;

import lib.core.android.args.IntentArgs;

/**
 * What a file screen is asked to open and what it hands back.
 */
public final class FileArgs {

	/** The file state a file screen starts from. */
	public static class OpenRequest extends IntentArgs {
		public final StringField path = new StringField("path", null);
		public final StringField filesDir = new StringField("filesDir", null);
		public final StringField externalDir = new StringField("externalDir", null);
		public final StringField failedPath = new StringField("failedPath", null);
		public final BooleanField noFile = new BooleanField("noFile", false);
		public final BooleanField readOnly = new BooleanField("readOnly", false);
		public final LongField revision = new LongField("revision", 0L);
	}

	/** The file chosen, as the file screens hand it back: its path, the password that opens it and for how long (ms). */
	public static class OpenResult extends ActivityResultData {
		public final StringField password = new StringField("password", null);
		public final IntField timeout = new IntField("timeout", 0);
		public final BooleanField created = new BooleanField("created", false);
	}

	/** A request without an open file starts from the file that failed to open, else from the app's folder. */
	public static void prepare(OpenRequest request) {
		if (request.path.get() == null)
			request.path.set(request.failedPath.get());
		if (request.externalDir.get() == null)
			request.externalDir.set(request.filesDir.get());
	}

	private FileArgs() {
	}
}
