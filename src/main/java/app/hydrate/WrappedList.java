/*
 * Stores BaseStream values as Ref entries and presents them as an ordinary List. Writes wrap each
 * value through its ref(), reads unwrap through Ref.get, and a null goes through as null in both
 * directions. Lookups by object match on domain and object id through Ref.matches rather than
 * equals. A second group of methods works on the Ref entries directly, while subList and
 * referenceTo build views over the same backing list, so writes through them land here. A nested
 * serializer reads and writes the backing Ref list through HydratorRegistry.
 */
package app.hydrate;

import app.hydrate.Persist.Transient;
import app.hydrate.ObjectDomain.Ref;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * 一个数据域列表的实现
 */
public class WrappedList<P extends BaseStream> implements List<P>,RandomAccess {

    /**
     * Backing list of references, which may be shared with a parent list or a ReferenceView; a
     * null entry stands for a null element.
     */
    private List<Ref<P>> items ;
    public WrappedList(){
        items = new ArrayList();
    }

    private <R extends BaseStream> R unwrap(Ref<R> ref){
        return (ref==null) ? null : ref.get();
    }
    private <R extends BaseStream> Ref<R> wrap(R value){
        return value == null ? null : value.ref();
    }
    /**
     * Returns the live backing list, not a copy, so a caller that changes it changes this list;
     * appendAll reads another list's references through it.
     */
    public Collection<Ref<P>> markDirty(){
        return items;
    }

    //构造方式2
    WrappedList(List<Ref<P>> data){
        // Keeps the given list as is, so this instance is a view of it; subList relies on this so
        // that its writes reach the parent list.
        this.items = data;
    }

    @Override
    public int size() {
        return items.size();
    }
    @Override
    public boolean add(P data) {
        return items.add(wrap(data));
    }

    @Override
    public void add(int index, P data) {
        items.add(index,wrap(data));
    }

    @Override
    public boolean isEmpty() {
        return items.size()<1;
    }


    public P get(int index){
        Ref<P> ref = items.get(index);
        return (ref == null) ? null : ref.get();
    }

    @Override
    public P set(int index, P value) {
        // Returns the replaced element unwrapped, or null if the old slot held null.
        return unwrap(items.set(index, wrap(value)));
    }

    @Override
    public Iterator<P> iterator() {
        return listIterator();
    }

    @Override
    public ListIterator<P> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<P> listIterator(int cursor) {
        return new WrappedListIterator(cursor);
    }
    /**
     * Walks the backing list by index: cursor is the index of the next element, and lastReturned
     * is the slot last given out by next or previous, or -1 when there is none. set and remove
     * need lastReturned to be at least 0 and reset it to -1, so each can run once per step.
     */
    private class WrappedListIterator implements ListIterator<P> {

        public WrappedListIterator(int cursor){
            if (this.cursor < 0 || this.cursor > items.size())
                throw new IllegalArgumentException();
            this.cursor = cursor;
        }
        private P currentValue(){
            // Reads slot lastReturned, so callers must update lastReturned before calling it.
            return unwrap(items.get(lastReturned));
        }

        private int lastReturned = -1;
        private int cursor;
        @Override
        public boolean hasNext() {
            return items.size()>cursor;
        }

        @Override
        public boolean hasPrevious() {
            return cursor>0;
        }

        @Override
        public void add(P e) {
            // The new element is inserted at the cursor, and the cursor moves past it, so the
            // next call to next returns the element that followed.
            items.add(cursor,wrap(e));
            cursor++;
            lastReturned = -1;
        }

        @Override
        public void set(P e) {
            // Needs a next or previous call with no add, set or remove since then.
            if (lastReturned < 0 )
                throw new IllegalStateException();

            items.set(lastReturned,wrap(e));
            lastReturned = -1;
        }



        @Override
        public int nextIndex() {
            return cursor;
        }

        @Override
        public int previousIndex() {
            return cursor-1;
        }

        @Override
        public void remove() {
            if (lastReturned < 0 )
                throw new IllegalStateException();
            items.remove(lastReturned);
            // The cursor moves to the removed slot, so it keeps pointing at the same next element.
            cursor = lastReturned;
            lastReturned = -1;
        }

        @Override
        public P next() {
            // No hasNext check: past the end, items.get throws IndexOutOfBoundsException, and
            // lastReturned and cursor are already changed by then.
            lastReturned = cursor;
            P current = currentValue();
            cursor++;
            return current;
        }

        @Override
        public P previous() {
            if (cursor < 1)
                throw new NoSuchElementException();
            // Example: with cursor 2, previous moves cursor to 1, sets lastReturned to 1 and
            // returns element 1; a following remove leaves cursor at 1.
            cursor--;
            lastReturned = cursor;
            return currentValue();
        }
    }

