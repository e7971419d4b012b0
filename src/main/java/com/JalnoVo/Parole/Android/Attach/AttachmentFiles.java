/*
 * Works with one message attachment: it picks a save path and opens the registered file-select
 * screen, copies the attachment's data into a file with progress and cancellation checks, or reads
 * it as text. Static helpers map extensions, MIME types and media types through two lookup tables
 * filled once by the static initializer at the end, falling back to the platform MimeTypeMap for
 * entries not in them. resolveTargetPath, targetFileFor and getStorageDir together choose a
 * writable directory and a sanitized file name. purgeAsync, purgeFile, wipeFile, wipeSampled and
 * fillRandom overwrite a file with random bytes before it is deleted.
 */
package com.JalnoVo.Parole.Android.Attach;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.threads.TaskManager;
import util.core.StreamUtils;
import util.core.StringUtils;

import android.webkit.MimeTypeMap;
import com.JalnoVo.Parole.Android.File.ActivityFileSelect;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.AttachmentInfo;
import com.JalnoVo.Parole.FileInfo;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Parole.files.share.AppConfig;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class AttachmentFiles {


    /**
     * Checks for cancellation before opening the target and again after the copy, returning false
     * in either case. The output file is opened before the source, so if openStream returns null
     * the target already exists and stays empty. When pruefMedia is set and the attachment is
     * audio, image or video, a media-scanner broadcast is sent for the new file.
     */
    public boolean saveToFile(File targetFile, boolean pruefMedia) throws java.io.IOException
    {
        if (TaskManager.isThreadCanceled())
            return false;

        FileOutputStream fileStream = new FileOutputStream(targetFile);
        try {
            TaskManager.Span pr = new TaskManager.Span();
            SeekableSource srcData = source.openStream();
            if (srcData == null) return false;

            Streams.TrackedStream trackedStream = new Streams.TrackedStream(srcData, null);
            Streams.InputStreamAdapter inStream = new Streams.InputStreamAdapter(trackedStream);

            try {
                // The source length sizes the progress span, which the copy then advances and
                // which carries the target's file name as its label.
                pr.startRun(srcData.getLength(), (byte) 1);
                pr.setLabel(targetFile.getName());
                StreamUtils.copy(inStream, fileStream, pr);
            }
            finally {
                // The inner finally closes the source adapter and the outer one closes the output
                // file, so both are released even if the copy throws.
                inStream.close();
            }
        }
        finally {
            fileStream.close();
        }
        if (TaskManager.isThreadCanceled())
            return false;

        if (pruefMedia && isMediaFile()) {
            // Any failure of the scan broadcast is ignored so that the save, which has already
            // finished, still reports success.
            try {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile));
                context.sendBroadcast(scanIntent);
            }
            catch (Exception e) {
            }
        }

        return true;
    }




    /**
     * Judged only by the attachment info's own media type, not by its MIME type or extension;
     * false when there is no source or no info.
     */
    public boolean isMediaFile()
    {
        if (source == null) return false;
        AttachmentInfo info = source.getInfo();
        if (info == null) return false;

        MediaType type = info.getMediaType();
        return (type == MediaType.Audio) || (type == MediaType.Image) || (type == MediaType.Video);
    }


    /**
     * The attachment every instance method reads from; it may be null, and the public methods
     * check for that first.
     */
    private Knoten.Attachment source;
    /**
     * Used for the scanner broadcast, string resources and starting the file-select activity;
     * typeLabel returns null without it.
     */
    private Context context;


    public AttachmentFiles(Context context, Knoten.Attachment subject)
    {
        this.source = subject;
        this.context = context;
    }



    /**
     * Maps each media type to a string resource id for its display label; filled in the static
     * initializer.
     */
    private static HashMap<MediaType, Integer> typeLabels = new HashMap<>();

    private static class MimeEntry
    {
        public final String extension;
        public final MediaType type;
        public final String mime;
        /**
         * Only primary entries are put into byMime, so a MIME lookup always resolves to the
         * extension registered through registerMime, never to an alias.
         */
        public final boolean primary;

        public MimeEntry(String extension, MediaType type, String mime, boolean primary)
        {
            this.extension = extension;
            this.type = type;
            this.mime = mime;
            this.primary = primary;
        }
    }

    /**
     * Keyed by lowercase extension; a later registration for the same extension replaces the
     * earlier one, so "mp4" and "3gp" end up as Video entries.
     */
    private static final HashMap<String, MimeEntry> byExtension = new HashMap<>();
    /**
     * Keyed by MIME type, last primary registration wins: "audio/midi" is registered for mid, rtx
     * and ota, so it resolves to "ota".
     */
    private static final HashMap<String, MimeEntry> byMime = new HashMap<>();



    private static void register(MimeEntry en)
    {
        byExtension.put(en.extension, en);
        if (en.primary) byMime.put(en.mime, en);
    }


    /**
     * Returns null for any media type without a label in typeLabels.
     */
    public static Integer typeLabelId(MediaType type)
    {
        return typeLabels.get(type);
    }



    /**
     * Returns nameOf for the attachment's info, which is a MIME type rather than a file name.
     */
    public String getSuggestedName()
    {
        if (source == null) return null;
        else return nameOf(source.getInfo());
    }


    /**
     * Prefers the info's declared MIME type; otherwise the file suffix without its dot is mapped,
     * e.g. suffix ".png" becomes "png" and then "image/png".
     */
    public static String nameOf(AttachmentInfo info)
    {
        if (info == null) return null;
        else {
            String mime = info.getMimeType();
            if (!StringUtils.isEmpty(mime)) return mime;
            else {
                FileInfo fi = info.getFileInfo();
                if (fi==null) return null;
                else return getMimeForExtension(stripLeadingDot(fi.getSuffix()));
            }
        }
    }

    /**
     * A path built from the attachment's own file info wins. If that path has no extension, one is
     * added from the MIME type, or "dat". Otherwise the name is taken from the info name, then the
     * localized type label, then the MIME major type, then "abc". It is sanitized, given an
     * extension if it lacks one, and placed in the storage directory. With no info at all the
     * result is "abc.dat" there.
     */
    private String resolveTargetPath()
    {
        File choice = null;

        AttachmentInfo info = source.getInfo();
        FileInfo finfo = (info == null) ? null : info.getFileInfo();
        if (finfo != null) choice = targetFileFor(info, finfo);


        if (choice != null){
            String suffix = extensionOfFile(choice);
            String fpath = choice.getAbsolutePath();
            if (suffix != null) return fpath;
            else {
                String ext = AttachmentFiles.getExtensionForMime(info.getMimeType());
                return fpath + "." + ((ext == null) ? "dat" : ext);
            }
        }

        // standard filename
        String fname;
        if (info != null) {
            String suffix = getExtensionForMime(info.getMimeType());
            String typed = null;

            if (info != null) typed = info.getName();
            if (typed == null) typed = typeLabel(info.getMediaType());
            if (typed == null) typed = mimeMajorType(info.getMimeType());
            if (typed == null) typed = "abc";

            fname = sanitizeName(typed);

            if (StringUtils.isEmpty(extensionOf(fname))) {
                fname += "." + ((suffix == null) ? "dat" : suffix);
            }
        }
        else {
            fname = "abc.dat";
        }

        File targetDir = getStorageDir();
        choice = new File(targetDir, fname);
        return choice.getAbsolutePath();
    }

    /**
     * Walks up from the last saved attachment path until a directory is writable; e.g. a stored
     * "/a/b/c" that is read-only but whose parent "/a/b" is writable gives "/a/b". Falls back to
     * the app's external directory and finally to the root.
     */
    private File getStorageDir()
    {
        File targetDir = null;
        String lastPath = ParoleSettings.instance.attachPath.getValue();
        File prev = (lastPath == null) ? null : new File(lastPath);
        while (prev != null) {
            if (prev.canWrite()) {
                targetDir = prev;
                break;
            }
            else prev = prev.getParentFile();
        }

        if (targetDir == null) {
            targetDir = AppConfig.getExternalDir();
            if (targetDir == null) targetDir = new File("/");
        }
        return targetDir;
    }

    /**
     * "image/png" gives "image"; a string with no slash, or starting with one, gives null.
     */
    private static String mimeMajorType(String mime)
    {
        if (StringUtils.isEmpty(mime)) return null;
        int slash = mime.indexOf('/');
        return (slash < 1) ? null : mime.substring(0, slash);
    }



    /**
     * For path kind 1 the original file name is kept and placed in the nearest existing ancestor
     * of its original directory; existence, not writability, is tested there. Otherwise the info
     * name is sanitized and placed in the storage directory.
     */
    private File targetFileFor(AttachmentInfo info, FileInfo finfo)
    {
        if (finfo == null) return null;

        String name = null;
        // kind 1: the file info carries a full path
        if (finfo.getPathKind() == 1) {
            File srcFile = new File(finfo.getPath());
            name = srcFile.getName();
            File dir = srcFile.getParentFile();
            while (dir != null) {
                if (dir.exists()) return new File(dir, name);

                dir = dir.getParentFile();
            }
        }

        if (name == null) name = sanitizeName(finfo.getName());
        if (name == null) return null;

        File dir = getStorageDir();
        return new File(dir, name);
    }




    /**
     * Returns false at once for a null or missing file; otherwise it returns true before the wipe
     * has run. A background thread overwrites the file at the configured temp purge level, then
     * deletes it.
     */
    public static boolean purgeAsync(final File fileToDelete)
    {
        if ((fileToDelete == null) || (!fileToDelete.exists())) return false;
        new Thread(new Runnable(){
            public void run()
            {
                AttachmentFiles.purgeFile(fileToDelete, ParoleSettings.instance.tempPurgeLevel.getValue().intValue());
                fileToDelete.delete();
            }
        }).start();
        return true;
    }



    private static void registerMime(String extension, MediaType type, String mime)
    {
        register(new MimeEntry(extension, type, mime, true));
    }


    /**
     * The major extension must already be registered, since its type and MIME type are copied.
     * Aliases are non-primary, so "image/jpeg" still maps back to "jpg".
     */
    private static void registerAlias(String major, String... aliases)
    {
        MimeEntry src = byExtension.get(major);
        for (int i=0; i<aliases.length; i++) register(new MimeEntry(aliases[i], src.type, src.mime, false));
    }



    /**
     * The suggested path is split into a start directory and a file name for the file-select
     * screen; false if there is no source or context.
     */
    public boolean launchFileSelect()
    {
        if ((source == null) || (context == null)) return false;

        ActivityFileSelect.FileSelectArgs fsArgs = new ActivityFileSelect.FileSelectArgs();

        String targetPath = resolveTargetPath();
        if (targetPath == null) return false;
        File targetFile = new File(targetPath);
        fsArgs.startPath.set(targetFile.getParentFile().getAbsolutePath());
        fsArgs.saveName.set(targetFile.getName());

        // request code of the attachment file selection
        ParoleActivity.startRegistered(context, 1211, fsArgs);

        return true;
    }





    /**
     * Mode below 1 does nothing, mode 1 uses the sampled overwrite and anything higher overwrites
     * every byte. Errors are logged and reported as false.
     */
    public static boolean purgeFile(File fileToPurge, int mode)
    {
        if (mode<1) return false;
        else if ((fileToPurge == null) || (!fileToPurge.exists())) return false;

        try
        {
            if (mode > 1) return wipeFile(fileToPurge);
            else return wipeSampled(fileToPurge);
        }
        catch (Exception e)
        {
            Log.e("AnhangFile", "purge");
        }

        return false;
    }


    /**
     * Returns text after the last dot, unless the dot is the first character or comes before the
     * last slash. For example "/sdcard/x.mp3" gives "mp3", while "a.b/c" gives null.
     */
    public static String extensionOf(String name)
    {
        if (StringUtils.isEmpty(name)) return null;
        int pos = name.lastIndexOf('.');
        if (pos<1) return null;

        int slash = name.lastIndexOf('/');
        return (slash > pos) ? null : name.substring(pos+1);
    }


    /**
     * A MIME type known to the table or to its image, video or audio prefixes wins; otherwise the
     * info's stored media type is used.
     */
    public static MediaType typeOfInfo(AttachmentInfo info)
    {
        if (info == null) return MediaType.Unknown;

        MediaType resultat = getTypeForMime(info.getMimeType());
        if (resultat == MediaType.Unknown) resultat = info.getMediaType();
        return resultat;
    }



    /**
     * Returns the file suffix as stored, possibly with a dot; otherwise the MIME type's extension
     * with a dot added, or null if there is none.
     */
    public String getSuggestedSuffix()
    {
        if (source == null) return null;
        AttachmentInfo info = source.getInfo();
        if (info == null) return null;

        // first option: use suffix of current file
        FileInfo finfo = info.getFileInfo();
        if (finfo != null){
            String orgName = finfo.getSuffix();
            if (!StringUtils.isEmpty(orgName)) return orgName;
        }

        // second option: use mime
        return withLeadingDot(getExtensionForMime(info.getMimeType()));
    }

    public static String stripLeadingDot(String suffix)
    {
        if (StringUtils.isEmpty(suffix)) return suffix;
        return ((suffix.charAt(0) == '.') ? suffix.substring(1) : suffix);
    }

    public static String withLeadingDot(String suffix)
    {
        if (StringUtils.isEmpty(suffix)) return suffix;
        return ((suffix.charAt(0) != '.') ? "."+suffix : suffix);
    }



    public static String extensionOfFile(File aFile)
    {
        return (aFile == null) ? null : extensionOf(aFile.getAbsolutePath());
    }



    private static boolean wipeFile(File fileToWipe) throws java.io.IOException
    {
        return fillRandom(new RandomAccessFile(fileToWipe, "rw"));
    }


    public static MediaType typeOfFile(File aFile)
    {
        return getTypeForExtension(extensionOfFile(aFile));
    }


    /**
     * Overwrites from the current position in 1024-byte blocks of fresh random data; the last
     * block is cut to fit, e.g. 2500 bytes become writes of 1024, 1024 and 452. The file is closed
     * before returning.
     */
    private static boolean fillRandom(RandomAccessFile randomFile) throws java.io.IOException
    {
        try {
            long size = randomFile.length();
            if (size < 1) return true;

            Random gen = new Random();

            byte[] buf = new byte[1024];
            int bufLen;
            while (size > 0) {
                gen.nextBytes(buf);
                if (size < buf.length) bufLen = (int)size;
                else bufLen = buf.length;

                randomFile.write(buf, 0, bufLen);
                size = size - bufLen;
            }
            return true;
        }
        finally {
            randomFile.close();
        }
    }


    /**
     * Files of 4096 bytes or more get count random 1024-byte blocks at random offsets; count
     * starts at half the number of 1 KiB blocks and is then thinned. For example a 10 MiB file
     * gives 5120, halved to 2560 writes. Offsets are limited so each block ends within the file,
     * for files up to Integer.MAX_VALUE bytes.
     */
    private static boolean wipeSampled(File fileToWipe) throws java.io.IOException {
        RandomAccessFile randomFile = new RandomAccessFile(fileToWipe, "rw");

        try {
            long size = randomFile.length();
            if (size >= 0x1000) {
                byte[] buf = new byte[1024];
                int count = (int)(size / buf.length / 2);
                if (count > 1000000) count = Math.min(count/100, 500000);
                else if (count > 10000) count = count / 10;
                else if (count > 1000) count = count / 2;
                Random gen = new Random();

                int offset;
                int m = (int)Math.min(size, Integer.MAX_VALUE);
                m = m - buf.length;

                for (int i=0; i < count; i++) {
                    gen.nextBytes(buf);
                    offset = gen.nextInt(m);
                    randomFile.seek(offset);
                    randomFile.write(buf);
                }
            }
            // small files are overwritten completely
            else return fillRandom(randomFile);
            return true;
        }
        finally {
            randomFile.close();
        }
    }




    /**
     * The table lookup uses the normalized MIME type, while the prefix fallback checks the string
     * as passed.
     */
    public static MediaType getTypeForMime(String mime)
    {
        if (StringUtils.isEmpty(mime)) return MediaType.Unknown;
        MimeEntry en = byMime.get(AttachmentInfo.normalizeMimeType(mime));
        if (en != null) return en.type;
        else if (mime.startsWith("image/")) return MediaType.Image;
        else if (mime.startsWith("video/")) return MediaType.Video;
        else if (mime.startsWith("audio/")) return MediaType.Audio;
        else return MediaType.Unknown;
    }


    /**
     * A read-only view of the extension keys, aliases included.
     */
    public static Iterable<String> getKnownExtensions()
    {
        return Collections.unmodifiableCollection(byExtension.keySet());
    }


    public static String getMimeForExtension(String extension)
    {
        if (extension == null) return null;
        // Extensions are lowercased before lookup, matching the lowercase keys registered below.
        // Unknown ones are looked up in the platform's table.
        MimeEntry en = byExtension.get(extension.toLowerCase(Locale.ROOT));
        return (en != null) ? en.mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    public static String getMimeForFile(File file)
    {
        return getMimeForExtension(extensionOfFile(file));
    }


    /**
     * The normalized type is looked up first in the primary table, then in the platform map.
     */
    public static String getExtensionForMime(String mime)
    {
        if (StringUtils.isEmpty(mime)) return null;
        String normalized = AttachmentInfo.normalizeMimeType(mime);

        MimeEntry en = byMime.get(normalized);
        if (en != null) return en.extension;
        else return MimeTypeMap.getSingleton().getExtensionFromMimeType(normalized);
    }


    /**
     * Empty or unknown extensions give File rather than Unknown, unlike getTypeForMime.
     */
    public static MediaType getTypeForExtension(String extension)
    {
        if (StringUtils.isEmpty(extension)) return MediaType.File;

        MimeEntry en = byExtension.get(extension.toLowerCase(Locale.ROOT));
        return (en == null) ? MediaType.File : en.type;
    }



    public String typeLabel(MediaType type)
    {
        Integer resId = typeLabels.get(type);
        if (resId != null && context != null) {
            Resources res = context.getResources();
            return res.getString(resId);
        }

        return null;
    }


    /**
     * Reads the whole stream into memory, one character at a time. The attachment's charset is
     * used when the platform supports it, and UTF-8 otherwise. If the thread is canceled after
     * opening, the stream is closed and null is returned.
     */
    public String readAsText(TaskManager.Span pr) throws java.io.IOException
    {
        if (pr == null) pr = new TaskManager.Span();

        SeekableSource data = source.openStream();
        if (data == null) return null;

        Streams.TrackedStream trackedStream = new Streams.TrackedStream(data, pr);
        Streams.InputStreamAdapter inStream = new Streams.InputStreamAdapter(trackedStream);

        if (TaskManager.isThreadCanceled()) {
            inStream.close();
            return null;
        }

        AttachmentInfo info = source.getInfo();
        String charsetName = (info != null) ? info.getCharset() : null;
        if ((charsetName == null) || (!Charset.isSupported(charsetName))) charsetName = "UTF-8";

        InputStreamReader reader;
        try {
            reader = new InputStreamReader(inStream, charsetName);
        }
        catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(inStream, "UTF-8");
        }

        StringBuilder textBuilder = new StringBuilder();

        int chIn;
        try {
            while ((chIn = reader.read()) >= 0) textBuilder.append((char)chIn);
        }
        finally {
            reader.close();
        }
        return textBuilder.toString();
    }


    /**
     * Keeps ASCII letters, digits, space and dot; every other character, including non-ASCII
     * letters and path separators, becomes an underscore.
     */
    private static char sanitizeChar(char ch)
    {
        if ((ch >= 'a') && (ch <= 'z')) return ch;
        if ((ch >= 'A') && (ch <= 'Z')) return ch;
        if ((ch >= '0') && (ch <= '9')) return ch;
        if (ch == ' ') return ch;
        if (ch == '.') return ch;
        return '_';
    }


    /**
     * An empty name becomes "_" and a leading space becomes an underscore; e.g. " my file?.txt"
     * gives "_my file_.txt".
     */
    private static String sanitizeName(String rawName)
    {
        if (StringUtils.isEmpty(rawName)) return "_";
        char[] buf = rawName.toCharArray();

        if (buf[0]==' ') buf[0]='_';
        for (int i=0; i<buf.length; i++) buf[i] = sanitizeChar(buf[i]);
        return new String(buf);
    }




    /**
     * Classify by extension alone, so files without a known video or audio extension, directories
     * included, are rejected.
     */
    public static FileFilter videoFilter = new FileFilter() {
        public boolean accept(File file) { return (typeOfFile(file) == MediaType.Video); }
    };
    public static FileFilter audioFilter = new FileFilter() {
        public boolean accept(File file) { return (typeOfFile(file) == MediaType.Audio); }
    };






    static {
        // Label ids for the media types shown in target names; lookups in the methods above depend
        // on these entries being loaded with the class.
        typeLabels.put(MediaType.Image, R.string.anhang_Image);
        typeLabels.put(MediaType.Audio, R.string.anhang_Audio);
        typeLabels.put(MediaType.Video, R.string.anhang_Video);
        typeLabels.put(MediaType.File, R.string.anhang_File);
        typeLabels.put(MediaType.Download, R.string.anhang_Download);
        typeLabels.put(MediaType.Unknown, R.string.anhang_Unknown);
        typeLabels.put(MediaType.Text, R.string.anhang_Text);
        typeLabels.put(MediaType.Html, R.string.anhang_Html);

        // audio
        registerMime("wav", MediaType.Audio, "audio/x-wav");
        registerMime("ogg", MediaType.Audio, "audio/ogg");
        registerMime("mid", MediaType.Audio, "audio/midi");
        registerMime("xmf", MediaType.Audio, "audio/xmf"); // XMF format
        registerMime("mxmf", MediaType.Audio, "audio/mobile-xmf");// Mobile XMF format
        registerMime("rtttl", MediaType.Audio, "audio/x-rtttl");
        registerMime("rtx", MediaType.Audio, "audio/midi");
        registerMime("ota", MediaType.Audio, "audio/midi");
        registerMime("imy", MediaType.Audio, "audio/x-imelody"); // IMY Format
        registerMime("mp3", MediaType.Audio, "audio/mpeg");
        registerMime("flac", MediaType.Audio, "audio/x-flac");
        registerMime("aac", MediaType.Audio, "audio/x-aac");
        registerMime("m4a", MediaType.Audio, "audio/x-m4a");
        registerMime("3gp", MediaType.Audio, "audio/3gpp");
        registerMime("mp4", MediaType.Audio, "audio/mp4");
        registerMime("wma", MediaType.Audio, "video/x-ms-wma");

        // video
        registerMime("mp4", MediaType.Video, "video/mp4");
        registerMime("3gp", MediaType.Video, "video/3gpp");
        registerMime("ts", MediaType.Video, "video/mp2t");
        registerMime("webm", MediaType.Video, "video/webm");
        registerMime("mkv", MediaType.Video, "video/x-matroska");
        registerMime("wmv", MediaType.Video, "video/x-ms-wmv");

        // images
        registerMime("jpg", MediaType.Image, "image/jpeg");
        registerMime("gif", MediaType.Image, "image/gif");
        registerMime("png", MediaType.Image, "image/png");
        registerMime("bmp", MediaType.Image, "image/bmp");
        registerMime("webp", MediaType.Image, "image/webp");
        // Must follow the "jpg" registration, whose type and MIME type the aliases copy.
        registerAlias("jpg", "jpeg", "jpe");

        // text
        registerMime("txt", MediaType.Text, "text/plain");
        registerMime("xml", MediaType.File, "text/xml");
        registerMime("html", MediaType.Html, "text/html");
        registerMime("pdf", MediaType.File, "application/pdf");
        // Must follow the "html" registration, so "htm" maps to text/html with Html type.
        registerAlias("html", "htm");
        registerMime("asc", MediaType.Text, "application/pgp-keys");
    }

}
