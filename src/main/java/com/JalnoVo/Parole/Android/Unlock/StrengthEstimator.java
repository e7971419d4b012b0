package com.JalnoVo.Parole.Android.Unlock;

import java.util.Locale;

/**
 * Rates a password from 0 to 100 with the password generator's scoring, for the given locale.
 */
public class StrengthEstimator {

	private final Locale locale;

	public StrengthEstimator(Locale locale) {
		this.locale = locale;
	}

	public float estimate(String text) {
		return ActivityPasswordGenerator.strengthScore(text, locale);
	}
}
