package com.JalnoVo.Parole;

/**
 * What an unlocked password token holds while the vault is open: the vault key and when it was
 * opened. It is never stored; a reopened vault is locked again.
 */
public class SyncStatus {

	private final byte[]  key;
	private final long  time;

	SyncStatus( byte[] key, long time ) {
		this.key= key;
		this.time= time;
	}

	public byte[] getKey() {
		return key.clone();
	}

	public long getTime() {
		return time;
	}

	public boolean isValid() {
		return key != null && key.length > 0;
	}
}
