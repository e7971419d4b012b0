package com.JalnoVo.Parole;

/**
 * Works for one list of a vault: tells where its notes stand and hands notes over to the list's
 * server with the vault's next sync.
 */
public class TokenCreator {

	private final VaultItem  list;

	public TokenCreator( VaultItem list ) {
		this.list= list;
	}

	/** The note belongs to this list and the list is its vault's current one. */
	public boolean checkFolder( Note note ) {
		if( ! checkParent( note ) ) return false;
		SyncVault vault= ParoleMessage.serialize( list );
		return vault != null && vault.getCurrentList() == list;
	}

	/** The note belongs to this list. */
	public boolean checkParent( Note note ) {
		return list != null && note != null && note.belongsTo( list );
	}

	/** Queues the notes of this list for its server; false when none was queued. */
	public boolean send( Note[] notes ) {
		if( list == null || notes == null ) return false;
		boolean sent= false;
		for( Note note: notes ) {
			if( ! checkParent( note ) ) continue;
			MessageHandler.getInstance().publish( note );
			sent= true;
		}
		return sent;
	}
}
