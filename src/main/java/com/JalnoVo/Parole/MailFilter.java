package com.JalnoVo.Parole;

/** Decides which nodes a list of mail shows. */
public interface MailFilter {

	/** True when node is shown; deep asks to look into what the node holds as well. */
	boolean accepts( Knoten node, boolean deep );
}
