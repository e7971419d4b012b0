package com.JalnoVo.MiniWeb;

import java.net.URI;

/**
 * How a request URL is resolved: the node that serves it (root), the path below that node, the
 * file name, and the target that answers it, found through the resolver by file name.
 */
public class LayoutState {
    public final URI url;
    public final ServerConfig resolver;
    public WebNode root;
    public String path;
    public String fileName;
    public RequestTarget target;

    public LayoutState(URI url, ServerConfig resolver) {
        this.url = url;
        this.resolver = resolver;
    }
}
