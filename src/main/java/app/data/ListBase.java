/*
 * Reads elements through a SyncLink: elementAt goes through its converter, count through its
 * source. It starts with a private self-linked storage, and detach swaps in a deep copy of another
 * link.
 */
package app.data;

public abstract class ListBase<T>
        extends OperationList<T> {

    private SyncLink<?, T> storage;

    public ListBase() {
        storage = new Storage();
    }

    void detach(SyncLink<?,T> link) {
        storage = link.deepCopy();
        link.useIdentityConverter();
    }

    protected T elementAt(int index) {
        return storage.getConverted(index);
    }

    protected int count() {
        return storage.source.count();
    }

    /**
     * Source and target are one ArrayShadowList, and the converter passes values through
     * unchanged.
     */
    private class Storage
            extends SyncLink<T,T> {
        private ArrayShadowList<T> list = new ArrayShadowList<T>();

        public Storage() {
            source = target = list;
            converter = new Converter<T,T>() {
                public T get(T original) {return original;}
            };
            partner = this;
        }
    }

}
