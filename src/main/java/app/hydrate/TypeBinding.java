package app.hydrate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Binds a registered type to the serializer that a session uses for it: a codec registered as it
 * is, or for a class its own nested serializer or else one that writes its fields.
 */
public abstract class TypeBinding {

    public final Class<?> type;
    public short key;

    protected TypeBinding(Class<?> type) {
        this.type = type;
    }

    /**
     * The serializer of this type in session.
     */
    public abstract Serializer<?> create(Session session);

    /**
     * Writes the persistent fields of value's class as session's field serializer writes them: the
     * part of a stream that a hand-written serializer leaves to its base (SerializerBase).
     */
    public static void writeFields(ObjectWriter out, Object value, Session session) {
        new FieldSerializer<Object>(value.getClass(), session.version, session).write(out, value);
    }

    /** Reads what writeFields wrote into instance. */
    public static void readFields(Input in, Object instance, Session session) {
        new FieldSerializer<Object>(instance.getClass(), session.version, session).read(in, instance);
    }

    /**
     * The versions from which fields of the type are written (beyond the first).
     */
    public int[] versions() {
        return new int[0];
    }

    /**
     * Types that the type's annotations name as its parts (subclasses, element and holder types);
     * they are registered with it.
     */
    public List<Class<?>> memberTypes() {
        return new ArrayList<>();
    }

    /**
     * A serializer registered as it is.
     */
    public static class ForCodec extends TypeBinding {
        private final Serializer<?> codec;

        public ForCodec(Serializer<?> codec) {
            super(codec.getType() != null ? codec.getType() : codec.getClass());
            this.codec = codec;
        }

        @Override
        public Serializer<?> create(Session session) {
            return codec;
        }
    }

    /**
     * An enum constant, written as its ordinal (-1 for null), as enum fields are.
     */
    static class EnumSerializer extends Serializer<Object> {

        EnumSerializer(Class<?> type) {
            setType(type);
            setMode(ReferenceMode.VALUE);
        }

        @Override
        public void write(ObjectWriter out, Object value) {
            out.writeInt(value == null ? -1 : ((Enum<?>) value).ordinal());
        }

        @Override
        protected Object read(Input in) {
            int ordinal = in.readInt();
            return ordinal < 0 ? null : getType().getEnumConstants()[ordinal];
        }
    }

    /**
     * A class: its nested serializer when it has one, else a FieldSerializer.
     */
    public static class ForClass extends TypeBinding {

        public ForClass(Class<?> type) {
            super(type);
        }

        @Override
        public Serializer<?> create(Session session) {
            Serializer<?> s = nestedSerializer();
            if (s == null && type.isEnum())
                s = new EnumSerializer(type);
            if (s == null)
                s = new FieldSerializer<Object>(type, session.version, session);
            if (s.getType() == null)
                s.setType(type);
            if (s.getMode() == ReferenceMode.INVALID)
                s.setMode(BaseStream.class.isAssignableFrom(type) ? ReferenceMode.REFERENCE : ReferenceMode.VALUE);
            s.session = session;
            return s;
        }

        private Serializer<?> nestedSerializer() {
            for (Class<?> nested : type.getDeclaredClasses()) {
                if (!Serializer.class.isAssignableFrom(nested) || !Modifier.isStatic(nested.getModifiers())
                        || Modifier.isAbstract(nested.getModifiers()))
                    continue;
                try {
                    Constructor<?> c = nested.getDeclaredConstructor();
                    c.setAccessible(true);
                    Serializer<?> s = (Serializer<?>) c.newInstance();
                    if (s.getType() == null || s.getType() == type)
                        return s;
                } catch (ReflectiveOperationException ex) {
                    // not a serializer of this type
                }
            }
            return null;
        }

