package app.hydrate;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Serializers of reflected members: a field by class and name, a method by class, name and
 * parameter types, a constructor by class and parameter types.
 */
final class ReflectCodecs {

    private ReflectCodecs() {
    }

    static Class<?> classFor(String name) {
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default:
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException ex) {
                    throw new HydratorException("class %s not found", name);
                }
        }
    }

    private static void writeTypes(ObjectWriter out, Class<?>[] types) {
        out.writeInt(types.length);
        for (Class<?> t : types)
            out.writeString(t.getName());
    }

    private static Class<?>[] readTypes(Input in) {
        Class<?>[] types = new Class<?>[in.readInt()];
        for (int i = 0; i < types.length; i++)
            types[i] = classFor(in.readString());
        return types;
    }

    static class FieldCodec extends Serializer<Field> {
        FieldCodec() {
            setMode(ReferenceMode.VALUE);
            setType(Field.class);
        }

        @Override
        public void write(ObjectWriter out, Field f) {
            out.writeString(f.getDeclaringClass().getName());
            out.writeString(f.getName());
        }

        @Override
        protected Field read(Input in) {
            Class<?> c = classFor(in.readString());
            String name = in.readString();
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                throw new HydratorException("field %s.%s not found", c.getName(), name);
            }
        }
    }

    static class MethodCodec extends Serializer<Method> {
        MethodCodec() {
            setMode(ReferenceMode.VALUE);
            setType(Method.class);
        }

        @Override
        public void write(ObjectWriter out, Method m) {
            out.writeString(m.getDeclaringClass().getName());
            out.writeString(m.getName());
            writeTypes(out, m.getParameterTypes());
        }

        @Override
        protected Method read(Input in) {
            Class<?> c = classFor(in.readString());
            String name = in.readString();
            try {
                return c.getDeclaredMethod(name, readTypes(in));
            } catch (NoSuchMethodException ex) {
                throw new HydratorException("method %s.%s not found", c.getName(), name);
            }
        }
    }

    static class ConstructorCodec extends Serializer<Constructor<?>> {
        ConstructorCodec() {
            setMode(ReferenceMode.VALUE);
            setType(Constructor.class);
        }

        @Override
        public void write(ObjectWriter out, Constructor<?> c) {
            out.writeString(c.getDeclaringClass().getName());
            writeTypes(out, c.getParameterTypes());
        }

        @Override
        protected Constructor<?> read(Input in) {
            Class<?> c = classFor(in.readString());
            try {
                return c.getDeclaredConstructor(readTypes(in));
            } catch (NoSuchMethodException ex) {
                throw new HydratorException("constructor of %s not found", c.getName());
            }
        }
    }
}
