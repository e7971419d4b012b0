package com.JalnoVo.Parole.Android;

import com.JalnoVo.Parole.Knoten;

/**
 * The argument of a call to a node list (ActivityClassic, ActivityEasyList) that asks the user to
 * pick a node: knoten holds where the selection starts, the list shows getHeader above it and
 * ends the selection with finish.
 */
public abstract class SelectKnotenCall
{
    /** The node selected; before the call, where the selection starts (null: anywhere). */
    public Knoten knoten;

    /** Told when the selection ends; ok when a node was chosen (it is in knoten). */
    protected abstract void onResult(boolean ok);

    /** The text shown above the list while selecting, null for none. */
    public String getHeader()
    {
        return null;
    }

    /** Ends the selection with the chosen node, or none (null). */
    public final void finish(Knoten selected)
    {
        if (selected != null)
            knoten = selected;
        onResult(selected != null);
    }
}
