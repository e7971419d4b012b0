/*
 * Keeps three fixed int literals reachable by name instead of bare numbers.
 */
package com.JalnoVo.Android.Widget;

public final class TenseIds
{
    public static final int zeitFuturPostfix = 2131034128;
    public static final int zeitImperfektPostfix = 2131034129;
    public static final int zeitImperfektPostfixSeit = 2131034130;
}
