/*
 * Pairs of SyncLink objects connect two OperationLists in both directions. Each half holds a
 * source, a target, a converter and its partner, and every list keeps its outgoing halves in
 * links. link only checks its arguments and queues a DomainSyncTask on the source's domain, while
 * linkDomains merges the two domains and wires a pair. disconnect later splits a pair and moves
 * one side into a fresh domain. propagate carries an operation across one half, and visitLinked
 * walks the link graph for domain-wide updates.
 */
package app.data;

import util.func.AttachCallback;
import util.func.ListFlusher;
import util.core.Holder;

/**
 * Verbindung zwischen zwei OperationListen, die eine gegenseitige Spiegelung sicherstellt.
 * SyncLinks können nur zu zweit, bidirektional verlinken und sie sind Bestandteil einer SyncDomain.
 * 
 * Eine ShadowList darf nur mit einer ShadowList synchronisiert werden.
 */
class SyncLink<S, D> {
	
	OperationList<S> source;
	OperationList<D> target;
	Converter<S, D> converter;
	
	SyncLink<D, S> partner;
	

	/**
	 * Verknüpft `source` mit `destination`, wobei Änderungen beidseitig gespiegelt werden.
	 * 
	 * @param source Originalliste, aus der Daten verteilt werden
	 * @param destination Liste, die mit der Quelle verknüpft wird
	 * @param sr Konverterfunktion von Quell- zu Zielelementen, darf nicht null sein
	 * @param rs Konverterfunktion von Ziel- zu Quellelementen
	 */
	public static <S, D> void link(OperationList<S> source, OperationList<D> destination, Converter<S, D> sr, Converter<D, S> rs) {
		if (source == null) throw new NullPointerException();
		if (destination == null) throw new NullPointerException();
		if (sr == null) throw new NullPointerException("SyncConverter");
		// Only a ListBase source demands a ListBase destination. A ListBase destination with a
		// plain source passes this check.
		if (source instanceof ListBase && !(destination instanceof ListBase)) throw new IllegalStateException("Mit einer ShadowList kann nur eine ShadowList gesynct werden");
		// The lists are not connected yet when link returns. A DomainSyncTask is queued on the
		// source's domain instead.
		source.engine.enqueueLater(new DomainSyncTask(destination, source, sr, rs));
	}


	static <S, D> void linkDomains(OperationList<S> source, OperationList<D> destination, Converter<S, D> sr, Converter<D, S> rs) {
		SyncDomain domainA = source.engine;
		SyncDomain domainB = destination.engine;
		if (domainA == domainB) {
			throw new IllegalStateException("schon in der gleichen SyncDomain");
		}
		// Folds the destination's domain into the source's, so both lists share one dispatcher
		// before the halves are registered.
		domainB.mergeInto(domainA);
		SyncLink<S, D> ab = new SyncLink<>();
		SyncLink<D, S> ba = new SyncLink<>();

		ab.partner = ba;
		ba.partner = ab;
		ab.source = source;
		ab.target = destination;
		ab.converter = sr;

		ba.source = destination;
		ba.target = source;
		ba.converter = rs;

		source.links.add(ab);
		destination.links.add(ba);
		destination.detach(ab);
	}
	
	public static <S, D> void disconnect(final OperationList<S> source, final OperationList<D> destination) {
		if (source == null || destination == null) return;
		source.engine.enqueueLater(new AttachCallback() {
			@Override
			public void run() {
				// Only lists that still share a domain when the task runs are split. Otherwise the
				// task ends without change.
				if (destination.engine != source.engine) return;
				SyncLink<S, D> found = null;
				// The first outgoing half whose target is destination is taken. splitDomain
				// removes its partner as well.
				for (SyncLink<?, ?> link : source.links) {
					if (link.target == destination) {
						found = (SyncLink<S, D>)link;
						break;
					}
				}
				if (found != null) {
					found.splitDomain();
				}
			}
		});
	}

	/**
	 * Copies source, target and converter but not partner. deepCopy wires the partners afterwards.
	 */
	private SyncLink<S, D> copyFields() {
		SyncLink<S, D> sc = new SyncLink<>();
		sc.target = target;
		sc.source = source;
		sc.converter = converter;
		return sc;
	}


