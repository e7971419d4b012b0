package app.lib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The servers a vault reaches by name. A name registered here maps to its entry; a name that is an
 * http(s) address is reached over HTTP: each exchange POSTs the bytes to the address with the
 * vault's id and reads the reply.
 */
public final class Endpoints {

    /** A server that opens a transport for one vault. */
    public interface Entry {
        Transport open(UUID vault);
    }

    private static final Map<String, Entry> entries = new HashMap<>();

    private Endpoints() {}

    public static synchronized void register(String name, Entry entry) {
        if (entry == null) entries.remove(name);
        else entries.put(name, entry);
    }

    /** The entry for a server name, or null when the name is empty or unknown. */
    public static synchronized Entry lookup(String name) {
        if (name == null || name.isEmpty()) return null;
        Entry entry = entries.get(name);
        if (entry != null) return entry;
        if (name.startsWith("http://") || name.startsWith("https://")) return new HttpEntry(name);
        return null;
    }

    private static final class HttpEntry implements Entry {
        private final String address;

        HttpEntry(String address) {
            this.address = address;
        }

        @Override
        public Transport open(final UUID vault) {
            final String url = address + (address.contains("?") ? "&" : "?") + "vault=" + vault;
            return new Transport() {
                @Override
                public byte[] process(byte[] data) {
                    try {
                        return post(url, data);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }
    }

    static byte[] post(String url, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = c.getOutputStream()) {
                out.write(data);
            }
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAVAILABLE)
                throw new UncheckedIOException(new IOException("busy"));
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
