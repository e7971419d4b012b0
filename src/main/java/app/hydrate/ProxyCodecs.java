package app.hydrate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/**
 * Serializer of dynamic proxies: their interfaces by name and their invocation handler through the
 * session's serializer for it.
 */
final class ProxyCodecs {

    private ProxyCodecs() {
    }

    static class ProxyCodec extends Serializer<Object> {
        ProxyCodec(Session session) {
            this.session = session;
            setMode(ReferenceMode.VALUE);
            setType(Proxy.class);
        }

        @Override
        public void write(ObjectWriter out, Object proxy) {
            Class<?>[] interfaces = proxy.getClass().getInterfaces();
            out.writeInt(interfaces.length);
            for (Class<?> c : interfaces)
                out.writeString(c.getName());
            InvocationHandler handler = Proxy.getInvocationHandler(proxy);
            Serializer<?> s = session.findSerializer(handler.getClass());
            if (s == null)
                throw new HydratorException("no serializer for %s", handler.getClass().getName());
            out.writeShort(s.getKey());
            s.writeValue(out, handler);
        }

        @Override
        protected Object read(Input in) {
            Class<?>[] interfaces = new Class<?>[in.readInt()];
            for (int i = 0; i < interfaces.length; i++)
                interfaces[i] = ReflectCodecs.classFor(in.readString());
            Serializer<?> s = session.lookup(in.readShort());
            if (s == null)
                throw new HydratorException("unknown proxy handler");
            InvocationHandler handler = (InvocationHandler) s.readValue(in);
            return Proxy.newProxyInstance(interfaces.length > 0 ? interfaces[0].getClassLoader()
                    : ProxyCodecs.class.getClassLoader(), interfaces, handler);
        }
    }
}
