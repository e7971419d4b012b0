package com.JalnoVo.Parole;

/** The state a node shows in its status cell; the order gives the drawable level. */
public enum KnotenStatus {
	Normal, Neu, Ungelesen, Markiert;

	/** A marked node (flag 16, the favourites mark). */
	public boolean isMarked() {
		return this == Markiert;
	}

	public static KnotenStatus of( Knoten knoten ) {
		if( knoten == null ) return Normal;
		if( knoten.hasFlag( 16 ) ) return Markiert;
		if( knoten.isUnread() ) return Ungelesen;
		if( knoten.isNew() ) return Neu;
		return Normal;
	}
}
