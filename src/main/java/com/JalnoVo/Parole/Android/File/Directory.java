package com.JalnoVo.Parole.Android.File;

import android.content.Context;
import android.content.res.Resources;

import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
<p>Available directory. This class is used to show directory lists in the
GUI as it provides convenience methods for registering them in a list
that matches the order of the GUI list.</p>
*/

public class Directory {

    /** Global map; absolute paths vs directory objects. */
    private static final HashMap<String, Directory> directoriesByPath = new HashMap<String, Directory>();
    /** Global list; order of registered directories. */
    private static final ArrayList<Directory> registeredDirs = new ArrayList<Directory>();
    /** Global list; order of directories shown in GUI. */
    private static final ArrayList<Directory> listedDirs = new ArrayList<Directory>();
    /** Internal and external directory, if existing. */
    private static Directory internalDir, externalDir;
    
    /** Absolute path of this directory. */
    public final String path;
    /** Label indicating this directory for the GUI. */
    public final String label;

    public Directory(String thePath, String theLabel) {
        this.path = thePath;
        this.label = theLabel;
    }
    
    /** Add a directory to registries and indexes,
     * unless its path is already registered.
     */
    public static Directory addDirectory(String thePath, String theLabel) {
        if (thePath == null || theLabel == null) {
            return null;
        }

        // Paths are made absolute, not canonical, so symlinked or ".." paths to the same folder
        // can register twice.
        String canonPath = new File(thePath).getAbsolutePath();
        // All three collections are guarded by the directoriesByPath lock.
        synchronized (directoriesByPath) {
            // Linear scan on registeredDirs. A path added through forParentOf is in the map but
            // not in this list; its unlabeled object is replaced below, so it is listed once.
            for (Directory dir : registeredDirs) {
                if (dir.path.equals(canonPath)) {
                    return dir; // already registered
                }
            }

            Directory newDir = new Directory(canonPath, theLabel);

            registeredDirs.add(newDir);
            listedDirs.remove(directoriesByPath.put(canonPath, newDir));
            // Listed order equals insertion order: internal, external, public, then parents added
            // later.
            listedDirs.add(newDir);
            return newDir;
        }
    }

    /** Register available directories.  */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        clearAll();
        scanDirectories(context);
        FileRegistry.getInstance(context).resetSync();
    }

    public static void clearAll() {
        synchronized (directoriesByPath) {
            directoriesByPath.clear();
            registeredDirs.clear();
            listedDirs.clear();
            internalDir = externalDir = null;
        }
    }

    public static Directory getExternal() {
        return externalDir;
    }

    /** Get the first listed directory, or null if there is none. */
    public static Directory getFirstListed() {
        synchronized (directoriesByPath) {
            return listedDirs.size() > 0 ? listedDirs.get(0) : null;
        }
    }

    public static Directory[] listAll() {
        synchronized (directoriesByPath) {
            return listedDirs.toArray(new Directory[listedDirs.size()]);
        }
    }

    public static boolean hasAny() {
        synchronized (directoriesByPath) {
            return registeredDirs.size() > 0;
        }
    }

    public static Directory getInternal() {
        return internalDir;
    }

    /** Get the label which is to be displayed to the user. */
    @Override
    public String toString() {
        return label;
    }

    public boolean isWritable() {
        boolean writable = false;
        try {
            File file = new File(path);
            writable = file.exists() && file.isDirectory() && file.canWrite();
        } catch (Exception ex) {
            writable = false;
        }
        return writable;
    }

    /** Register the internal, external and public directories
     * if no directory is registered yet.
     */
    public static void scanDirectories(Context ctx) {
        // Does nothing if anything is registered; init clears first, so a rescan always goes
        // through init.
        if (Directory.hasAny()) {
            return;
        }
        if (ctx == null) {
            return;
        }
        Resources res = ctx.getResources();

        if (!Directory.hasAny()) {
            File dir = ctx.getFilesDir();
            if (dir != null) {
                internalDir = Directory.addDirectory(dir.getAbsolutePath(),
                        res.getString(R.string.dir_intern));
            }

            dir = AppConfig.getExternalDir();
            if (dir != null) {
                externalDir = Directory.addDirectory(dir.getAbsolutePath(),
                        res.getString(R.string.dir_externRoot) +
                                "/" + AppConfig.externalDirName);
            }
        }

        // add the public directory, if there is one
        File publicStorage = AppConfig.getPublicDir();
        if (publicStorage != null) {
            Directory.addDirectory(publicStorage.getAbsolutePath(), res.getString(R.string.dir_externRoot));
        }
    }

    /** Generate a user-visible path which is to be displayed in messages
     etc. If another directory label is a prefix, this is reflected in
     the output. */
    private static String toLabel(String absPath) {
        // The first registered prefix wins; a prefix only matches whole path components.
        for (Directory dir : registeredDirs) {
            if (absPath.startsWith(dir.path) && (absPath.length() == dir.path.length()
                    || dir.path.endsWith(File.separator)
                    || absPath.charAt(dir.path.length()) == File.separatorChar)) {
                absPath = dir.label + absPath.substring(dir.path.length());
                break;
            }
        }
        return absPath;
    }

    /** Get Directory object for the parent directory of a file. */
    public static Directory forParentOf(File file) {
        if (file == null) {
            return null;
        }

        File parentDir = file.getParentFile();
        if (parentDir == null) {
            return null;
        }

        synchronized (directoriesByPath) {
            String canonPath = parentDir.getAbsolutePath();
            Directory dir = directoriesByPath.get(canonPath);
            if (dir != null) {
                return dir;
            }

            // Unknown parents are appended to the listed directories but not registered. hasAny
            // and toLabel ignore them, and clearAll removes them.
            dir = new Directory(canonPath, toLabel(canonPath));
            directoriesByPath.put(canonPath, dir);
            listedDirs.add(dir); // append to directory list

            return dir;
        }
    }

    /** Get index of this directory in the internal list, as
     * shown in the GUI selection list.
     @return -1 if not available. */
    public static int indexOf(Directory dir) {
        synchronized (directoriesByPath) {
            return listedDirs.indexOf(dir);
        }
    }

    /** Check whether this Directory object exists and is a directory. */
    public boolean exists() {
        boolean exists = false;
        try {
            File file = new File(path);
            exists = file.exists() && file.isDirectory();
        } catch (Exception ex) {}
        return exists;
    }

}
