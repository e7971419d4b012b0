package com.JalnoVo.MiniWeb;

import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;

/**
 * Settings of a WebServer: name, address (loopback unless set), port, timeout, the routes to its
 * nodes and the MIME types by file extension.
 */
public class ServerConfig {
    private String serverName = "MiniWeb";
    private InetAddress address = InetAddress.getLoopbackAddress();
    private int port;
    private long timeout = 10000;
    private final RouteList root = new RouteList();
    private final HashMap<String, String> mimeTypes = new HashMap<>();

    private final RequestTarget fileTarget = new FallbackHandler();
    private ResourceHandler resources;

    /** Sets name, address (loopback), port (0) and timeout back to their defaults. */
    public void setupDefaults() {
        serverName = "MiniWeb";
        address = InetAddress.getLoopbackAddress();
        port = 0;
        timeout = 10000;
    }

    /** The node that serves the app's resources; setupHandlers registers it on the routes. */
    public void setResources(ResourceHandler resources) {
        this.resources = resources;
    }

    /** Registers the handlers chosen so far (the resources) on the routes. */
    public void setupHandlers() {
        if (resources != null) root.register(resources);
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Milliseconds a request may stall; 0 waits forever. */
    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getBaseUrl() {
        return "http://" + address.getHostAddress() + ":" + port;
    }

    public RouteList getRoot() {
        return root;
    }

    /** Resolves a request URL through the node of the longest matching route; null when none. */
    public LayoutState resolve(URI url) {
        WebNode node = root.findByPath(url.getPath());
        if (node == null) return null;
        return node.resolve(new LayoutState(url, this));
    }

    RequestTarget lookup(String fileName) {
        return fileTarget;
    }

    /** ext with its dot, e.g. ".ico". */
    public void addMimeType(String ext, String mimeType) {
        mimeTypes.put(ext.toLowerCase(Locale.ROOT), mimeType);
    }

    public void setupMimeTypes() {
        addMimeType(".html", "text/html");
        addMimeType(".htm", "text/html");
        addMimeType(".css", "text/css");
        addMimeType(".js", "application/javascript");
        addMimeType(".txt", "text/plain");
        addMimeType(".xml", "text/xml");
        addMimeType(".json", "application/json");
        addMimeType(".png", "image/png");
        addMimeType(".jpg", "image/jpeg");
        addMimeType(".gif", "image/gif");
        addMimeType(".svg", "image/svg+xml");
    }

    public String getMimeType(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String type = dot < 0 ? null : mimeTypes.get(fileName.substring(dot).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }
}