    //查找空引用和已失效的引用，onlydisposed 为 true 时将其移除
    public boolean prune(boolean onlydisposed) {
        // current only advances when nothing is removed, so the entry that shifts into a freed
        // slot is checked next. With true, null entries and empty refs are removed. With false,
        // nothing is removed, and only empty refs make the result true. Example: [null, emptyRef,
        // live] with true leaves [live] and returns true; with false the list is unchanged and the
        // result is still true, because of the empty ref.
        int current = 0;
        boolean changed = false;

        while (current < items.size()){
            Ref<P> i = items.get(current);
            if (i == null) {
                if (!onlydisposed) {
                    current++;
                    continue;
                }
                items.remove(current);
                changed = true;
                continue;
            }
            if (!i.isEmpty()) {
                current++;
                continue;
            }
            if (onlydisposed)
                items.remove(current);
            else
                current++;
            changed = true;
        }
        return changed;
    }

    public boolean appendAll(WrappedList<? extends P> sourceList){
        if (sourceList == null || sourceList.size()<1) {
            return false;
        }

        boolean changed = false;
        // Copies the source's references without unwrapping any value; each one passes through
        // ObjectDomain.toBaseRef before it is added here.
        Collection<? extends Ref<? extends P>> li = sourceList.markDirty();
        for (Ref<? extends P> i: li) {
            Ref tmp = ObjectDomain.toBaseRef(i);

            changed |= items.add(tmp );
        }
        return changed;
    }



    public SegmentList<P> referenceTo(BaseStream source) {
        // The view shares this list's backing entries, so changes through it show up here, and it
        // records a reference to source.
        return new ReferenceView<>(source,this);
    }
    /**
     * A SegmentList over the shared entries. When a flush finds the inherited version changed, it
     * resolves the recorded source, touches it and then calls onChanged.
     */
    private  static class ReferenceView<P extends BaseStream> extends SegmentList<P>{
        private Ref<BaseStream> reference;
        @Transient
        private int lastVersion;

        public ReferenceView(BaseStream source, WrappedList<P> data) {
            super(data.items);
            reference = ObjectDomain.refOf(source);
        }

        @Override
        protected void onFlush(){
            super.onFlush();
            // The owner is touched once per change of version, not once per flush.
            if (version == lastVersion) return;
            lastVersion = version;
            BaseStream begin = ObjectDomain.resolve(reference);
            // If the reference no longer resolves, the touch is skipped but onChanged still runs.
            if (begin != null) begin.touch();
            onChanged();
        }

        /**
         * Empty hook that subclasses can override; it runs after the owner is touched.
         */
        protected void onChanged(){

        }

    }

    public final P bump(){
        // Returns the last element without removing it, and null for an empty list or a null last
        // entry.
        if (items.size() > 0)
            return get(items.size()-1);
        else
            return null;
    }


    ///////////////////
    // 直接操作包装器的方法
    ///////////////////


    public boolean addAllWrappers(Collection<Ref<P>> liadd){
        // Adds the references exactly as given, with no wrapping or conversion.
        boolean changed = false;
        for (Ref<P> i: liadd) {
            changed |= items.add(i);
        }
        return changed;
    }
    public void addWrapper(Ref<P> wrapper){
        items.add(wrapper);
    }
    /**
     * 把元素从 from 移到 to
     */
    public void moveRaw(int from,int to) {
        // The target index applies after the removal: moveRaw(0,2) on [a,b,c] removes a to give
        // [b,c], then inserts at 2 to give [b,c,a].
        Ref<P> wrapper = items.remove(from);
        items.add(to, wrapper);
    }
    public Ref<P> setWrapper(int index,Ref<P> value){
        return items.set(index,value);
    }


    public Ref<P> canRemove(int index) {
        // Only returns the reference at index; the list is left unchanged.
        return items.get(index);
    }
    public void tryRemoveAt(int index) {
        items.remove(index);
    }



    /**
     * Returns the new value rather than the old one; set(int, P) returns the replaced element.
     */
    public P setValue(int index,P value){
        items.set(index,wrap(value));
        return value;
    }


    public void insertWrapper(int index,Ref<P> wrapper){
        items.add(index,wrapper);
    }

    public Ref<P>[] getFirst(){
        // Returns a new array sized exactly to the list, holding the references rather than the
        // values.
        Ref<P>[] r = new Ref[items.size()];
        return items.toArray(r);
    }


    @Override
    public boolean addAll(Collection<? extends P> c) {
        boolean changed =false;
        for (P i : c) {
            changed |= items.add(wrap(i));
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends P> c) {
        boolean changed =false;
        for (P i : c) {
            // index++ keeps c's order: inserting [x,y] at 1 into [a,b] gives [a,x,y,b]; the result
            // is true whenever c is non-empty.
            items.add(index++,wrap(i));
            changed = true;
        }
        return changed;
    }

    @Override
    public void clear() {
        items.clear();
    }


    @Override
    public P remove(int index) {
        Ref<P> remove = items.remove(index);
        return unwrap(remove);
    }

    @Override
    public List<P> subList(int fromIndex, int toIndex) {
        // Both the sublist and the returned list write through to this list's entries.
        List<Ref<P>> tmp = items.subList(fromIndex,toIndex);
        return new WrappedList<>(tmp);
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o)>=0;
    }

