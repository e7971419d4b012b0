package com.JalnoVo.Parole;

/**
 * Work that an unlock of an older vault left to do on its root: it runs once the vault is open,
 * with the key that opened it.
 */
public class PendingAction implements Runnable {

	private final Knoten  root;
	private final byte[]  key;
	private final long  time;

	public PendingAction( Knoten root, byte[] key, long time ) {
		this.root= root;
		this.key= key;
		this.time= time;
	}

	public boolean isDue() {
		return time <= System.currentTimeMillis();
	}

	public byte[] getKey() {
		return key;
	}

	/** Brings the root up to date with the key, then leaves the vault's queue. */
	@Override
	public void run() {
		SyncVault vault= root.getVault();
		if( vault == null ) return;
		root.touch();
		vault.removePendingAction( this );
	}
}
