package com.JalnoVo.MiniWeb;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Content that a node serves. read returns -1 at the end, 0 while no data is there yet.
 */
public abstract class Block implements Closeable {
    public abstract int read(byte[] buffer, int offset, int maxLen) throws IOException;

    public void seek(long position) throws IOException {
        throw new IOException("not seekable");
    }

    /** Skips count bytes from the current position, reading them when the block cannot seek. */
    public void skip(long count) throws IOException {
        byte[] buffer = new byte[4096];
        while (count > 0) {
            int read = read(buffer, 0, (int) Math.min(count, buffer.length));
            if (read < 0) throw new IOException("stream too short");
            count -= read;
        }
    }

    /** Null lets the server take the type from the file name. */
    public String getMimeType() {
        return null;
    }

    /** The length in bytes, or -1 when it is unknown. */
    public long getLength() {
        return -1;
    }

    public boolean isSeekable() {
        return false;
    }

    @Override
    public void close() throws IOException {
    }

    /** A file on disk. */
    public static class FileBlock extends Block {
        private final RandomAccessFile file;

        public FileBlock(File f) throws IOException {
            file = new RandomAccessFile(f, "r");
        }

        @Override
        public int read(byte[] buffer, int offset, int maxLen) throws IOException {
            return file.read(buffer, offset, maxLen);
        }

        @Override
        public void seek(long position) throws IOException {
            file.seek(position);
        }

        @Override
        public void skip(long count) throws IOException {
            file.seek(file.getFilePointer() + count);
        }

        @Override
        public long getLength() {
            try {
                return file.length();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public boolean isSeekable() {
            return true;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /** Data read from a stream, e.g. a packaged resource. */
    public static class StreamBlock extends Block {
        private final InputStream in;
        private final long length;

        public StreamBlock(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }

        @Override
        public int read(byte[] buffer, int offset, int maxLen) throws IOException {
            return in.read(buffer, offset, maxLen);
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
