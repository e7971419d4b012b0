package com.JalnoVo.Parole.Android.Attach;

import com.JalnoVo.Parole.Knoten;

/**
 * The HTML body of a node: either a text kept in the node itself (html) or one of its attachments
 * (attached); the other one is null.
 */
public class AttachmentHolder
{
    public final AttachedPair attached;
    public final String html;
    private final Knoten knoten;

    public AttachmentHolder(Knoten knoten, String html)
    {
        this.knoten = knoten;
        this.html = html;
        this.attached = null;
    }

    public AttachmentHolder(Knoten knoten, Knoten.Attachment anhang)
    {
        this.knoten = knoten;
        this.html = null;
        this.attached = new AttachedPair(knoten, anhang);
    }

    public Knoten getKnoten()
    {
        return knoten;
    }
}
