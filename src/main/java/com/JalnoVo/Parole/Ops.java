package com.JalnoVo.Parole;

import app.hydrate.BaseStream;
import app.hydrate.Context2;
import app.hydrate.Context3;
import app.hydrate.ObjectDomain;
import app.hydrate.StringCodecs;
import app.hydrate.Timestamp;

import common.base.hydrate.HydrateAnnotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The kinds of journal entries: the changes a syncing vault records for its peers, and the control
 * messages of a sync session.
 */
@SuppressWarnings("unchecked")
public class Ops {

	static ObjectDomain domainOf( ObjectDomain.Ref<?> ref ) {
		return ref == null ? null : ref.getDomain();
	}

	/** A node was added to the tree. */
	public static class NodeAdded extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  node;

		public NodeAdded( Knoten node ) {
			super( node.getDomain() );
			this.node= ObjectDomain.refOf( node );
		}

		protected NodeAdded( Context3 $ ) {
			super( $ );
		}
	}

	/** A node was created; it goes to the peer whole. */
	public static class NodeCreated extends JournalEntry {
		@HydrateAnnotations.Hold
		public ObjectDomain.Ref<Knoten>  node;
		public ObjectDomain.Ref<VaultItem>  listRef;

		public NodeCreated( Knoten node ) {
			super( node.getDomain() );
			this.node= ObjectDomain.refOf( node );
		}

		protected NodeCreated( Context3 $ ) {
			super( $ );
		}

		public void setList( ObjectDomain.Ref<VaultItem> listRef ) {
			this.listRef= listRef;
			touch();
		}

		/** A thread goes after the credentials that its messages name, so that the peer reads its links. */
		@Override
		public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
			Knoten target= ObjectDomain.resolve( node );
			if( target == null ) return;
			if( target instanceof MailConversation ) {
				for( ReportChannel message: ((MailConversation)target).getMessageArray() ) {
					Credential named= message.getMainEntry();
					if( named == null ) continue;
					NodeCreated first= new NodeCreated( named );
					builder.add( first );
					first.release( (byte)2 );
				}
			}
			builder.add( this );
		}

		/** A node that the receiver does not have yet is left out; the tree entries place it later. */
		@Override
		public boolean accepts( ObjectDomain domain, int kind, Context2 context ) {
			context.accept();
			return true;
		}

		@Override
		public void onEvent( ObjectDomain.ReplicationSession session ) {
			Knoten target= ObjectDomain.resolve( node );
			if( target != null ) target.getChildren().prune( true );
		}
	}

	/** A node was deleted. */
	public static class NodeDeleted extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  node;

		public NodeDeleted( Knoten node ) {
			super( node.getDomain() );
			this.node= ObjectDomain.refOf( node );
		}

		protected NodeDeleted( Context3 $ ) {
			super( $ );
		}

		/** The peer takes the node from where it stood, then deletes it. */
		@Override
		public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
			Knoten target= ObjectDomain.resolve( node );
			if( target == null ) return;
			ArrayList<WatchedNode> watchers= new ArrayList<WatchedNode>();
			if( ObjectDomain.resolve( target.formerParentRef ) != null ) watchers.add( new ActionHandlers.TreeWatch( target.formerParentRef ) );
			watchers.add( new ActionHandlers.NodeDelete( target ) );
			dispatch( builder, peer, watchers, false );
		}
	}

	/** A node was taken out of the tree. */
	public static class NodeRemoved extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  node;

		public NodeRemoved( Knoten node ) {
			super( node.getDomain() );
			this.node= ObjectDomain.refOf( node );
		}

		protected NodeRemoved( Context3 $ ) {
			super( $ );
		}
	}

	/** A deleted node was restored. */
	public static class NodeRestored extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  node;

		public NodeRestored( Knoten node ) {
			super( node.getDomain() );
			this.node= ObjectDomain.refOf( node );
		}

		protected NodeRestored( Context3 $ ) {
			super( $ );
		}
	}

	/** A node's content changed; like a new node, it goes to the peer whole. */
	public static class NodeUpdated extends NodeCreated {
		public ObjectDomain.Ref<Knoten>  nodeRef;

		public NodeUpdated( ObjectDomain.Ref<Knoten> nodeRef ) {
			super( nodeRef.get() );
			this.nodeRef= nodeRef;
		}

		protected NodeUpdated( Context3 $ ) {
			super( $ );
		}

		public boolean concerns( Knoten node ) {
			return node != null && ObjectDomain.resolve( nodeRef ) == node;
		}
	}

	/** A node was linked under another. */
	public static class NodeLinked extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  nodeRef;
		public ObjectDomain.Ref<Knoten>  target;
		public boolean  flag;

		public NodeLinked( Knoten node, Knoten target, boolean flag ) {
			super( node.getDomain() );
			nodeRef= ObjectDomain.refOf( node );
			this.target= ObjectDomain.refOf( target );
			this.flag= flag;
		}

		protected NodeLinked( Context3 $ ) {
			super( $ );
		}
	}

	/** Nodes were moved into a parent at the given places. */
	public static class NodeMoved extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  target;
		public ArrayList<ObjectDomain.Ref<Knoten>>  nodes;
		public ArrayList<Integer>  places;
		public ObjectDomain.Ref<VaultItem>  listRef;

		public NodeMoved( Knoten node, Knoten parent, int index ) {
			super( node.getDomain() );
			target= ObjectDomain.refOf( parent );
			nodes= new ArrayList<>();
			places= new ArrayList<>();
			add( node, index );
		}

		protected NodeMoved( Context3 $ ) {
			super( $ );
		}

		public void add( Knoten node, int index ) {
			nodes.add( ObjectDomain.refOf( node ) );
			places.add( index );
			touch();
		}

		public void setList( ObjectDomain.Ref<VaultItem> listRef ) {
			this.listRef= listRef;
			touch();
		}

		/** The peer gets the parent's children in their new order. */
		@Override
		public void send( ObjectDomain.ReplicationBuilder builder, VaultItem peer, Journal.Cursor cursor ) {
			if( ObjectDomain.resolve( target ) != null ) dispatch( builder, peer, Arrays.asList( new ActionHandlers.TreeWatch( target ) ), false );
		}
	}

	/** A vault slot was set to a node. */
	public static class SlotSet extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  nodeRef;
		public int  index;

		public SlotSet( ObjectDomain store, Knoten node, int index ) {
			super( store );
			nodeRef= ObjectDomain.refOf( node );
			this.index= index;
		}

		protected SlotSet( Context3 $ ) {
			super( $ );
		}
	}

	/** The value of a node's slot was replaced. */
	public static class SlotReplaced extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  nodeRef;
		public Object  value;
		public ObjectDomain.Ref<BaseStream>  entryRef;

		public SlotReplaced( Knoten node, Object value ) {
			super( node.getDomain() );
			nodeRef= ObjectDomain.refOf( node );
			this.value= value;
		}

		public SlotReplaced( Knoten node, Object value, ObjectDomain.Ref<? extends BaseStream> entryRef ) {
			super( node.getDomain() );
			nodeRef= ObjectDomain.refOf( node );
			this.value= value;
			this.entryRef= (ObjectDomain.Ref<BaseStream>)entryRef;
		}

		protected SlotReplaced( Context3 $ ) {
			super( $ );
		}
	}

	/** A value of a node was patched. */
	public static class ValuePatched extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  nodeRef;
		public ObjectDomain.Ref<BaseStream>  entryRef;
		public Object  value;

		public ValuePatched( ObjectDomain.Ref<Knoten> nodeRef, ObjectDomain.Ref<? extends BaseStream> entryRef, Object value ) {
			super( domainOf( nodeRef ) );
			this.nodeRef= nodeRef;
			this.entryRef= (ObjectDomain.Ref<BaseStream>)entryRef;
			this.value= value;
		}

		protected ValuePatched( Context3 $ ) {
			super( $ );
		}
	}

	/** An entry was placed in a node. */
	public static class EntryPlaced extends JournalEntry {
		public ObjectDomain.Ref<Knoten>  nodeRef;
		public ObjectDomain.Ref<BaseStream>  entryRef;
		public int  index;
		public ObjectDomain.Ref<Knoten>  targetRef;

		public EntryPlaced( Knoten node, ObjectDomain.Ref<? extends BaseStream> entryRef, int index ) {
			super( node.getDomain() );
			nodeRef= ObjectDomain.refOf( node );
			this.entryRef= (ObjectDomain.Ref<BaseStream>)entryRef;
			this.index= index;
		}

		/** The entry moved to target. */
		public EntryPlaced( ObjectDomain.Ref<Knoten> nodeRef, ObjectDomain.Ref<? extends BaseStream> entryRef, Knoten target ) {
			super( target.getDomain() );
			this.nodeRef= nodeRef;
			this.entryRef= (ObjectDomain.Ref<BaseStream>)entryRef;
			this.targetRef= ObjectDomain.refOf( target );
			index= -1;
		}

		protected EntryPlaced( Context3 $ ) {
			super( $ );
		}
	}

	/** An entry was linked to a list. */
	public static class EntryLinked extends JournalEntry {
		public ObjectDomain.Ref<BaseStream>  entryRef;
		public ObjectDomain.Ref<VaultItem>  listRef;

		public EntryLinked( ObjectDomain.Ref<? extends BaseStream> entryRef, ObjectDomain.Ref<VaultItem> listRef ) {
			super( domainOf( listRef ) );
			this.entryRef= (ObjectDomain.Ref<BaseStream>)entryRef;
			this.listRef= listRef;
		}

		protected EntryLinked( Context3 $ ) {
			super( $ );
		}
	}

	/** A list changed; repeated changes keep one marker. */
	public static class ListDirty extends JournalEntry {
		public ObjectDomain.Ref<VaultItem>  listRef;
		public int  count;

		public ListDirty( VaultItem list ) {
			super( list.getDomain() );
			listRef= ObjectDomain.refOf( list );
			count= 1;
		}

		protected ListDirty( Context3 $ ) {
			super( $ );
		}

		public boolean isFor( VaultItem list ) {
			return list != null && ObjectDomain.resolve( listRef ) == list;
		}

		public void keep() {
			count++;
			touch();
		}
	}

	/** The state of the current list is sent. */
	public static class ListState extends JournalEntry {
		public ObjectDomain.Ref<VaultItem>  listRef;
		public boolean  fetchDone;
		public boolean  pending;
		public int  pendingCount;

		public ListState( VaultItem list ) {
			super( list.getDomain() );
			listRef= ObjectDomain.refOf( list );
		}

		protected ListState( Context3 $ ) {
			super( $ );
		}
	}

	/** The options of a vault or list changed. */
	public static class OptionsChanged extends JournalEntry {
		public ObjectDomain.Ref<BaseStream>  targetRef;
		public int  from;
		public int  to;

		public OptionsChanged( BaseStream target, int from, int to ) {
			super( target.getDomain() );
			targetRef= ObjectDomain.refOf( target );
			this.from= from;
			this.to= to;
		}

		protected OptionsChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** The main token was replaced. */
	public static class TokenReplaced extends JournalEntry {
		public ObjectDomain.Ref<PasswordToken>  previousRef;

		public TokenReplaced( PasswordToken previous ) {
			super( previous.getDomain() );
			previousRef= ObjectDomain.refOf( previous );
		}

		protected TokenReplaced( Context3 $ ) {
			super( $ );
		}
	}

	/** What the vault shares changed. */
	public static class SharingChanged extends JournalEntry {

		public SharingChanged( ObjectDomain store ) {
			super( store );
		}

		protected SharingChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** The vault was paired with its server. */
	public static class PairingCreated extends JournalEntry {
		public ObjectDomain.Ref<Pairing>  pairingRef;

		public PairingCreated( Pairing pairing ) {
			super( pairing.getDomain() );
			pairingRef= ObjectDomain.refOf( pairing );
		}

		protected PairingCreated( Context3 $ ) {
			super( $ );
		}
	}

	/** The vault's sealed name changed. */
	public static class NameChanged extends JournalEntry {
		public StringCodecs<String>  value;

		public NameChanged( StringCodecs<String> value ) {
			super( value.owner() );
			this.value= value;
		}

		protected NameChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** A credential was confirmed. */
	public static class CredentialConfirmed extends JournalEntry {
		public ObjectDomain.Ref<Credential>  credentialRef;
		public byte  mode;

		public CredentialConfirmed( Credential credential, byte mode ) {
			super( credential.getDomain() );
			credentialRef= ObjectDomain.refOf( credential );
			this.mode= mode;
		}

		protected CredentialConfirmed( Context3 $ ) {
			super( $ );
		}
	}

	/** A credential changed. */
	public static class CredentialUpdated extends JournalEntry {
		public ObjectDomain.Ref<Credential>  credentialRef;
		public UUID  id;

		public CredentialUpdated( Credential credential ) {
			super( credential.getDomain() );
			credentialRef= ObjectDomain.refOf( credential );
			id= credential.getUuid();
		}

		public CredentialUpdated( ObjectDomain store, UUID id ) {
			super( store );
			this.id= id;
		}

		protected CredentialUpdated( Context3 $ ) {
			super( $ );
		}
	}

	/** A credential's access to a conversation changed. */
	public static class AccessChanged extends JournalEntry {
		public ObjectDomain.Ref<MailConversation>  conversationRef;
		public ObjectDomain.Ref<Credential>  credentialRef;
		public boolean  granted;

		public AccessChanged( MailConversation conversation, Credential credential, boolean granted ) {
			super( conversation.getDomain() );
			conversationRef= ObjectDomain.refOf( conversation );
			credentialRef= ObjectDomain.refOf( credential );
			this.granted= granted;
		}

		public AccessChanged( MailConversation conversation, ObjectDomain.Ref<Credential> credentialRef, boolean granted ) {
			super( conversation.getDomain() );
			conversationRef= ObjectDomain.refOf( conversation );
			this.credentialRef= credentialRef;
			this.granted= granted;
		}

		protected AccessChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** A revision was added to a conversation. */
	public static class RevisionAdded extends JournalEntry {
		public ObjectDomain.Ref<MailConversation>  conversationRef;
		public RevisionInfo  info;

		public RevisionAdded( MailConversation conversation, RevisionInfo info ) {
			super( conversation.getDomain() );
			conversationRef= ObjectDomain.refOf( conversation );
			this.info= info;
		}

		protected RevisionAdded( Context3 $ ) {
			super( $ );
		}
	}

	/** A revision was removed from a conversation. */
	public static class RevisionRemoved extends JournalEntry {
		public ObjectDomain.Ref<MailConversation>  conversationRef;
		public ObjectDomain.Ref<Credential>  credentialRef;
		public UUID  id;

		public RevisionRemoved( MailConversation conversation, ObjectDomain.Ref<Credential> credentialRef, UUID id ) {
			super( conversation.getDomain() );
			conversationRef= ObjectDomain.refOf( conversation );
			this.credentialRef= credentialRef;
			this.id= id;
		}

		protected RevisionRemoved( Context3 $ ) {
			super( $ );
		}
	}

	/** Counters were created for a list. */
	public static class CountersCreated extends JournalEntry {
		public ObjectDomain.Ref<Counters>  countersRef;

		public CountersCreated( ObjectDomain.Ref<Counters> countersRef ) {
			super( domainOf( countersRef ) );
			this.countersRef= countersRef;
		}

		protected CountersCreated( Context3 $ ) {
			super( $ );
		}
	}

	/** A note was selected (or deselected). */
	public static class NoteSelected extends JournalEntry {
		public ObjectDomain.Ref<Note>  noteRef;
		public boolean  selected;

		public NoteSelected( Note note, boolean selected ) {
			super( note.getDomain() );
			noteRef= ObjectDomain.refOf( note );
			this.selected= selected;
		}

		protected NoteSelected( Context3 $ ) {
			super( $ );
		}
	}

	/** A device of the vault changed. */
	public static class DeviceChanged extends JournalEntry {
		public ObjectDomain.Ref<Device>  deviceRef;

		public DeviceChanged( Device device ) {
			super( device.getDomain() );
			deviceRef= ObjectDomain.refOf( device );
		}

		protected DeviceChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** A gate of the vault changed. */
	public static class GateChanged extends JournalEntry {
		public ObjectDomain.Ref<Gate>  gateRef;

		public GateChanged( Gate gate ) {
			super( gate.getDomain() );
			gateRef= ObjectDomain.refOf( gate );
		}

		protected GateChanged( Context3 $ ) {
			super( $ );
		}
	}

	/** Ends a batch of entries. */
	public static class EndMarker extends JournalEntry {

		public EndMarker(  ) {
			super( (ObjectDomain)null );
		}

		protected EndMarker( Context3 $ ) {
			super( $ );
		}

		@Override
		public boolean endsBatch() {
			return true;
		}
	}

	/** Acknowledges what a peer sent. */
	public static class Ack extends JournalEntry {
		public int  peerSerial;

		public Ack( int peerSerial ) {
			super( (ObjectDomain)null );
			this.peerSerial= peerSerial;
		}

		protected Ack( Context3 $ ) {
			super( $ );
		}
	}

	/** A counter change to push to the server, or a reset. */
	public static class CounterAction extends JournalEntry {
		public ObjectDomain.Ref<Counters>  countersRef;
		public boolean  reset;
		public Timestamp  due;

		public CounterAction( Counters counters, boolean reset ) {
			super( counters.getDomain() );
			countersRef= ObjectDomain.refOf( counters );
			this.reset= reset;
			due= Timestamp.now();
		}

		protected CounterAction( Context3 $ ) {
			super( $ );
		}

		public Counters getCounters() {
			return ObjectDomain.resolve( countersRef );
		}

		public boolean isReset() {
			return reset;
		}

		public boolean isDue() {
			return due == null || ! due.isAfter( Timestamp.now() );
		}

		/** Applies a reset locally. */
		public void run() {
			Counters c= getCounters();
			if( c != null && reset ) c.reset();
		}
	}
}
