package com.JalnoVo.Parole;

/**
 * How long an unlocked vault stays open. It starts when a password opens the vault; once its
 * delay has passed, or lock() was called, it no longer holds and the vault counts as locked again.
 * A delay of 0 or less sets no time limit.
 */
public class AutoLock {

	private final long  time;
	private volatile long  delay;
	private volatile boolean  locked;

	public AutoLock( long time, long delay ) {
		this.time= time;
		this.delay= delay;
	}

	/** When the vault was opened. */
	public long getTime() {
		return time;
	}

	/** How long the vault stays open after getTime(), in ms; 0 or less for no limit. */
	public long getTimeout() {
		return delay;
	}

	/** Sets how long the vault stays open, counted from getTime(). */
	public void setDelay( long millis ) {
		delay= millis;
	}

	/** When the vault locks; Long.MAX_VALUE without a limit. */
	public long getExpiry() {
		return delay > 0 ? time + delay : Long.MAX_VALUE;
	}

	/** What is left of the open time: 0 once locked or expired, Long.MAX_VALUE without a limit. */
	public long getRemainingMillis() {
		if( locked ) return 0;
		long expiry= getExpiry();
		if( expiry == Long.MAX_VALUE ) return Long.MAX_VALUE;
		return Math.max( 0, expiry - System.currentTimeMillis() );
	}

	/** True while the open time runs: not locked and not expired. */
	public boolean isActive() {
		return getRemainingMillis() > 0;
	}

	/** True while the vault may be used through this lock. */
	public boolean isValid() {
		return isActive();
	}

	public boolean isUnlocked() {
		return isValid();
	}

	/** Ends the open time now; the vault is locked again. */
	public void lock() {
		locked= true;
	}
}
