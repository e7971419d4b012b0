package app.core.hydrate;

import app.hydrate.Input;
import app.hydrate.ObjectDomain;
import app.hydrate.ObjectWriter;
import app.hydrate.ReferenceMode;
import app.hydrate.Serializer;
import app.hydrate.Session;
import app.hydrate.TypeBinding;
import app.hydrate.BaseStream;

import java.util.UUID;

/**
 * Base of a hand-written serializer: its type key and class are fixed, and its fields are declared
 * once in initFields with field(id, type). Each field value is written after its id, and read back
 * only under the same id.
 */
public abstract class SerializerBase<T> extends Serializer<T> {

    /** A marker of the stored form, kept for the format. */
    protected int markerValue;
    /** The number of fields of the stored form, kept for the format. */
    protected int fieldCount;
    private boolean fieldsReady;
    private Serializer<?> parent;

    protected SerializerBase(short key, Class<T> type) {
        setKey(key);
        setType(type);
    }

    protected void setReferenceMode(ReferenceMode mode) {
        setMode(mode);
    }

    protected abstract void initFields();

    /** The serializer of the base class's part. */
    protected void setParent(Serializer<?> parent) {
        this.parent = parent;
    }

    protected ParentFields getParent() {
        return new ParentFields();
    }

    /**
     * Writes the base class's part. A stream's base (BaseStream) keeps no fields of its own, its key
     * is kept by the domain; in a stored file its part is the stream's persistent fields (those that
     * Persist marks neither Transient nor Skip), which readInto reads back before read.
     */
    public final class ParentFields {
        public void writeFields(ObjectWriter out, Object value) {
            if (streamParent() && (value instanceof BaseStream))
                TypeBinding.writeFields(out, value, session);
        }

        public Serializer<?> serializer() {
            return parent;
        }
    }

    /** The base is BaseStream and the session stores (a replication carries only the own fields). */
    private boolean streamParent() {
        ensureFields();
        return (parent instanceof FieldSerializer) && (((FieldSerializer<?>) parent).type == BaseStream.class)
                && (session != null) && !session.usesReferences();
    }

    @Override
    protected void readInto(Input in, T instance) {
        if (streamParent() && (instance instanceof BaseStream))
            TypeBinding.readFields(in, instance, session);
        super.readInto(in, instance);
    }

    private void ensureFields() {
        if (fieldsReady)
            return;
        fieldsReady = true;
        initFields();
    }

    @Override
    public void writeValue(ObjectWriter out, Object value) {
        ensureFields();
        super.writeValue(out, value);
    }

    @Override
    public T readValue(Input in) {
        ensureFields();
        return super.readValue(in);
    }

    /**
     * The serializer of one field with the given id; type is the field's class (short.class,
     * byte[].class, String.class, or a class that the session serializes).
     */
    protected <F> Serializer<F> field(short id, Class<?> type) {
        return new FieldSerializer<F>(id, type);
    }

    private final class FieldSerializer<F> extends Serializer<F> {
        private final short id;
        private final Class<?> type;

        FieldSerializer(short id, Class<?> type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public void write(ObjectWriter out, F value) {
            out.writeShort(id);
            if (type == byte[].class) {
                out.writeBytes((byte[]) value);
            } else if (type == String.class) {
                out.writeString((String) value);
            } else if (type == short.class || type == Short.class) {
                out.writeShort(value == null ? 0 : (Short) value);
            } else if (type == int.class || type == Integer.class) {
                out.writeInt(value == null ? 0 : (Integer) value);
            } else if (type == long.class || type == Long.class) {
                out.writeLong(value == null ? 0 : (Long) value);
            } else if (type == byte.class || type == Byte.class) {
                out.writeByte(value == null ? 0 : (Byte) value);
            } else if (type == boolean.class || type == Boolean.class) {
                out.writeByte((byte) (Boolean.TRUE.equals(value) ? 1 : 0));
            } else if (type == UUID.class) {
                UUID u = (UUID) value;
                out.writeByte((byte) (u == null ? 0 : 1));
                if (u != null) {
                    out.writeLong(u.getMostSignificantBits());
                    out.writeLong(u.getLeastSignificantBits());
                }
            } else if (type == ObjectDomain.Ref.class && replicating()) {
                serializerFor().writeValue(out, value);
            } else if (type == ObjectDomain.Ref.class) {
                out.writeInt(ObjectDomain.refKey((ObjectDomain.Ref<?>) value));
            } else {
                if (out.writeNullable(value))
                    return;
                Serializer<?> h = serializerFor();
                out.writeShort(h.getKey() == 0 ? (short) -1 : h.getKey());
                h.writeValue(out, value);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected F read(Input in) {
            short got = in.readShort();
            if (got != id)
                throw new app.hydrate.CorruptDataException("field " + id + " expected, " + got + " found");
            Object v;
            if (type == byte[].class) {
                v = in.readBytes();
            } else if (type == String.class) {
                v = in.readString();
            } else if (type == short.class || type == Short.class) {
                v = in.readShort();
            } else if (type == int.class || type == Integer.class) {
                v = in.readInt();
            } else if (type == long.class || type == Long.class) {
                v = in.readLong();
            } else if (type == byte.class || type == Byte.class) {
                v = in.readByte();
            } else if (type == boolean.class || type == Boolean.class) {
                v = in.readByte() != 0;
            } else if (type == UUID.class) {
                v = in.readByte() == 0 ? null : new UUID(in.readLong(), in.readLong());
            } else if (type == ObjectDomain.Ref.class && replicating()) {
                v = serializerFor().readValue(in);
            } else if (type == ObjectDomain.Ref.class) {
                int key = in.readInt();
                v = key == 0 || in.domain == null ? null : in.domain.refTo(key);
            } else {
                if (in.readShort() == 0)
                    return null;
                v = serializerFor().readValue(in);
            }
            return (F) v;
        }

        /** A replication refers to streams by their UUIDs, as the session's Ref serializer does. */
        private boolean replicating() {
            Session s = SerializerBase.this.getSession();
            return s != null && s.usesReferences();
        }

        private Serializer<?> serializerFor() {
            Serializer<?> h = session == null ? null : session.findSerializer(type);
            if (h == null)
                h = SerializerBase.this.getSession() == null ? null : SerializerBase.this.getSession().findSerializer(type);
            if (h == null)
                throw new app.hydrate.HydratorException("no serializer for %s", type.getName());
            return h;
        }
    }
}
