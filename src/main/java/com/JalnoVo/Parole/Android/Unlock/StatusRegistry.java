package com.JalnoVo.Parole.Android.Unlock;

import java.util.ArrayList;

/** The listeners that hear of a vault's status; refreshStatus tells each of them. */
public class StatusRegistry
{
    private static final ArrayList<StatusListener> listeners = new ArrayList<StatusListener>();

    public static synchronized void register(StatusListener listener)
    {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public static synchronized void unregister(StatusListener listener)
    {
        listeners.remove(listener);
    }

    public static void refreshStatus(String status)
    {
        ArrayList<StatusListener> copy;
        synchronized (StatusRegistry.class)
        {
            copy = new ArrayList<StatusListener>(listeners);
        }
        for (StatusListener listener : copy)
            listener.refreshStatus(status);
    }
}
