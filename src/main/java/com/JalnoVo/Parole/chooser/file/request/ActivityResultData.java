package com.JalnoVo.Parole.chooser.file.request;

import lib.core.android.args.IntentArgs;

/**
 * The file a screen hands back to its caller: its path and, where known, its display name.
 */
public class ActivityResultData extends IntentArgs {
    public final StringField path = new StringField("path", null);
    public final StringField name = new StringField("name", null);
}
