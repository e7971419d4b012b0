package com.JalnoVo.Parole.wear.helper;

import com.google.android.gms.wearable.DataMap;

/**
 * Routing of watch messages to the handlers that wait for them (see
 * WatchListenerService.registerHandler).
 */
public final class MessageRouting {
    private MessageRouting() {
    }

    /** Receives the data of the message that was waited for. */
    public static class MessageListener {
        public DataMap data;
    }
}
