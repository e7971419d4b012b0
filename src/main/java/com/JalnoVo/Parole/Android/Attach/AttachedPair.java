package com.JalnoVo.Parole.Android.Attach;

import com.JalnoVo.Parole.Knoten;

/** An attachment together with the node that holds it. */
public class AttachedPair
{
    public final Knoten knoten;
    public final Knoten.Attachment anhang;

    public AttachedPair(Knoten knoten, Knoten.Attachment anhang)
    {
        this.knoten = knoten;
        this.anhang = anhang;
    }
}
