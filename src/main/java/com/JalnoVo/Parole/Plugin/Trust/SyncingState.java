package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * The Player is in the middle of Synchronizing
 */
public class SyncingState extends Dto {
    /**
     * False unless a sync is reported as running.
     */
    public final BooleanField syncing = new BooleanField("syncing", false);
}
