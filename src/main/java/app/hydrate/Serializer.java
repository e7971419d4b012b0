package app.hydrate;

/**
 * Writes and reads the values of one type. A registry gives each serializer a key, under which its
 * values are tagged in the stored data, and the session it belongs to.
 * <p>
 * Reading runs read(Input), which by default creates the instance with create, fills it with
 * readInto (by default read(Input, T)) and finishes it with afterRead. Serializers of plain values
 * override read(Input) instead.
 */
public abstract class Serializer<T> {

    private short key;
    private Class<?> type;
    private ReferenceMode mode = ReferenceMode.INVALID;
    private short version;
    protected Session session;

    public short getKey() {
        return key;
    }

    public void setKey(short key) {
        this.key = key;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public ReferenceMode getMode() {
        return mode;
    }

    public void setMode(ReferenceMode mode) {
        this.mode = mode;
    }

    public short getVersion() {
        return version;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public Session getSession() {
        return session;
    }

    public abstract void write(ObjectWriter out, T value);

    protected T read(Input in) {
        T instance = create(in);
        if (instance != null) {
            readInto(in, instance);
            afterRead(in, instance);
        }
        return instance;
    }

    protected T create(Input in) {
        throw new HydratorException("%s creates no instances", getClass().getName());
    }

    protected void readInto(Input in, T instance) {
        read(in, instance);
    }

    protected void read(Input in, T instance) {
    }

    protected void afterRead(Input in, T instance) {
    }

    @SuppressWarnings("unchecked")
    public void writeValue(ObjectWriter out, Object value) {
        write(out, (T) value);
    }

    public T readValue(Input in) {
        return read(in);
    }
}
