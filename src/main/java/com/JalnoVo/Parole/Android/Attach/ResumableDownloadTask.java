/*
 * Downloads an HTTP resource starting at resumeOffset, sending a "bytes=N-" Range header when the
 * offset is positive, and reads it through RetryingInputStream. The wrapper reconnects to
 * responseUrl when the first response could not be opened and when a read fails. After a failed
 * read, it resumes only if the server advertised byte ranges, asking for the offset plus the bytes
 * already delivered. Waits between attempts grow through waitBeforeRetry; once they run out,
 * TaskManager.requestCancel decides whether to start over. Checked IOExceptions leave the
 * int-returning read methods through sneakyThrow.
 */
package com.JalnoVo.Parole.Android.Attach;

import app.threads.TaskManager;
import util.core.StringUtils;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP downloader that can continue a partial download
 * using byte ranges, if the server supports it.
 */
public abstract class ResumableDownloadTask extends HttpDownloader {

    /**
     * Refreshed from the Accept-Ranges header by openStream, by the wrapper constructor and by
     * reconnect. reconnectAfterError resumes only while it is true.
     */
    private boolean rangeSupported;
    /**
     * Byte position where this download starts. A positive value becomes the Range header of the
     * first request and of every attempt in reconnect.
     */
    private long resumeOffset;

    public ResumableDownloadTask(URL url, long byte_offset) {
        super(url);
        this.resumeOffset = byte_offset;
    }

    @Override
    protected InputStream openStream(HttpURLConnection conn) throws IOException {
        InputStream istrm = conn.getInputStream();
        String resume_range = conn.getHeaderField("Accept-Ranges");
        // Any header value containing "bytes" counts as range support.
        rangeSupported = StringUtils.contains(resume_range,"bytes");
        return new BufferedInputStream(istrm);
    }

    /**
     * Whether the last response advertised byte ranges.
     */
    public final boolean isRangeSupported() {
        return rangeSupported;
    }

    @Override
    public void download() throws Exception {
        // The Range header must be set here, before the wrapper constructor calls getInputStream,
        // which sends the request.
        HttpURLConnection conn = openConnection(url);
        if (resumeOffset>0) {
            conn.setRequestProperty("Range", "bytes="+resumeOffset+"-");
        }
        // Constructing the wrapper already opens the response and reads Accept-Ranges. An
        // IOException there is stored instead of thrown, and the first read then reconnects.
        RetryingInputStream in = new RetryingInputStream(conn);
        if (listener!=null) {
            listener.setLimit(R.string.sync_receive);
        }
        // responseUrl is read after the request has been made, so reconnects go to the URL the
        // connection reports, which reflects any redirects it followed.
        responseUrl = conn.getURL();
        process(conn, in);
    }

    /**
     * This wrapper stream implementation handles server connection losses.
     */
    private class RetryingInputStream extends InputStream {
        private HttpURLConnection connection;
        private InputStream stream;
        /**
         * Counts bytes handed to callers by this wrapper; added to resumeOffset, it gives the
         * start of the resume Range.
         */
        private long bytesRead;
        private boolean eof;
        /**
         * Holds the error from the constructor's first open. reconnect posts it once and throws it
         * if every attempt fails; reconnectAfterError clears it.
         */
        private IOException lastError;

        public RetryingInputStream(HttpURLConnection c) {
            this.connection = c;
            rangeSupported = false;
            InputStream istrm;
            try {
                istrm = c.getInputStream();
            } catch (IOException iox) {
                lastError = iox;
                return;
            }
            try {
                String resume_range = c.getHeaderField("Accept-Ranges");
                rangeSupported = StringUtils.contains(resume_range, "bytes");
            } catch (Exception x) {
            }
            this.stream = wrapStream(istrm);
        }

        /**
         * Sleeps millis and returns the next wait, or 0 when waiting is exhausted. A cancelled
         * thread or a non-positive input returns millis without sleeping. From 200 ms upward it
         * sleeps in 100 ms steps and returns 0 as soon as the thread is cancelled.
         */
        private int waitBeforeRetry(int millis) {
            if (TaskManager.isThreadCanceled()) {
                return millis;
            }
            if (millis<=0) {
                return millis;
            }
            int limit = millis/100;
            if (listener!=null) {
                listener.setLimit(R.string.bericht_wait);
            }
            try {
                if (limit<=1) {
                    // small waiting time, sleep full period.
                    Thread.sleep(millis);
                } else {
                    // big waiting time, check in intervals
                    // whether the thread was cancelled.
                    for (int i = 0; i < limit; i++) {
                        Thread.sleep(100);
                        if (TaskManager.isThreadCanceled()) {
                            return 0;
                        }
                    }
                }
            } catch (InterruptedException ier) {
                return 0;
            }
            // In short mode the wait grows tenfold up to 1000 ms, then ends: 10, 100, 1000, 0.
            // Otherwise it grows tenfold below 10000 ms, then by 10000 ms until 100000 ms: 10,
            // 100, 1000, 10000, 20000 … 100000, then 0.
            boolean f = ParoleSettings.instance.downloadRetryShort.getValue();
            if (f) {
                return millis>=1000?0:millis*10;
            }
            if (millis>=100000) {
                return 0;
            }
            return millis<10000?millis*10:millis+10000;
        }

        @Override
        public int read() {
            // eof is set at end of data or by close, after which every read returns -1.
            if (eof) {
                return -1;
            }
            // A null stream means the constructor could not open the response.
            if (stream==null) {
                reconnect();
            }
            // Each IOException goes to reconnectAfterError, which either installs a new stream so
            // the read is retried or throws.
            while (true) {
                try {
                    return recordRead(stream.read(), true);
                } catch (IOException iox) {
                    reconnectAfterError(iox);
                }
            }
        }

