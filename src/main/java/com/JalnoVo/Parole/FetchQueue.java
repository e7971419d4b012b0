package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;

import java.util.ArrayList;
import java.util.List;

/**
 * The counters that a vault must still fetch from its server (now, or in the background) or tell
 * it about (removed ones).
 */
public class FetchQueue extends BaseStream {

	public enum Kind { Fetch, Background, Removed }

	ArrayList<ObjectDomain.Ref<Counters>>  fetch= new ArrayList<>();
	ArrayList<ObjectDomain.Ref<Counters>>  background= new ArrayList<>();
	ArrayList<ObjectDomain.Ref<Counters>>  removed= new ArrayList<>();

	public FetchQueue( ObjectDomain $ ) {
		super( $, true );
	}

	protected FetchQueue( Context3 $ ) {
		super( $, true );
	}

	private ArrayList<ObjectDomain.Ref<Counters>> listOf( Kind kind ) {
		return kind == Kind.Fetch ? fetch : kind == Kind.Background ? background : removed;
	}

	public void add( Counters counters, Kind kind ) {
		if( counters == null ) return;
		ArrayList<ObjectDomain.Ref<Counters>> list= listOf( kind );
		for( ObjectDomain.Ref<Counters> r: list ) if( BaseStream.fromRef( r ) == counters ) return;
		list.add( ObjectDomain.refOf( counters ) );
		touch();
	}

	/** Whether something waits; background work counts only when asked for. */
	public boolean hasWork( boolean background ) {
		return ! fetch.isEmpty() || ! removed.isEmpty() || ( background && ! this.background.isEmpty() );
	}

	/** Takes out the counters of one kind. */
	public List<Counters> take( Kind kind ) {
		ArrayList<ObjectDomain.Ref<Counters>> list= listOf( kind );
		ArrayList<Counters> result= new ArrayList<>();
		for( ObjectDomain.Ref<Counters> r: list ) {
			Counters c= BaseStream.fromRef( r );
			if( c != null ) result.add( c );
		}
		if( ! list.isEmpty() ) {
			list.clear();
			touch();
		}
		return result;
	}

	public void remove( Counters counters ) {
		boolean changed= false;
		for( Kind kind: Kind.values() ) {
			changed|= listOf( kind ).removeIf( r -> BaseStream.fromRef( r ) == counters );
		}
		if( changed ) touch();
	}
}