	/* Operationen werden immer durch die SyncDomains geroutet */
	private void splitDomain() {
		// Decides which side gets the new domain. The walk starts at source and does not cross to
		// target, so it sees source's side only. If the old head is on that side, target's side
		// becomes the new domain. Example: with links A-B and B-C, head A, splitting B→C visits B
		// then A, finds A, and C heads the new domain.
		final Holder<OperationList<?>> holder = new Holder<>();
		holder.value = source;
		visitLinked(source, target, new ListFlusher<OperationList<?>>() {
			@Override
			public void accept(OperationList<?> liste) {
				if (liste == source.engine.head) {
					holder.value = target;
				}
			}
		});
		// The partner must be unlinked first, because this.unlink sets partner to null.
		partner.unlink();
		this.unlink();

		// The chosen list heads the new domain, and every list the walk reaches from it after
		// unlinking is moved into it. The old domain keeps its head field.
		final SyncDomain domain = new SyncDomain();
		domain.head = holder.value;
		visitLinked(domain.head, null, new ListFlusher<OperationList<?>>() {
			@Override
			public void accept(OperationList<?> liste) {
				liste.engine = domain;
			}
		});
	}

	/**
	 * Removes only this half from its source's links. The partner half has to be unlinked by its
	 * own call.
	 */
	private void unlink() {
		source.links.remove(this);
		source = null;
		target = null;
		converter = null;
		partner = null;
	}

	public void propagate(Op<S> operation, OperationList<S> source) {
		// Converts the operation to the target's element type through transferTo with this half's
		// converter. The result then runs with runExcept, which receives the originating list.
		operation.transferTo(target, converter).runExcept(source);
	}

	

	/**
	 * Depth-first walk: o is called on src, then the walk recurses along each outgoing half. par
	 * excludes only the list the walk just came from, which keeps it from crossing straight back
	 * over a pair.
	 */
	static void visitLinked(OperationList<?> src, OperationList<?> par, ListFlusher<OperationList<?>> o) {
		if (src == null) return;
		o.accept(src);
		for (SyncLink<?, ?> sync : src.links) {
			OperationList<?> target = sync.target;
			if (target != par) {
				visitLinked(target, src, o);
			}
		}
	}

	void schedule() {
		source.replayTo(this);
	}


	public static <S, D> void bindDomain(final OperationList<S> src, final OperationList<D> dst) {
		if (src == null) throw new NullPointerException("source");
		if (dst == null) throw new NullPointerException("destination");
		// The destination must not belong to any domain yet. linkWithoutConverter hands it the
		// source's domain directly instead of merging.
		if (dst.engine != null) throw new IllegalStateException("destination schon in einer Domain");
		src.engine.enqueueLater(new AttachCallback() {
			@Override public void run() {
				linkWithoutConverter(src, dst);
			}
		});
	}
	
	D getConverted(int index) {
		// Reads the source element at index and returns it converted to the target type.
		return converter.get(source.elementAt(index));
	}

	
	/**
	 * Builds a new pair whose partners point at each other. Source, target and converter are
	 * shared with the originals, and neither copy is added to any links list.
	 */
	SyncLink<S, D> deepCopy() {
		SyncLink<S, D> clone = copyFields();
		clone.partner = this.partner.copyFields();
		clone.partner.partner = clone;
		return clone;
	}
	
	
	private static <S, D> void linkWithoutConverter(OperationList<S> a, OperationList<D> b) {
		// Neither half gets a converter, since IdentityLink never calls one.
		b.engine = a.engine;
		
		SyncLink<S, D> ab = new IdentityLink<>();
		SyncLink<D, S> ba = new IdentityLink<>();
		
		ab.partner = ba;
		ba.partner = ab;
		
		ab.source = a;
		ab.target = b;
		
		ba.source = b;
		ba.target = a;

		a.links.add(ab);
		b.links.add(ba);
	}
	
	
	/**
	 * propagate does nothing, so operations are not carried across an identity pair.
	 */
	private static class IdentityLink<SC, DC> extends SyncLink<SC, DC> {
		@Override
		public void propagate(Op<SC> operation, OperationList<SC> source) {
			// kein op
		}
	}


	void useIdentityConverter() {
		// The installed converter returns null for every element.
		converter = new Converter<S, D>() {
			@Override public D get(S source) {
				return null;
			}
		};
	}
	
}
