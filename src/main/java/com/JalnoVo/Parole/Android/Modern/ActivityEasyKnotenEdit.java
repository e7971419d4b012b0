package com.JalnoVo.Parole.Android.Modern;

/**
 * The node screen of {@link ActivityEasyKnoten}, opened directly in edit mode (new records, mail
 * drafts and the edit action of lists).
 */
public class ActivityEasyKnotenEdit extends ActivityEasyKnoten {
    public ActivityEasyKnotenEdit() {
        startEditing = true;
    }
}
