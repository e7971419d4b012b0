package com.JalnoVo.Parole.wear.link;

import com.google.android.gms.wearable.DataMap;

/** A watch's answer (or failure) for one node; data is null when nothing came. */
public class WearEvent {
    public final String nodeId;
    public final DataMap data;

    public WearEvent(String nodeId, DataMap data) {
        this.nodeId = nodeId;
        this.data = data;
    }
}
