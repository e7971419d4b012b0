package com.JalnoVo.Parole;

/**
 * Brings a list of an older vault into the current form: it is owned by the vault when its owner
 * token is one of the vault's tokens.
 */
public class Migration {

	private final VaultItem  item;

	public Migration( VaultItem item ) {
		this.item= item;
	}

	public boolean isOwned() {
		SyncVault vault= item == null ? null : ParoleMessage.entityFromStream( item );
		return vault != null && item.getOwner() != null && vault.getTokens().contains( item.getOwner() );
	}

	/** Gives an unowned list the vault's main token. */
	public void run() {
		SyncVault vault= item == null ? null : ParoleMessage.entityFromStream( item );
		if( vault == null || isOwned() ) return;
		item.setOwner( vault.getToken() );
	}
}
