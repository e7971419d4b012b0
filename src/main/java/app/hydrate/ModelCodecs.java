package app.hydrate;

/**
 * Serializer of class objects, by name.
 */
final class ModelCodecs {

    private ModelCodecs() {
    }

    static class ModelCodec extends Serializer<Class<?>> {
        ModelCodec() {
            setMode(ReferenceMode.VALUE);
            setType(Class.class);
        }

        @Override
        public void write(ObjectWriter out, Class<?> c) {
            out.writeString(c == null ? null : c.getName());
        }

        @Override
        protected Class<?> read(Input in) {
            String name = in.readString();
            return name == null ? null : ReflectCodecs.classFor(name);
        }
    }
}
