package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * A 'result' from loading/Signing a Verified
 */
public class ValidState extends Dto {
    /**
     * Defaults to 0 until a load or signing sets it.
     */
    public final LongField valid = new LongField("valid", 0L);
}
