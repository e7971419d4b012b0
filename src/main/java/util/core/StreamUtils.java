package util.core;

import app.threads.TaskManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.LongAdder;

/**
 * Copies between streams, reporting the bytes moved to a progress span (which may be null) and
 * stopping with an IOException when the running task is cancelled.
 */
public class StreamUtils {
    private static final int BUFFER_SIZE = 8192;

    public static long copy(InputStream in, OutputStream out, TaskManager.Span progress) throws IOException {
        return copy(in, out, BUFFER_SIZE, -1, progress, null);
    }

    /** The span of downloads that have no span of their own. */
    public static final TaskManager.Span span = new TaskManager.Span();

    /**
     * Copies at most length bytes (all when length is negative) in blocks of block bytes; the
     * bytes are also added to counter (which may be null).
     */
    public static long copy(InputStream in, OutputStream out, int block, long length, TaskManager.Span progress, LongAdder counter) throws IOException {
        byte[] buffer = new byte[block];
        long total = 0;
        int n;
        while ((length < 0 || total < length)
                && (n = in.read(buffer, 0, length < 0 ? block : (int) Math.min(block, length - total))) > 0) {
            if (TaskManager.isThreadCanceled())
                throw new IOException("cancelled");
            out.write(buffer, 0, n);
            total += n;
            if (progress != null)
                progress.addProgress(n);
            if (counter != null)
                counter.add(n);
        }
        out.flush();
        return total;
    }

    /** Fills data from in, fewer bytes when the stream ends first; returns how many were read. */
    public static int read(InputStream in, byte[] data, TaskManager.Span progress, LongAdder counter) throws IOException {
        int total = 0;
        int n;
        while (total < data.length && (n = in.read(data, total, Math.min(BUFFER_SIZE, data.length - total))) > 0) {
            if (TaskManager.isThreadCanceled())
                throw new IOException("cancelled");
            total += n;
            if (progress != null)
                progress.addProgress(n);
            if (counter != null)
                counter.add(n);
        }
        return total;
    }

    public static void write(byte[] data, OutputStream out, TaskManager.Span progress) throws IOException {
        for (int offset = 0; offset < data.length; offset += BUFFER_SIZE) {
            if (TaskManager.isThreadCanceled())
                throw new IOException("cancelled");
            int length = Math.min(BUFFER_SIZE, data.length - offset);
            out.write(data, offset, length);
            if (progress != null)
                progress.addProgress(length);
        }
        out.flush();
    }
}
