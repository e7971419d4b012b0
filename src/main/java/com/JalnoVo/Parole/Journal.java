package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import app.hydrate.WrappedList;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The changes of a syncing vault in order. Each entry has a sequence number; every peer list keeps
 * the last entry it acknowledged (ack) and the last one sent to it (send), first - 1 for none.
 * Entries that all peers acknowledged are dropped by compact.
 */
public class Journal extends BaseStream {

	WrappedList<JournalEntry>  entries= new WrappedList<JournalEntry>();
	long  first;
	/** The peers, and at the same place in marks what each acknowledged and was sent. */
	ArrayList<UUID>  peers= new ArrayList<>();
	ArrayList<long[]>  marks= new ArrayList<>();

	public Journal( ObjectDomain $ ) {
		super( $, true );
	}

	protected Journal( Context3 $ ) {
		super( $, true );
	}

	public void append( JournalEntry entry ) {
		if( entry == null ) return;
		entries.add( entry );
		touch();
	}

	public JournalEntry last() {
		int n= entries.size();
		return n == 0 ? null : entries.get( n - 1 );
	}

	/** The last entry of type, or null. */
	public JournalEntry findLast( Class<? extends JournalEntry> type ) {
		for( int i= entries.size() - 1; i >= 0; i-- ) {
			JournalEntry e= entries.get( i );
			if( type.isInstance( e ) ) return e;
		}
		return null;
	}

	JournalEntry at( long seq ) {
		long i= seq - first;
		return i < 0 || i >= entries.size() ? null : entries.get( (int)i );
	}

	long end() {
		return first + entries.size();
	}

	long[] marksOf( UUID peer, boolean create ) {
		int i= peers.indexOf( peer );
		long[] m= i < 0 ? null : marks.get( i );
		if( m == null && create ) {
			m= new long[] { first - 1, first - 1 };
			peers.add( peer );
			marks.add( m );
			touch();
		}
		return m;
	}

	boolean forget( UUID peer ) {
		int i= peers.indexOf( peer );
		if( i < 0 ) return false;
		peers.remove( i );
		marks.remove( i );
		return true;
	}

	/** Drops the entries that every peer acknowledged. */
	public void compact() {
		long min= end();
		for( long[] m: marks ) min= Math.min( min, m[0] );
		if( marks.isEmpty() ) return;
		while( first <= min && entries.size() > 0 ) {
			entries.tryRemoveAt( 0 );
			first++;
		}
		touch();
	}

	/** Deletes the journal when sync stops. */
	public void delete() {
		entries.clear();
		peers.clear();
		marks.clear();
		release( (byte)2 );
	}

	/** A stream of the vault was added; from names the list it came from. */
	public static class Added extends JournalEntry {
		public ObjectDomain.Ref<BaseStream>  streamRef;
		public ObjectDomain.Ref<? extends BaseStream>  fromRef;

		public Added( BaseStream stream ) {
			super( stream.getDomain() );
			streamRef= ObjectDomain.refOf( stream );
		}

		protected Added( Context3 $ ) {
			super( $ );
		}

		public Added from( ObjectDomain.Ref<? extends BaseStream> source ) {
			fromRef= source;
			return this;
		}
	}

	/** A stream of the vault changed or was removed. */
	public static class Changed extends JournalEntry {
		public ObjectDomain.Ref<BaseStream>  streamRef;

		public StringCodecs<?>  value;
		public ObjectDomain.Ref<? extends BaseStream>  fromRef;

		public Changed( BaseStream stream ) {
			super( stream.getDomain() );
			streamRef= ObjectDomain.refOf( stream );
		}

		/** A change that carries its sealed value. */
		public Changed( BaseStream stream, StringCodecs<?> value ) {
			this( stream );
			this.value= value;
		}

		public Changed from( ObjectDomain.Ref<? extends BaseStream> source ) {
			fromRef= source;
			return this;
		}

		/** A watcher that was attached handles the change itself. */
		@Override
		public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
			BaseStream stream= ObjectDomain.resolve( streamRef );
			if( stream instanceof WatchedNode ) dispatch( builder, peer, java.util.Collections.singletonList( (WatchedNode)stream ), true );
		}

		protected Changed( Context3 $ ) {
			super( $ );
		}
	}

	/** A position in a journal; a cursor of a peer keeps its position there when it moves. */
	public static class Cursor {
		final Journal  journal;
		long  seq;
		private final UUID  peer;
		private final int  slot;

		public Cursor( Journal journal ) {
			this( journal, journal.first, null, 0 );
		}

		Cursor( Journal journal, long seq, UUID peer, int slot ) {
			this.journal= journal;
			this.seq= seq;
			this.peer= peer;
			this.slot= slot;
		}

		public JournalEntry current() {
			return journal.at( seq );
		}

		/** No entry follows the one at this cursor. */
		public boolean atEnd() {
			return seq + 1 >= journal.end();
		}

		/** A free cursor one entry further. */
		public Cursor next() {
			return new Cursor( journal, seq + 1, null, 0 );
		}

		/** Moves one entry further and gives the entry there. */
		public JournalEntry advance() {
			seq++;
			save();
			return current();
		}

		public void moveTo( Cursor other ) {
			seq= other.seq;
			save();
		}

		public void stepTo( Cursor other ) {
			moveTo( other );
		}

		private void save() {
			if( peer == null ) return;
			long[] m= journal.marksOf( peer, true );
			if( m[slot] != seq ) {
				m[slot]= seq;
				journal.touch();
			}
		}
	}
}
