package com.JalnoVo.Parole.Plugin.Trust;

import app.dto.Dto;

/**
 * Reaction to Image Background or not
 */
public class BackgroundState extends Dto {
    /**
     * False unless an image background was reported.
     */
    public final BooleanField hasBackground = new BooleanField("hasBackground", false);
}
