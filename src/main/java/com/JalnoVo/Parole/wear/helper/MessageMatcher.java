package com.JalnoVo.Parole.wear.helper;

/**
 * Waits for one watch message: the one on the path it gives for its listener, while it is active.
 */
public interface MessageMatcher {
    String getPath(MessageRouting.MessageListener listener);

    boolean isActive();

    /** Hands the listener, with the message's data set, on. */
    void dispatch(MessageRouting.MessageListener listener);
}
