package com.JalnoVo.MiniWeb;

import java.io.IOException;
import java.net.Socket;

/** One accepted connection. */
class ClientSocket {
    final Socket socket;

    ClientSocket(Socket socket) {
        this.socket = socket;
    }

    void close() throws IOException {
        socket.close();
    }
}
