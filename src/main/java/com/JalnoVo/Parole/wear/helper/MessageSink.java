package com.JalnoVo.Parole.wear.helper;

import android.content.Context;

/**
 * Takes the watch messages whose path starts with its prefix; a non-null answer of handleMessage
 * is sent back to the watch on the response path of the request.
 */
public abstract class MessageSink {
    private final String pathPrefix;
    private volatile boolean closed;

    protected MessageSink(String pathPrefix) {
        this.pathPrefix = pathPrefix;
    }

    public String getPathPrefix() {
        return pathPrefix;
    }

    public boolean isClosed() {
        return closed;
    }

    /** WatchListenerService drops a closed sink at the next message. */
    public void close() {
        closed = true;
    }

    /** The part of the path after the prefix, e.g. "/unlock/17" with prefix "/unlock" gives "17". */
    public String getRequestId(String path) {
        String id = path.substring(pathPrefix.length());
        return id.startsWith("/") ? id.substring(1) : id;
    }

    public String getResponsePath(String requestId) {
        return pathPrefix + "/response/" + requestId;
    }

    /** Returns the reply, or null for none. */
    public abstract byte[] handleMessage(Context context, byte[] data) throws Exception;
}
