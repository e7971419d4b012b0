/*
 * Groups linked OperationLists under one Dispatcher, so work for any of them goes through a single
 * queue. The dispatcher's callback asks the list at head to flush. mergeInto hands this domain's
 * queued work to another domain's dispatcher and points the lists that SyncLink.visitLinked
 * reaches from head at that domain.
 */
package app.data;

import util.func.AttachCallback;
import util.func.Computation;
import util.func.ListFlusher;
import java.lang.ref.WeakReference;

public class SyncDomain {

    private Dispatcher dispatcher;
    OperationList<?> head = null;

    SyncDomain() {
        dispatcher = new Dispatcher();
        // The callback holds this domain only through a weak reference, so the dispatcher does not
        // keep the domain strongly reachable. Once the domain is collected, the callback does
        // nothing.
        dispatcher.setCallback(new WeakDomainTask(this));
    }

    <T> T execute(Computation<T> o) {
        return dispatcher.execute(o);
    }

    <T> T executeLater(Computation<T> o) {
        return dispatcher.executeLater(o);
    }

    void enqueue(AttachCallback o) {
        dispatcher.enqueue(o);
    }

    void enqueueLater(AttachCallback o) {
        dispatcher.enqueueLater(o);
    }

    <T> void enqueueTask(Op<T> o) {
        dispatcher.enqueueTask(o);
    }


    void mergeInto(final SyncDomain o) {
        // The self check runs first. A null argument then fails the second check instead of being
        // compared.
        if (this == o) throw new IllegalStateException("gleiche SyncDomain");
        if (o == null) throw new NullPointerException("domain");
        dispatcher.merge(o.dispatcher);
        // Walks from this domain's head with no list excluded and sets each visited list's engine
        // to o. The head of o itself is left unchanged.
        SyncLink.visitLinked(head, null, new ListFlusher<OperationList<?>>() {
            @Override
            public void accept(OperationList<?> liste) {
                liste.engine = o;
            }
        });
    }

    private static class WeakDomainTask implements AttachCallback {

        private final WeakReference<SyncDomain> domain;

        public WeakDomainTask(SyncDomain domain) {
            this.domain = new WeakReference<>(domain);
        }

        @Override
        public void run() {
            SyncDomain o = domain.get();
            if (o != null) {
                OperationList<?> head = o.head;
                if (head != null) {
                    head.requestFlush();
                }
            }
        }
    }
}
