package com.JalnoVo.Parole.files.share;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Settings of the app's files: the extension of vault files, and the filter that finds them in a
 * folder.
 */
public final class AppConfig {

	/** The extension of a vault file, with its dot. */
	public static final String EXTENSION = ".vault";

	/** Accepts the vault files of a folder: plain files whose name ends in EXTENSION. */
	public static final FileFilter FILTER = new FileFilter() {
		@Override
		public boolean accept( File file ) {
			return file.isFile() && file.getName().toLowerCase( Locale.ROOT ).endsWith( EXTENSION );
		}
	};

	private AppConfig() {
	}
}