    @Override
    public boolean containsAll(Collection<?> c) {

        for (Object i : c) {
            if (!contains(i)) return false;
        }
        return true;
    }
    //使用数据值来评估
    private int indexOfKey(ObjectDomain domain, int objectId){
        for (int i = 0; i< items.size(); i++) {
            Ref<P> i1 = items.get(i);
            // Null entries never match.
            if (i1 == null) continue;
            if (i1.matches(objectId,domain)){
                return i;
            }
        }
        return -1;
    }
    //数据值来评估，从后往前
    private int lastIndexOfKey(ObjectDomain domain, int objectId){
        for (int i= items.size()-1;i>=0;i--) {
            Ref<P> i1 = items.get(i);
            if (i1 == null) continue;
            if (i1.matches(objectId,domain)){
                return i;
            }
        }
        return -1;
    }
    //使用值来评估
    private int indexOfValue(BaseStream data){
        return (data == null) ? -1 : indexOfKey(data.getDomain(),data.getObjectId());
    }
    //使用值来评估，从后往前
    private int lastIndexOfValue(BaseStream data){
        return (data == null) ? -1 : lastIndexOfKey(data.getDomain(),data.getObjectId());
    }
    //包装来评估
    private <R extends BaseStream> int indexOfWrapper(Ref<R> wrapper){
        // References that ObjectDomain.isEmptyRef reports as empty never match, so the result is
        // -1.
        if (ObjectDomain.isEmptyRef(wrapper)) return  -1;
        return indexOfKey(wrapper.getDomain(),wrapper.getKey());
    }

    //包装来评估，从后往前
    private <R extends BaseStream> int lastIndexOfWrapper(Ref<R> wrapper){
        if (ObjectDomain.isEmptyRef(wrapper)) return  -1;
        return lastIndexOfKey(wrapper.getDomain(),wrapper.getKey());
    }

    @Override
    public int indexOf(Object o) {
        // A null argument finds the first null slot, since null entries stand for null elements;
        // values and references both match by domain and id, and any other type gives -1.
        if (o == null) return items.indexOf(o);
        if (o instanceof BaseStream){
            return indexOfValue((BaseStream)o);
        } else if (o instanceof Ref) {
            return indexOfWrapper((Ref<P>)o);
        } else {
            return -1;
        }
    }

    @Override
    public int lastIndexOf(Object o) {
        if (o == null) return items.lastIndexOf(o);
        if (o instanceof BaseStream){
            return lastIndexOfValue((BaseStream)o);
        } else if (o instanceof Ref) {
            return lastIndexOfWrapper((Ref<P>)o);
        } else {
            return -1;
        }
    }

    @Override
    public boolean remove(Object o) {
        // Removes only the first match.
        int index = indexOf(o);
        if (index<0) return false;
        items.remove(index);
        return true;
    }

    @Override
    public <T> T[] toArray(T[] a) {
        // A too-small array is replaced by a new one with the same component type. Every slot past
        // the last element is then set to null: an array of length 5 with 3 elements gets slots 3
        // and 4 set to null.
        if (a.length < items.size()) {
            Class clazz = a.getClass().getComponentType();
            a = (T[])Array.newInstance(clazz,items.size());
        }
        for (int i = 0; i < items.size(); i++) {
            a[i] = (T)get(i);
        }
        for (int i = items.size(); i < a.length; i++) {
            a[i] = null;
        }
        return a;
    }

    @Override
    public Object[] toArray() {
        Object[] a = new Object[items.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = get(i);
        }
        return a;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        // Each element of c removes every match in this list.
        for (Object i : c) {
            while (remove(i)){
                changed = true;
            }
        }
        return changed;
    }


    /**
     * version2 is read when a WrappedListSerializer is built, so a later change does not reach
     * serializers that already exist.
     */
    static short version2;
    static short hydratorKey;
    /**
     * Hands each element to the given Ref serializer through HydratorRegistry; a null list is
     * written by passing null in place of its entries.
     */
    static class WrappedListSerializer extends  Serializer<WrappedList<BaseStream>>{
        private  Serializer<Ref<BaseStream>> source;
        WrappedListSerializer(Serializer<Ref<BaseStream>> source ){
            this.source = source;
            setMode(ReferenceMode.VALUEREFERENCE);
            setType(WrappedList.class);
            setVersion(version2);
        }

        @Override
        public void write(ObjectWriter writer, WrappedList<BaseStream> value) {
            HydratorRegistry.writeList(writer,value == null ? null : value.items,source);
        }

        @Override
        protected void read(Input input, WrappedList<BaseStream> value) {
            // Fills the entries of the instance that create made, so reading depends on create
            // returning a list with a backing list.
            HydratorRegistry.readList(input,value.items,source);
        }

        @Override
        protected WrappedList<BaseStream> create(Input input) {
            return new WrappedList();
        }
    }
}
