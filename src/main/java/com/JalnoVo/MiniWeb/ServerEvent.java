package com.JalnoVo.MiniWeb;

/** What WebServer reports to its EventListener: the kind of event and its text. */
public class ServerEvent {
    public final ServerEventType type;
    public final String message;

    public ServerEvent(ServerEventType type, String message) {
        this.type = type;
        this.message = message;
    }
}
