package com.JalnoVo.Parole;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The ways a conversation's messages went: a node per identity, an edge per delivery channel from
 * its sender (the alt entry) to its receiver (the main entry). The origin is the sender of the
 * lead message.
 */
public class MailRouting {

	public class RoutingNode {
		public final Address address;
		private final Credential credential;
		private final ArrayList<RoutingEdge> edges = new ArrayList<RoutingEdge>();

		RoutingNode( Credential credential ) {
			this.credential = credential;
			this.address = credential == null ? null : credential.resolveAddress();
		}

		public Credential getCredential() {
			return credential;
		}

		public List<RoutingEdge> getEdges() {
			return edges;
		}

		/** An identity of the vault itself. */
		public boolean isLocal() {
			return credential != null && credential.isOwner();
		}
	}

	public class RoutingEdge {
		public final RoutingNode from;
		public final RoutingNode to;
		public final ReportChannel channel;

		RoutingEdge( RoutingNode from, RoutingNode to, ReportChannel channel ) {
			this.from = from;
			this.to = to;
			this.channel = channel;
		}
	}

	private final ArrayList<RoutingNode> nodes = new ArrayList<RoutingNode>();
	private RoutingNode origin;

	public MailRouting( MailConversation mail ) {
		if( mail == null ) return;
		ReportChannel lead = mail.getLeadMessage();
		if( lead != null ) origin = nodeOf( lead.getAltEntry() );
		for( ReportChannel channel : mail.getMessageArray() ) {
			RoutingNode from = nodeOf( channel.getAltEntry() );
			RoutingNode to = nodeOf( channel.getMainEntry() );
			if( from == null || to == null || from == to ) continue;
			RoutingEdge edge = new RoutingEdge( from, to, channel );
			from.edges.add( edge );
			to.edges.add( edge );
		}
	}

	private RoutingNode nodeOf( Credential credential ) {
		if( credential == null ) return null;
		for( RoutingNode n : nodes )
			if( n.credential == credential ) return n;
		RoutingNode n = new RoutingNode( credential );
		nodes.add( n );
		return n;
	}

	public List<RoutingNode> getNodes() {
		return nodes;
	}

	public RoutingNode getOrigin() {
		return origin;
	}

	/** The node of the identity with this id; one without edges when the routing has none. */
	public RoutingNode findNode( UUID id ) {
		for( RoutingNode n : nodes )
			if( n.credential != null && id != null && id.equals( n.credential.getId() ) ) return n;
		return new RoutingNode( null );
	}
}
