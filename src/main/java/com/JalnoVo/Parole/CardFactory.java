package com.JalnoVo.Parole;

/** Creates the cards (nodes with their fields) of a vault. */
public class CardFactory {

	final SyncVault vault;

	public CardFactory( SyncVault vault ) {
		this.vault = vault;
	}
}
