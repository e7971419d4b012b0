package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * A 'result' from loading a Recording
 */
public class RecordingState extends Dto {
    /**
     * Starts as null, so an unloaded state carries no recording bytes.
     */
    public final ByteArrayField recording = new ByteArrayField("recording", null);
}
