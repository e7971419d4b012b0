package com.JalnoVo.Parole;

/**
 * Lets a vault be opened again without its password, e.g. by a paired device: it carries the
 * vault key that an open password token handed out.
 */
public class SyncRequest {

	private final byte[]  key;
	/** The open time of the unlock that handed this request out; the request holds only while it runs. */
	public final SyncStatus  status;

	SyncRequest( SyncStatus status ) {
		this.key= status.getKey();
		this.status= status;
	}

	byte[] getKey() {
		return key.clone();
	}
}
