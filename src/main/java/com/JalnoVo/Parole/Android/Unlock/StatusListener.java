package com.JalnoVo.Parole.Android.Unlock;

/** Hears the status that a vault was given (the name of the list that its items belong to). */
public interface StatusListener
{
    void refreshStatus(String status);
}
