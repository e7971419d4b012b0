package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * The Player has choked, describe why
 * In this case, even the ErrorHandler wants
 * to know 'why'
 */
@SuppressWarnings("unused")
public class ErrorState extends Dto {
    {
        // created for its side effect only, not kept as a field
        new BooleanField("recording", true);
    }
    // key in case of load error message
    public final StringField msg = new StringField("msg", null);

    /**
     * Defaults to true, so a bare ErrorState already reads as an error.
     */
    public final BooleanField error = new BooleanField("error", true);
    // error detail values
    public final IntField what = new IntField("what", 0);
    /**
     * Both detail values default to 0 when no detail was given.
     */
    public final IntField extra = new IntField("extra", 0);
}
