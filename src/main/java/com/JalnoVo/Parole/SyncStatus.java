package com.JalnoVo.Parole;

/**
 * What an unlocked password token holds while the vault is open: the vault key, and as its
 * AutoLock when it was opened and for how long. It is never stored; a reopened vault is locked again.
 */
public class SyncStatus extends AutoLock {

	private final byte[]  key;

	SyncStatus( byte[] key, long time ) {
		super( time, 0 );
		this.key= key;
	}

	public byte[] getKey() {
		return key.clone();
	}

	@Override
	public boolean isValid() {
		return key != null && key.length > 0 && super.isValid();
	}
}
