package com.JalnoVo.MiniWeb;

/** A request that cannot be answered as asked; WebServer answers it with an error page. */
public class HttpException extends RuntimeException {
    public HttpException() {
    }

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
