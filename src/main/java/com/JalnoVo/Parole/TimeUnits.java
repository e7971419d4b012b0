package com.JalnoVo.Parole;

/**
 * The times that a vault may stay unlocked, for a util.core.tools.UnitConverter: per unit
 * (second, minute, hour, day, named by the array unitsZeit) its size in seconds, then the counts
 * of it that the time selector offers.
 */
public final class TimeUnits {

	public static final int[][] SCALE = {
		{ 1, 10, 20, 30, 45 },
		{ 60, 1, 2, 5, 10, 15, 30, 45 },
		{ 3600, 1, 2, 4, 8, 12 },
		{ 86400, 1, 2, 7 },
	};

	private TimeUnits() {
	}
}
