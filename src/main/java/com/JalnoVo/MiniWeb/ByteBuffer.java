package com.JalnoVo.MiniWeb;

import java.io.ByteArrayOutputStream;

/** Body bytes that HttpResponse holds back until the headers are written. */
class ByteBuffer extends ByteArrayOutputStream {
    void append(byte[] data, int offset, int length) {
        write(data, offset, length);
    }
}
