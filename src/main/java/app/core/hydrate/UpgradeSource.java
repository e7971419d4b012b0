package app.core.hydrate;

import java.io.IOException;
import java.io.InputStream;

import app.hydrate.InputSource;
import app.threads.TaskManager;
import util.core.StreamException;

/**
 * Sources that bring bytes from outside into the store: an InputStream read as an InputSource,
 * and a loader that reports the progress of a (possibly resumed) transfer.
 */
public class UpgradeSource {

    /** An InputStream read front to back; -1 at its end. */
    public static class Wrapper implements InputSource {
        private final InputStream in;

        public Wrapper(InputStream in) {
            this.in = in;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws StreamException {
            if (in == null) return -1;
            try {
                return in.read(buffer, offset, length);
            } catch (IOException ex) {
                throw new StreamException(ex);
            }
        }
    }

    /**
     * Reads a source whose bytes follow offset bytes that are there already; the span shows
     * offset + read of offset + length (length 0 or less: unknown). A cancelled task stops it.
     */
    public static class Loader implements InputSource {
        private final InputSource source;
        private final TaskManager.Span listener;
        private final long total;
        private long position;
        private boolean started;

        public Loader(InputSource source, TaskManager.Span listener, int length, long offset) {
            this.source = source;
            this.listener = listener;
            this.position = Math.max(0, offset);
            this.total = length > 0 ? position + length : 0;
        }

        public long getPosition() {
            return position;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws StreamException {
            if (TaskManager.isThreadCanceled())
                throw new StreamException("cancelled");
            if (listener != null && !started) {
                listener.startRun(total, (byte) 1);
                started = true;
            }
            int n = source.read(buffer, offset, length);
            if (n > 0) {
                position += n;
                if (listener != null) listener.setProgress(position);
            }
            return n;
        }
    }
}