        @Override
        public int read (byte[] b, int off, int len) {
            // Bounds are checked before any reconnect attempt.
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new IndexOutOfBoundsException();
            }
            if (eof) {
                return -1;
            }
            if (stream==null) {
                reconnect();
            }
            while (true) {
                try {
                    return recordRead(stream.read(b,off,len), false);
                } catch (IOException iox) {
                    reconnectAfterError(iox);
                }
            }
        }

        /**
         * Opens the response URL again, with the same Range header as the first request. This is
         * only used when no stream was ever obtained. Any stored first error is posted once
         * before retrying.
         */
        private void reconnect() {
            try {
                if (connection!=null) {
                    connection.disconnect();
                }
                IOException err = lastError;
                if (err!=null) {
                    TaskManager.postUnhandledError(err);
                }
                // The counter starts at 1, so the first round posts nothing itself. Failures at
                // counts 1 and 2 sleep and grow the wait (10, then 100 ms by default). At count 3
                // it stops waiting and calls requestCancel.
                int millis = 10;
                // failures are only reported again after a cancel request reset the count
                int retry_count = 1;
                while (!TaskManager.isThreadCanceled()) {
                    HttpURLConnection c = null;
                    try {
                        if (listener!=null) {
                            listener.setLimit(R.string.sync_contact);
                        }
                        c = openConnection(responseUrl);
                        if (resumeOffset>0) {
                            c.setRequestProperty("Range", "bytes="+resumeOffset+"-");
                        }
                        stream = wrapStream(c.getInputStream());
                    } catch (IOException iox) {
                        if (c!=null) c.disconnect();
                        if (err==null) err = iox;
                        if (retry_count<1) {
                            TaskManager.postUnhandledError(iox);
                        }
                        int next_count = retry_count + 1;
                        // If requestCancel returns true, the round restarts with 10 ms and count
                        // 0, so the next failure is posted through postUnhandledError before
                        // waiting resumes.
                        millis = (retry_count>2) ? 0 :
                            waitBeforeRetry(millis);
                        if (millis>=0) {
                            if (millis>0) {
                                retry_count = next_count;
                                continue;
                            }
                            if (TaskManager.requestCancel()) {
                                millis = 10;
                                retry_count = 0;
                                continue;
                            }
                        }
                        // Throws the first stored error, the constructor's or the first failed
                        // attempt's, not the latest one.
                        throw err == null ? new IOException() : err;
                    }
                    try {
                        String resume_range = c.getHeaderField("Accept-Ranges");
                        rangeSupported = StringUtils.contains(resume_range, "bytes");
                    } catch (Exception x) {
                    }
                    connection = c;
                    if (listener != null) {
                        listener.setLimit(R.string.sync_receive);
                    }
                    return;
                }
                // Reached only when the thread is cancelled before a stream opens.
                throw err == null ? new IOException() : err;
            } catch (Throwable t) {
                // Every throwable, including the checked IOException, leaves through sneakyThrow,
                // because the read overrides here declare no IOException.
                throw sneakyThrow(t);
            }
        }

        /**
         * Fails at once with the original read error when the server advertised no byte ranges.
         * Each failed attempt waits through waitBeforeRetry. When the wait sequence ends,
         * requestCancel returning true restarts it at 10 ms; otherwise the original error is
         * thrown.
         */
        private void reconnectAfterError(IOException iox) {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                lastError = null;
                if (!rangeSupported) {
                    throw iox;
                }
                while (true) {
                    int millis = 10;
                    while (true) {
                        if (TaskManager.isThreadCanceled()) {
                            throw iox;
                        }
                        HttpURLConnection c = null;
                        try {
                            if (listener!=null) {
                                listener.setLimit(R.string.sync_contact);
                            }
                            c = openConnection(responseUrl);
                            // Resumes after the start offset plus the bytes this wrapper has
                            // delivered. With no offset, after 5000 bytes the request asks for
                            // "bytes=5000-".
                            c.setRequestProperty("Range", "bytes="+
                                    (resumeOffset+bytesRead)+"-");
                            stream = wrapStream(c.getInputStream());
                            connection = c;
                            if (listener != null) {
                                listener.setLimit(R.string.sync_receive);
                            }
                            return;
                        } catch (IOException iox2) {
                            if (c!=null) c.disconnect();
                            millis = waitBeforeRetry(millis);
                            if (millis>=0) {
                                if (millis>0) {
                                    continue;
                                }
                                // restart with the initial waiting time
                                if (TaskManager.requestCancel()) {
                                    break;
                                }
                            }
                            throw iox;
                        }
                    }
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        @Override
        public void close() throws IOException {
            // eof is set first so reads after close return -1, even if closing the stream throws.
            eof = true;
            try {
                if (stream!=null) stream.close();
            } finally {
                if (connection!=null) connection.disconnect();
                connection = null;
            }
        }

        private InputStream wrapStream(InputStream con) {
            if (con==null) {
                return null;
            }
            try {
                return new BufferedInputStream(con);
            } catch (Exception muh) {
            }
            return con;
        }

        /**
         * read() returns the byte value rather than a count, so it adds 1. For example, read()
         * returning 200 adds 1, and read(b,0,512) returning 300 adds 300. At end of data the
         * connection is disconnected and released.
         */
        private int recordRead(int len, boolean single_byte) {
            if (eof) {
                return -1;
            }
            if (len>=0) {
                this.bytesRead+=(single_byte?1:len);
            } else {
                eof = true;
                if (connection!=null) connection.disconnect();
                connection = null;
            }
            return len;
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is erased, so the cast is unchecked and the original throwable propagates
            // unchanged. The declared RuntimeException return is never produced; it only lets
            // callers write throw sneakyThrow(t).
            throw (T) thrown;
        }
    }
}
