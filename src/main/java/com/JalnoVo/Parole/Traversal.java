package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the watchers of a vault's change levels, from the level of the change up to its parents;
 * each watcher handles the change with the cursor of its level, can stop the walk, and can queue
 * new watchers, which are added when the walk is done.
 */
public class Traversal {

	private final ArrayList<List<WatchedNode>>  levels= new ArrayList<>();
	private final ArrayList<WatchedNode>  pending= new ArrayList<>();
	private boolean  stopped;

	/** Adds a level of watchers; the first level added is the one of the change. */
	public void addLevel( List<WatchedNode> watchers ) {
		levels.add( watchers == null ? new ArrayList<WatchedNode>() : watchers );
	}

	public Cursor start() {
		return new Cursor( 0 );
	}

	public boolean isStopped() {
		return stopped;
	}

	/** The watchers that were queued during the walk. */
	public List<WatchedNode> getPending() {
		return pending;
	}

	/** A place in one level of the walk. */
	public class Cursor {
		private final int  level;
		private int  index;

		Cursor( int level ) {
			this.level= level;
		}

		/** The cursor of the level above. */
		public Cursor parent() {
			return new Cursor( level + 1 );
		}

		/** The next watcher of this level, or null at its end or when the walk was stopped. */
		public WatchedNode next() {
			if( stopped || level >= levels.size() ) return null;
			List<WatchedNode> list= levels.get( level );
			return index < list.size() ? list.get( index++ ) : null;
		}

		public void stop() {
			stopped= true;
		}

		public List<WatchedNode> pending() {
			return pending;
		}
	}
}
