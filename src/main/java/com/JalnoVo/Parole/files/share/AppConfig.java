package com.JalnoVo.Parole.files.share;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Settings of the app's files: the extension of vault files, and the filter that finds them in a
 * folder.
 */
public final class AppConfig {

	/** Name under which the app keeps its saved data (the Application sets it). */
	public static String continueSave;

	/** The extension of a vault file, with its dot. */
	public static final String EXTENSION = ".vault";

	/** Accepts the vault files of a folder: plain files whose name ends in EXTENSION. */
	public static final FileFilter FILTER = new FileFilter() {
		@Override
		public boolean accept( File file ) {
			return file.isFile() && file.getName().toLowerCase( Locale.ROOT ).endsWith( EXTENSION );
		}
	};

	/** The name of a vault file as shown: its file name without folder and extension; null for no path. */
	public static String getDisplayName( String path ) {
		if( path == null || path.isEmpty() ) return null;
		String name= new File( path ).getName();
		if( name.toLowerCase( Locale.ROOT ).endsWith( EXTENSION ) ) name= name.substring( 0, name.length() - EXTENSION.length() );
		return name;
	}

	/** The app's folder on external storage (named by continueSave), or null when none is mounted. */
	public static File getExternalDir() {
		if( ! android.os.Environment.MEDIA_MOUNTED.equals( android.os.Environment.getExternalStorageState() ) ) return null;
		File root= android.os.Environment.getExternalStorageDirectory();
		return root == null ? null : new File( root, continueSave != null ? continueSave : "Parole" );
	}

	private AppConfig() {
	}

	/** The extensions a vault file name may end in, the first one being the current one. */
	public static final String[] fileExtensions = { EXTENSION };

	/** The folder below external storage that holds the app's files there. */
	public static final String externalDirName = "Parole";

	/** The app's own files folder; known once an AppConfig was made with a context. */
	private static File filesDir;

	public AppConfig( Context context ) {
		filesDir = context.getFilesDir();
	}

	/** The folder of the app's own web resources (help pages a plugin supplies), in its files folder. */
	public File getResourceDir() {
		return filesDir == null ? null : new File( filesDir, "res" );
	}

	/** The folder for saved logs and dumps, made on first use; null before the files folder is known. */
	public static File getLogDir() {
		if( filesDir == null ) return null;
		File dir = new File( filesDir, "logs" );
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	/** The extension of the older sibling app's (Keypa's) vault files, and the current one. */
	public static final String oldSuffix = ".keypa";
	public static final String newSuffix = EXTENSION;

	/** Copies source to target, replacing what target held. */
	public static void copyFile( File source, File target ) throws java.io.IOException {
		java.io.InputStream in = new java.io.FileInputStream( source );
		try {
			java.io.OutputStream out = new java.io.FileOutputStream( target );
			try {
				byte[] buffer = new byte[8192];
				for( int n; (n = in.read( buffer )) > 0; ) out.write( buffer, 0, n );
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** The folder where new vault files go: the app's own files folder. */
	public File getDirectory() {
		return filesDir;
	}

	/** The XML list of the registered vault files; null before the files folder is known. */
	public static File getListFile() {
		return filesDir == null ? null : new File( filesDir, "files.xml" );
	}

	/** The root of the shared external storage (the SD card), or null when it is not mounted. */
	public static File getSdCardDir() {
		if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) return null;
		File dir = Environment.getExternalStorageDirectory();
		return dir != null && dir.isDirectory() ? dir : null;
	}

	/** The public documents folder, or null when there is none. */
	public static File getPublicDir() {
		if( getSdCardDir() == null ) return null;
		File dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS );
		return dir != null && dir.isDirectory() ? dir : null;
	}

	/** A vault file to import: a name that ends in EXTENSION. */
	public static boolean isBinaryFile( String fileName ) {
		return fileName != null && fileName.toLowerCase( Locale.ROOT ).endsWith( EXTENSION );
	}

	/**
	 * The file name (without extension) that the given name gets in the folder: the name with every
	 * character that is not safe in a file name replaced by '_', the same each time.
	 */
	public static String hashName( String dirPath, String name ) {
		String safe = name == null ? "" : name.replaceAll( "[^A-Za-z0-9._-]", "_" );
		return safe.isEmpty() ? "vault" : safe;
	}

	/** The first of baseName, baseName-1, baseName-2, ... for which the folder holds no vault file. */
	public static String uniqueName( String dirPath, String baseName ) {
		String name = baseName;
		for( int n = 1; new File( dirPath, name + EXTENSION ).exists(); n++ ) name = baseName + "-" + n;
		return name;
	}
}
