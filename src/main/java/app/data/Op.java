/*
 * Executes against a list, then propagates itself over each link of the returned list, skipping
 * the link whose target is the excluded list; a null result propagates nothing. transferTo
 * retargets it through a converter.
 */
package app.data;

import util.func.AttachCallback;

abstract class Op<T>
implements AttachCallback
{

    public final void run() {
        runExcept(null);
    }

    final void runExcept(OperationList<?> blacklisted) {
        OperationList<T> stub = execute();
        if (stub==null) return;
        for (SyncLink<T,?> l : stub.links) {
            if (l.target == blacklisted) continue;
            l.propagate(this, stub);
        }
    }
    abstract OperationList<T> execute();
    public abstract <U> Op<U> transferTo(
            OperationList<U> target, Converter<T,U> converter);

}
