package com.JalnoVo.Parole;

/**
 * Lets a vault be opened again without its password, e.g. by a paired device: it carries the
 * vault key that an open password token handed out.
 */
public class SyncRequest {

	private final byte[]  key;

	SyncRequest( byte[] key ) {
		this.key= key.clone();
	}

	byte[] getKey() {
		return key.clone();
	}
}
