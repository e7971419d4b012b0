package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * A Message about forcing the display to stop
 */
public class ForceStopState extends Dto {
    /**
     * Both flags default to false, so an empty message asks for nothing.
     */
    public final BooleanField force = new BooleanField("force", false);
    public final BooleanField stop = new BooleanField("stop", false);
}
