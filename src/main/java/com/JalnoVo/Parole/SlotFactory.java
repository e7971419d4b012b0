package com.JalnoVo.Parole;

/**
 * Makes the system nodes that a vault keeps in its slots: a code names the kind, which may own more
 * than one slot (kind 28, the mail boxes, owns the incoming slot 30 and the outgoing slot 31); a new
 * node goes under the root into the first empty slot of its kind.
 */
public class SlotFactory {

	private final SyncVault  vault;

	public SlotFactory( SyncVault vault ) {
		this.vault= vault;
	}

	private static int[] slotsOf( int code ) {
		if( code == 28 ) return new int[] { 30, 31 };
		return new int[] { code };
	}

	/** Makes sure the vault has its root, under which the slot nodes go. */
	public void prepare() {
		if( vault.getRoot() == null ) throw new IllegalStateException( "vault without root" );
	}

	/** The node of the first empty slot of kind code, made now; the existing node when all are set. */
	public Knoten create( int code ) {
		prepare();
		int[] slots= slotsOf( code );
		for( int slot: slots ) {
			if( vault.getSlot( slot ) != null ) continue;
			Knoten node= new Knoten( vault.getRoot(), Placement.Hinten );
			vault.setSlot( slot, node );
			return node;
		}
		return vault.getSlot( slots[slots.length - 1] );
	}

	/** Lets the target slot show the node of the source slot. */
	public void redirect( int source, int target ) {
		vault.setSlot( target, vault.getSlot( source ) );
	}
}
