package com.JalnoVo.Parole;

/** Writes a vault item at once, so that a draft is stored before it is sealed or tagged. */
class Persister implements Runnable {

	private final VaultItem item;

	Persister( VaultItem item ) {
		this.item = item;
	}

	@Override
	public void run() {
		item.markModified();
		item.save();
	}
}
