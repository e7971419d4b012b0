package com.JalnoVo.MiniWeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the request line and headers of a connection, resolves the URL through the server's
 * routes and lets the resolved target answer.
 */
class RequestParser {
    private final ClientRequest request;
    private final HeaderList headers = new HeaderList();
    private String method;
    private URI baseUri;
    private URI url;

    RequestParser(ClientRequest request) {
        this.request = request;
    }

    void parse() throws IOException, URISyntaxException {
        ServerConfig config = request.getConfig();
        Socket socket = request.client.socket;
        if (config.getTimeout() > 0) socket.setSoTimeout((int) config.getTimeout());
        InputStream in = socket.getInputStream();
        String line = readLine(in);
        // closed before a request came
        if (line == null) return;
        String[] parts = line.split(" ");
        if (parts.length < 2) throw new HttpException("Bad request line: " + line);
        method = parts[0];
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.add(line.substring(0, colon), line.substring(colon + 1));
        }
        String host = headers.getValue("Host");
        if (StringUtil.isNullOrEmpty(host)) host = config.getAddress().getHostAddress() + ":" + config.getPort();
        baseUri = new URI("http://" + host + "/");
        url = baseUri.resolve(new URI(parts[1]));

        LayoutState state = config.resolve(url);
        if (state == null || state.target == null) throw new HttpException("Not found: " + url.getPath());
        state.target.serve(request, state);
        request.response.flush();
    }

    /** One line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') line.write(c);
        if (c < 0 && line.size() == 0) return null;
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    String getMethod() {
        return method;
    }

    HeaderList getHeaders() {
        return headers;
    }

    URI getBaseUri() {
        return baseUri;
    }

    String getRequestPath() {
        return url == null ? null : url.getPath();
    }

    String getRawQuery() {
        return url == null ? null : url.getRawQuery();
    }
}
