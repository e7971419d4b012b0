package app.hydrate;

/**
 * The kinds of packed primitive elements (byte, int, char). Each kind is a stateless singleton, so
 * it is written as nothing but its serializer key and read back as the same instance.
 */
public class PrimitiveTypes {

    static final PrimitiveTypes INSTANCE = new PrimitiveTypes();
    static final Serializer<PrimitiveTypes> codec = singleton(INSTANCE);

    PrimitiveTypes() {
    }

    private static <T> Serializer<T> singleton(final T value) {
        return new Serializer<T>() {
            @Override
            public void write(ObjectWriter out, T v) {
            }

            @Override
            protected T read(Input in) {
                return value;
            }
        };
    }

    public static final class ByteCodec extends PrimitiveTypes {
        static final ByteCodec INSTANCE = new ByteCodec();
        static final Serializer<ByteCodec> instance = singleton(INSTANCE);
    }

    public static final class IntCodec extends PrimitiveTypes {
        static final IntCodec INSTANCE = new IntCodec();
        static final Serializer<IntCodec> instance = singleton(INSTANCE);
    }

    public static final class CharCodec extends PrimitiveTypes {
        static final CharCodec INSTANCE = new CharCodec();
        static final Serializer<CharCodec> instance = singleton(INSTANCE);
    }
}
