package com.JalnoVo.Parole.chooser.file.request;

import lib.core.android.args.IntentArgs;

/**
 * A request to the file screen (request code 1216): what it lists (files, folders), or a file
 * handed to it to add (its path and folder, whether it replaces an entry of that name) and what
 * the screen does after that.
 */
public class ShareRequest extends IntentArgs {
    public final StringField filePath = new StringField("filePath", null);
    public final StringField folder = new StringField("folder", null);
    public final BooleanField replace = new BooleanField("replace", false);
    public final BooleanField keepOpen = new BooleanField("keepOpen", false);
    public final BooleanField returnToMain = new BooleanField("returnToMain", false);
    public final BooleanField finishAfter = new BooleanField("finishAfter", false);
    public final BooleanField showFiles = new BooleanField("showFiles", true);
    public final BooleanField showFolders = new BooleanField("showFolders", true);
}
