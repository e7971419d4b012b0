package com.JalnoVo.MiniWeb;

public enum ServerEventType {
    ServerStart, ServerStop, ServerException, ThreadStarted, ThreadStopped, ClientConnect,
    ClientRedirect, ClientResult
}
