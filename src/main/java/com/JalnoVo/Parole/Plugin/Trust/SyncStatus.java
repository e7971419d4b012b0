/*
 * Holds sync status as named DTO fields: a syncing flag, two longs and an int, each defaulting to
 * false or zero.
 */
package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * Sync status
 */
public class SyncStatus extends Dto {
    public final BooleanField syncing = new BooleanField("syncing", false);
    public final LongField next = new LongField("next", 0L);
    public final LongField periode = new LongField("periode", 0L);
    public final IntField networkLevel = new IntField("networkLevel", 0);
}
