package com.JalnoVo.Parole.wear.link;

import android.content.Context;

import com.JalnoVo.Parole.wear.helper.MessageSink;
import com.google.android.gms.wearable.DataMap;

/**
 * Handles the watch's requests on one path: handle reads what was sent and fills the answer.
 */
public abstract class WearUnlockHandler extends MessageSink {
    private final boolean reply;

    /**
     * @param reply whether the watch gets an answer; it carries KEY_FLAG, true when handled
     */
    protected WearUnlockHandler(String path, boolean reply) {
        super(path);
        this.reply = reply;
    }

    @Override
    public byte[] handleMessage(Context context, byte[] data) {
        DataMap sent = data == null ? new DataMap() : DataMap.fromByteArray(data);
        DataMap received = new DataMap();
        boolean handled = handle(context, sent, received);
        if (!reply) return null;
        received.putBoolean(WearPaths.KEY_FLAG, handled);
        return received.toByteArray();
    }

    protected abstract boolean handle(Context context, DataMap sent, DataMap received);
}
