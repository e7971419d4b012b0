/*
 * Keeps an ordered list of stream references behind OperationList. The base class edits and
 * searches through the protected hooks here, which store each element as a Ref and turn it back
 * into its stream when handing it out. The serializer writes and reads only the Ref list. flush
 * and getAt return the Ref itself, unresolved, through the base class's evaluate.
 */
package app.hydrate;

import app.data.OperationList;
import app.hydrate.ObjectDomain.Ref;
import util.func.Computation;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of object references which are resolved to their objects on access.
 * 
 * @param <P> Element type.
 */
public class SegmentList<P extends BaseStream> extends OperationList<P> {
    /**
     * Holds references rather than streams. The hooks below convert with BaseStream.toRef and
     * fromRef.
     */
    private List<Ref<P>> entries;
    
    static short version;
    static short hydratorKey;
    
    static class SegmentListSerializer extends Serializer<SegmentList<BaseStream>>
    {
        private Serializer<Ref<BaseStream>> valueSerializer;
        
        SegmentListSerializer(Serializer<Ref<BaseStream>> valueSerializer) {
            this.valueSerializer=valueSerializer;
            setMode(ReferenceMode.VALUEREFERENCE);
            setType(SegmentList.class);
            setVersion(SegmentList.version);
        }
        
        @Override
        public void write(ObjectWriter output, 
                SegmentList<BaseStream> list) {
            // A null list is written as a null entry list. Each reference goes through the value
            // serializer.
            HydratorRegistry.<BaseStream>writeList(output, list==null?null: list.entries,
                    valueSerializer);
        }
        
        @Override
        protected SegmentList<BaseStream>
        create(Input input) {
            return new SegmentList<BaseStream>();
        }
        
        @Override
        protected void readInto(Input input,
                SegmentList<BaseStream> list) {
            // Fills the entries of the list that create built, which the no-argument constructor
            // set to an empty ArrayList.
            HydratorRegistry.<BaseStream>readList(input, list.entries,
                    valueSerializer);
        }
    }
    
    public SegmentList()
    {
        super();
        entries=new ArrayList<Ref<P>>();
    }
    
    protected SegmentList(List<Ref<P>> values)
    {
        super();
        // A given list is used as it stands, not copied, so later edits show in both. A null list
        // gives an empty one.
        entries=values==null?new ArrayList<Ref<P>>(): values;
    }

    protected SegmentList(Context3 context)
    {
    }

    public Ref<P> flush() {
        return super.evaluate(new Computation<Ref<P>>() {
            @Override
            public Ref<P> compute() {
                // Returns the last reference, or null when empty. Nothing is removed.
                return entries.size()<1 ? null : entries.get(entries.size()-1);
            }
        });
    }

    public Ref<P> getAt(final int position) {
        return super.evaluate(new Computation<Ref<P>>() {
            @Override
            public Ref<P> compute() {
                // Out-of-range positions, negative ones included, give null instead of an
                // exception.
                if (position>=0&&position<entries.size()) {
                    return entries.get(position);
                }
                return null;
            }
        });
    }

    @Override
    protected void clearAll() {
        entries.clear();
    }

    @Override
    protected void deleteAt(int offset) {
        entries.remove(offset);
    }

    @Override
    protected P elementAt(int offset) {
        return BaseStream.fromRef(entries.get(offset));
    }

    @Override
    protected void insertAt(int pos, P value) {
        entries.add(pos, BaseStream.toRef(value));
    }

    @Override
    protected void moveElement(int sourcePos, int targetPos) {
        // Exchanges the two entries: with [a, b, c], source 0 and target 2 give [c, b, a].
        final Ref<P> obj=entries.get(sourcePos);
        entries.set(sourcePos, entries.get(targetPos));
        entries.set(targetPos, obj);
    }

    @Override
    protected P removeAt(int index) {
        return BaseStream.fromRef(entries.remove(index));
    }

    @Override
    protected P replaceAt(int index, P newValue) {
        final Ref<P> old=entries.set(index, BaseStream.toRef(newValue));
        return BaseStream.fromRef(old);
    }

    @Override
    protected void swapElements(int modelI, int i) {
        // Moves one entry instead of exchanging: removing index 0 from [a, b, c] and inserting at
        // 2 gives [b, c, a].
        Ref<P> ref=entries.remove(modelI);
        entries.add(i, ref);
    }

    private class SegmentListIterator extends OperationList<P>.SearchCursor {
        private Ref<P> ref;
        
        private SegmentListIterator() {
            super();
        }
        
        @Override
        protected boolean matchesAt(int i) {
            // Matches by reference through sameRef, not by equals on the streams.
            return BaseStream.sameRef(ref, entries.get(i));
        }

        @Override
        protected void prepare() {
            // The searched value becomes a Ref once, before the base preparation, so matches
            // compare references without resolving entries.
            ref=(Ref<P>) (Ref<?>) ObjectDomain.refOf((BaseStream)value);
            super.prepare();
        }
    }

    @Override
    protected int count() {
        return entries.size();
    }

    @SuppressWarnings("unchecked")
    public Ref<P>[]
    toSegmentArray() {
        Ref<P>[] list=(Ref<P>[])Array.newInstance(Ref.class, entries.size());
        return entries.toArray(list);
    }

    @Override
    protected OperationList<P>.SearchCursor newSearch() {
        return new SegmentListIterator();
    }
}