        @Override
        public int[] versions() {
            TreeSet<Integer> set = new TreeSet<>();
            for (Field f : FieldSerializer.persistentFields(type))
                if (FieldSerializer.versionOf(f) > 1)
                    set.add(FieldSerializer.versionOf(f));
            int[] result = new int[set.size()];
            int i = 0;
            for (int v : set)
                result[i++] = v;
            return result;
        }

        /**
         * The classes named by the type's annotations, and its static nested stream and handler
         * classes, which are registered with it.
         */
        @Override
        public List<Class<?>> memberTypes() {
            List<Class<?>> result = new ArrayList<>();
            for (Class<?> nested : type.getDeclaredClasses()) {
                int m = nested.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isAbstract(m)
                        && (BaseStream.class.isAssignableFrom(nested) || StreamHandler.class.isAssignableFrom(nested)))
                    result.add(nested);
            }
            for (Annotation a : type.getAnnotations()) {
                Object value = FieldSerializer.annotationValue(a);
                if (value instanceof Class && value != type)
                    result.add((Class<?>) value);
                else if (value instanceof Class[])
                    result.addAll(Arrays.asList((Class<?>[]) value));
            }
            return result;
        }
    }

    /**
     * Writes the fields of a class, superclass fields first and each class's fields by name (in a
     * replication by the kinds of their marks first, unmarked fields before marked ones).
     * Static, transient and Transient/Skip/Derived-marked fields are left out, as are fields marked
     * with a later version than the session's. Primitive and enum fields are written bare, the
     * others with the key of their value's serializer (0 for null); a field holding a stream of
     * the domain is written as a reference to it.
     * <p>
     * In a replication, a reference field (or a list of them) marked Link goes by UUID, and one
     * marked Hold, or Field or RefField of Hydrate, carries its stream along; the mark's kind is
     * the level at which the handler being read is asked to create a stream that the receiver
     * does not have.
     * Link and Hold fields also travel when they are Transient.
     */
    static class FieldSerializer<T> extends Serializer<T> {

        private final Class<?> type;
        private final Field[] fields;
        private final Serializer<?>[] links;

        FieldSerializer(Class<?> type, int version, Session session) {
            this.type = type;
            this.session = session;
            boolean replicating = session != null && session.usesReferences();
            List<Field> all = replicating ? linkedFields(type) : persistentFields(type);
            List<Field> used = new ArrayList<>();
            for (Field f : all)
                if (versionOf(f) <= version)
                    used.add(f);
            fields = used.toArray(new Field[0]);
            links = new Serializer<?>[fields.length];
            for (int i = 0; replicating && i < fields.length; i++)
                links[i] = linkSerializer(fields[i]);
        }

        private static List<Field> linkedFields(Class<?> type) {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != BaseStream.class && c != Enum.class; c = c.getSuperclass()) {
                Field[] declared = c.getDeclaredFields();
                Arrays.sort(declared, Comparator.comparingInt((Field f) -> linkKind(f) == null ? 0 : linkKind(f)[1]).thenComparing(Field::getName));
                List<Field> own = new ArrayList<>();
                for (Field f : declared) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || excluded(f) && linkKind(f) == null)
                        continue;
                    f.setAccessible(true);
                    own.add(f);
                }
                result.addAll(0, own);
            }
            return result;
        }

        /** The mark of a linked field: {Link?1:0, kind}, or null for a field without one. */
        private static int[] linkKind(Field f) {
            for (Annotation a : f.getAnnotations()) {
                String n = a.annotationType().getSimpleName();
                Class<?> group = a.annotationType().getEnclosingClass();
                if (group == Persist.class || !n.equals("Link") && !n.equals("Hold") && !n.equals("Field") && !n.equals("RefField"))
                    continue;
                try {
                    int kind = (Integer) a.annotationType().getMethod("kind").invoke(a);
                    return new int[] {n.equals("Link") ? 1 : 0, kind};
                } catch (ReflectiveOperationException ex) {
                    return null;
                }
            }
            return null;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Serializer<?> linkSerializer(Field f) {
            int[] mark = linkKind(f);
            boolean list = WrappedList.class.isAssignableFrom(f.getType());
            if (mark == null || !list && f.getType() != ObjectDomain.Ref.class && !BaseStream.class.isAssignableFrom(f.getType()))
                return null;
            Serializer ref = mark[0] == 1 ? new ObjectDomain.UuidRefHydrator(mark[1])
                    : new ObjectDomain.KeyedHydrator((byte) 1, mark[1]);
            ref.session = session;
            if (!list)
                return ref;
            Serializer<?> s = new WrappedList.WrappedListSerializer(ref);
            s.session = session;
            return s;
        }

        static List<Field> persistentFields(Class<?> type) {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != BaseStream.class && c != Enum.class; c = c.getSuperclass())
                chain.add(0, c);
            List<Field> result = new ArrayList<>();
            for (Class<?> c : chain) {
                Field[] declared = c.getDeclaredFields();
                Arrays.sort(declared, Comparator.comparing(Field::getName));
                for (Field f : declared) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || excluded(f))
                        continue;
                    f.setAccessible(true);
                    result.add(f);
                }
            }
            return result;
        }

        private static boolean excluded(Field f) {
            for (Annotation a : f.getAnnotations()) {
                String n = a.annotationType().getSimpleName();
                if (n.equals("Transient") || n.equals("Skip") || n.equals("Derived"))
                    return true;
            }
            return false;
        }

        /**
         * The version a field is written from: the int value of its Version, Since, Field,
         * RefField, Link or Hold annotation, the lowest of a group; 1 without one.
         */
        static int versionOf(Field f) {
            int version = Integer.MAX_VALUE;
            for (Annotation a : f.getAnnotations()) {
                Object value = annotationValue(a);
                String n = a.annotationType().getSimpleName();
                if (value instanceof Integer && (n.equals("Version") || n.equals("Since") || n.equals("Field")
                        || n.equals("RefField") || n.equals("Link") || n.equals("Hold")))
                    version = Math.min(version, (Integer) value);
                else if (value instanceof Annotation[])
                    for (Annotation inner : (Annotation[]) value)
                        if (annotationValue(inner) instanceof Integer)
                            version = Math.min(version, (Integer) annotationValue(inner));
            }
            return version == Integer.MAX_VALUE ? 1 : version;
        }

        static Object annotationValue(Annotation a) {
            try {
                Method m = a.annotationType().getMethod("value");
                return m.invoke(a);
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }

        @Override
        public void write(ObjectWriter out, T value) {
            try {
                for (int i = 0; i < fields.length; i++)
                    if (links[i] != null)
                        writeLink(out, links[i], fields[i].get(value));
                    else
                        writeField(out, fields[i], fields[i].get(value));
            } catch (IllegalAccessException ex) {
                throw new HydratorException("write " + type.getName(), ex);
            }
        }

        private static void writeLink(ObjectWriter out, Serializer<?> s, Object v) {
            if (v instanceof BaseStream)
                v = ((BaseStream) v).ref();
            out.writeShort((short) (v == null ? 0 : 1));
            if (v != null)
                s.writeValue(out, v);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void writeField(ObjectWriter out, Field f, Object v) {
            Class<?> t = f.getType();
            if (t.isPrimitive()) {
                writePrimitive(out, t, v);
                return;
            }
            if (t.isEnum()) {
                out.writeInt(v == null ? -1 : ((Enum<?>) v).ordinal());
                return;
            }
            if (v == null) {
                out.writeShort((short) 0);
                return;
            }
            if (t.isAnnotationPresent(Persist.Embedded.class)) {
                // an embedded value is written in place, with its own fields
                out.writeShort((short) 1);
                new FieldSerializer<Object>(t, session.version, session).write(out, v);
                return;
            }
            if (v instanceof BaseStream && ((BaseStream) v).getDomain() != null) {
                v = ((BaseStream) v).ref();
            }
            Serializer s = session.findSerializer(v.getClass());
            if (s == null)
                throw new HydratorException("no serializer for %s.%s (%s)", type.getName(), f.getName(),
                        v.getClass().getName());
            out.writeShort(s.getKey());
            s.writeValue(out, v);
        }

        private static void writePrimitive(ObjectWriter out, Class<?> t, Object v) {
            if (t == boolean.class) out.writeByte((byte) ((Boolean) v ? 1 : 0));
            else if (t == byte.class) out.writeByte((Byte) v);
            else if (t == char.class) out.writeShort((short) (char) (Character) v);
            else if (t == short.class) out.writeShort((Short) v);
            else if (t == int.class) out.writeInt((Integer) v);
            else if (t == long.class) out.writeLong((Long) v);
            else if (t == float.class) out.writeInt(Float.floatToIntBits((Float) v));
            else out.writeLong(Double.doubleToLongBits((Double) v));
        }

        private static Object readPrimitive(Input in, Class<?> t) {
            if (t == boolean.class) return in.readByte() != 0;
            if (t == byte.class) return in.readByte();
            if (t == char.class) return (char) in.readShort();
            if (t == short.class) return in.readShort();
            if (t == int.class) return in.readInt();
            if (t == long.class) return in.readLong();
            if (t == float.class) return in.readFloat();
            return in.readDouble();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected T create(Input in) {
            try {
                try {
                    Constructor<?> c = type.getDeclaredConstructor(Context3.class);
                    c.setAccessible(true);
                    return (T) c.newInstance(in.context);
                } catch (NoSuchMethodException ex) {
                    if (type.isAnnotationPresent(Persist.Embedded.class) && (type.getDeclaredConstructors().length == 1)) {
                        // an embedded value's one constructor takes its owner, a transient link
                        // that the owner sets again after loading
                        Constructor<?> c = type.getDeclaredConstructors()[0];
                        c.setAccessible(true);
                        return (T) c.newInstance(new Object[c.getParameterCount()]);
                    }
                    Constructor<?> c = type.getDeclaredConstructor();
                    c.setAccessible(true);
                    return (T) c.newInstance();
                }
            } catch (ReflectiveOperationException ex) {
                throw new HydratorException("create " + type.getName(), ex);
            }
        }

        @Override
        protected void read(Input in, T instance) {
            try {
                // The handler being read creates the streams that its links name and the receiver lacks.
                if (instance instanceof StreamHandler && in.context instanceof ObjectDomain.RefResolver)
                    ((ObjectDomain.RefResolver) in.context).setHandler((StreamHandler) instance);
                for (int i = 0; i < fields.length; i++) {
                    Object v = links[i] == null ? readField(in, fields[i])
                            : in.readShort() == 0 ? null : links[i].readValue(in);
                    if (links[i] != null && v instanceof ObjectDomain.Ref && !fields[i].getType().isInstance(v))
                        v = ((ObjectDomain.Ref<?>) v).get();
                    fields[i].set(instance, v);
                }
            } catch (IllegalAccessException ex) {
                throw new HydratorException("read " + type.getName(), ex);
            }
        }

        private Object readField(Input in, Field f) {
            Class<?> t = f.getType();
            if (t.isPrimitive())
                return readPrimitive(in, t);
            if (t.isEnum()) {
                int ordinal = in.readInt();
                return ordinal < 0 ? null : t.getEnumConstants()[ordinal];
            }
            short key = in.readShort();
            if (key == 0)
                return null;
            if (t.isAnnotationPresent(Persist.Embedded.class))
                return new FieldSerializer<Object>(t, session.version, session).read(in);
            Serializer<?> s = session.lookup(key);
            if (s == null)
                throw new HydratorException("no serializer with key %d for %s.%s", key, type.getName(), f.getName());
            Object v = s.readValue(in);
            if (v instanceof ObjectDomain.Ref && !t.isInstance(v))
                v = ((ObjectDomain.Ref<?>) v).get();
            return v;
        }
    }
}
