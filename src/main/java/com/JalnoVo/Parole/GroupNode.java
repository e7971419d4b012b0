package com.JalnoVo.Parole;

import app.hydrate.Context3;
import app.hydrate.HydratedList;
import app.hydrate.ObjectDomain;

/**
 * A card bound to the group it stands under (an entry of a category): its fields are the field
 * definitions of that node, and the nodes bound to it.
 */
public class GroupNode extends Knoten {

	public GroupNode( Knoten owner ) {
		super( owner, Placement.Hinten );
	}

	protected GroupNode( SyncVault vault ) {
		super( vault );
	}

	protected GroupNode( Context3 $ ) {
		super( $ );
	}

	/** The field definitions bound to this group, each with the name it is shown under. */
	HydratedList<ObjectDomain.Ref<AttributedItem>, String> bindings;

	public HydratedList<ObjectDomain.Ref<AttributedItem>, String> getBindings() {
		if( bindings == null ) bindings = new HydratedList<ObjectDomain.Ref<AttributedItem>, String>();
		return bindings;
	}

	/** The group's tag list edits its bindings. */
	@Override
	protected TagList createHelper() {
		return new BindingManager( this );
	}

	/** The group's selected field is its header: what is typed there is the node's title. */
	@Override
	public void onSelectedEdited() {
		super.onSelectedEdited();
		setTitle( getTagList().selected.getName() );
	}

	/** Sets the type (a node of the types folder) that the group's nodes are of. */
	public void setGroupRef( Knoten type ) {
		setTypeRef( type );
	}

	/** Ends node's binding to this group; false when it was not bound. */
	public boolean unbind( Knoten node ) {
		if( node == null || !getLinks().contains( node ) ) return false;
		removeItem( node );
		return true;
	}
}
