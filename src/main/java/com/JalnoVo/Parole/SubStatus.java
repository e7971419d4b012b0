package com.JalnoVo.Parole;

import core.app.threads.Step;

/**
 * The lock state of the nodes below a node: none locked, all locked, or mixed; Empty when it has
 * none. It is worked out when made and again on update; then the given step runs.
 */
public class SubStatus {

	public enum State {
		Empty, Notlocked, Locked, Mixed
	}

	public final Knoten knoten;
	private Step onChanged;
	private State state = State.Empty;

	public SubStatus( Knoten knoten, Step onChanged ) {
		this.knoten = knoten;
		this.onChanged = onChanged;
		update();
	}

	public State getState() {
		return state;
	}

	/** Works the state out again and tells the step. */
	public void update() {
		int locked = 0, open = 0;
		if( knoten != null ) {
			int[] counts = new int[2];
			count( knoten, counts );
			locked = counts[0];
			open = counts[1];
		}
		if( locked == 0 && open == 0 ) state = State.Empty;
		else if( locked == 0 ) state = State.Notlocked;
		else if( open == 0 ) state = State.Locked;
		else state = State.Mixed;
		Step step = onChanged;
		while( step != null ) step = step.next();
	}

	private static void count( Knoten node, int[] counts ) {
		for( Knoten child : node.getChildren() ) {
			if( child == null || !child.isLive() ) continue;
			counts[child.isLocked() ? 0 : 1]++;
			count( child, counts );
		}
	}

	/** No more calls of the step. */
	public void release() {
		onChanged = null;
	}
}
