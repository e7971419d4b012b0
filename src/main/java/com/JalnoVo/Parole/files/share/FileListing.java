/*
 * Holds data-transfer classes for file sharing and a helper that lists a directory into one of
 * them. listFiles reads a directory path from a ShareRequest's appDir field, lists the entries
 * accepted by AppConfig.FILTER, and writes their names, joined with "/", into the same request's
 * appFiles field. The nested Dto subclasses declare named, typed fields with defaults. ListRequest
 * holds a list of ListResult entries that are built through a factory.
 */
package com.JalnoVo.Parole.files.share;

import android.net.Uri;

import app.dto.Dto;

import java.io.File;

public class FileListing {
    private static final Uri URI_LIST = Uri.parse("parole://vendor.example/file/select");

    /**
     * Leaves the request unchanged if req is null, if the directory cannot be listed, or if any
     * exception is thrown, including a null appDir path reaching the File constructor. appFiles is
     * written only when listing succeeds.
     */
    static public void listFiles(ShareRequest req) {
        if (req == null) return;
        try {
            File dirFile = new File(req.appDir.get());
            // File.listFiles returns null when the path is not a directory or an I/O error occurs,
            // and the next line then leaves appFiles untouched.
            File[] files = dirFile.listFiles(AppConfig.FILTER);
            if (files == null) return;
            StringBuilder str = new StringBuilder();
            // Each name is followed by a slash, so files a.txt and b.txt give "a.txt/b.txt/". An
            // empty directory still writes a value, with no names in it.
            for (File f : files) {
                str.append(f.getName()).append("/");
            }
            req.appFiles.set(str.toString());
        } catch (Exception ex) {
            return;
        }
    }

    public static class ActivityResultData extends Dto {
        public final StringField fileName = new StringField("filename");
        public final StringField paroleName = new StringField("parole");
        public final IntField unlockDuration = new IntField("unlockFor", 0);
        public final BooleanField addToMaster = new BooleanField("addToMaster", false);
    }

    public static class ListResult extends Dto {
        public final StringField fileName = new StringField("filename");
        public final StringField errorMessage = new StringField("error");
        public final BooleanField backgroundSync = new BooleanField("backgroundSync", false);
    }

    public static class ListRequest extends Dto {
        /**
         * The factory lets the list field build a new ListResult for each element it reads under
         * the key "list".
         */
        public final ListField<ListResult> items = new ListField<>("list", new Factory<ListResult>() {
            @Override
            public ListResult create() {
                return new ListResult();
            }
        });


    }


    public static class ShareRequest extends Dto {
        public final StringField fileName = new StringField("filename");
        public final StringField appDir = new StringField("appDir");
        public final StringField extDir = new StringField("extDir");
        public final StringField appFiles = new StringField("appFiles");
        public final StringField errorMessage = new StringField("error");
        public final BooleanField missing = new BooleanField("missing", false);
        /**
         * Defaults to Long.MIN_VALUE, so an unset value compares below every other long.
         */
        public final LongField unlockedTill = new LongField("unlockedTill", Long.MIN_VALUE);

        {
            // created but not kept in a field
            new BooleanField("readOnly", false);
        }

        public final BooleanField registerOnly = new BooleanField("registerOnly", false);
        public final BooleanField showOnly = new BooleanField("showOnly", false);
        public final BooleanField noAdd = new BooleanField("noAdd", false);
        /**
         * Unlike the other flags in this class, triggerLoad defaults to true.
         */
        public final BooleanField triggerLoad = new BooleanField("triggerLoad", true) ;


    }


}
