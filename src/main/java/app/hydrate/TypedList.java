/*
 * A list that holds only non-null elements of one exact runtime class, fixed by the first element
 * added or set, and stores them in an inner ArrayList. The nested ListHydrator writes it as a
 * reference marker, an int count, one serializer key for the shared element class, and then each
 * element's value. Reading reverses this order and restores the element class from the first value
 * read.
 */
package app.hydrate;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;

public class TypedList<E> extends AbstractList<E> {

  private ArrayList<E> items = new ArrayList<E>();

  /**
   * Set from the first checked element and never cleared, so it stays fixed even after the list is
   * emptied.
   */
  private Class<?> elementType;

  @Override
  public void add(int index, E element) {
    checkType(element);
    items.add(index, element);
  }

  @Override
  public E get(int index) {
    return items.get(index);
  }

  @Override
  public E remove(int index) {
    return items.remove(index);
  }

  @Override
  public E set(int index, E element) {
    checkType(element);
    return items.set(index, element);
  }

  @Override
  public int size() {
    return items.size();
  }

  private void checkType(E element) {
    if (element == null)
      throw new UnsupportedOperationException("null");
    // The classes must match exactly, so an instance of a subclass of elementType is rejected as
    // well.
    if (elementType == null) {
      elementType = element.getClass();
    } else if (elementType != element.getClass())
      throw new UnsupportedOperationException("type");
  }

  static class ListHydrator extends Serializer<TypedList<Object>> {

    public ListHydrator() {
      setMode(ReferenceMode.VALUEREFERENCE);
      setType(listClass);
    }

    private static final Class<?> listClass;

    static {
      TypedList<Object> templ = new TypedList<Object>();
      listClass = templ.getClass();

    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void write(ObjectWriter writer, TypedList<Object> list) {
      // A null list is written as the length -1, and no elements follow; any other is written whole.
      if (writer.writeReference(list))
        return;
      int length = list.size();
      writer.writeInt(length);
      // An empty list gets no type key, which matches readInto stopping right after the count.
      if (length < 1)
        return;
      Class<?> elementType = list.elementType;
      Serializer hydrator = session.findSerializer(elementType);
      if (hydrator == null)
        throw new HydratorException("kein Hydrator für Type " + elementType.getName());

      short typeKey = hydrator.getKey();
      writer.writeShort(typeKey);
      for (Object value : list) {
        hydrator.writeValue(writer, value);

      }
    }

    @Override
    protected void readInto(Input state, TypedList<Object> target) {
      ArrayList<Object> l = target.items;
      int length = state.readInt();
      if (length < 1)
        return;
      short typeKey = state.readShort();
      Serializer<?> hydrator = session.lookup(typeKey);
      if (hydrator == null)
        throw new HydratorException("kein Hydrator für Key " + typeKey);
      Object obj = hydrator.readValue(state);
      if (obj == null)
        throw new HydratorFormatException("null");
      // Restores elementType from the first value so that later add and set checks require that
      // same class.
      target.elementType = obj.getClass();
      l.add(obj);
      // The pre-decrement counts the element already read; for example, a length of 3 reads two
      // more values.
      while (--length > 0) {
        obj = hydrator.readValue(state);
        if (obj == null)
          throw new HydratorFormatException("null");
        l.add(obj);
      }
    }

    @Override
    protected TypedList<Object> create(Input state) {
      return new TypedList<Object>();
    }

  }
}
