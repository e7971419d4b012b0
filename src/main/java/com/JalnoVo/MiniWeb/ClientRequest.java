package com.JalnoVo.MiniWeb;

import java.io.IOException;

/** One connection being answered: the request read by its parser and the response to it. */
public class ClientRequest {
    final WebServer server;
    final ClientSocket client;
    final RequestParser parser;
    public final HttpResponse response;

    ClientRequest(WebServer server, ClientSocket client) {
        this.server = server;
        this.client = client;
        this.parser = new RequestParser(this);
        this.response = new HttpResponse(this);
    }

    public ServerConfig getConfig() {
        return server.getConfig();
    }

    public HeaderList getHeaders() {
        return parser.getHeaders();
    }

    /** The parameters of the request's query. */
    public QueryParameters getQuery() {
        return new QueryParameters(parser.getRawQuery());
    }

    void close() throws IOException {
        client.close();
    }
}
