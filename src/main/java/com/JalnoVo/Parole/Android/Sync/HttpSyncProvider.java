package com.JalnoVo.Parole.Android.Sync;

import android.os.Build;
import android.util.Log;

import app.core.hydrate.DataChannel;
import app.hydrate.ObjectDomain;
import app.index.SourceRegistry;
import app.lib.net.BusyException;
import app.threads.Signal;
import app.threads.SignalWaiter;
import app.threads.TaskManager;
import app.ui.NetworkLevel;

import util.core.FileNames;
import util.core.StreamUtils;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Parole.CodedException;
import com.JalnoVo.Video.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class HttpSyncProvider extends SourceRegistry {
	public static boolean verbose;
	private static final TaskManager.Span progress = new TaskManager.Span();
	
	/**
	 * An interface to server-based storage. Each transfer posts the data and
	 * returns the server's response.
	 */
	private class HttpSink implements DataChannel {
		private URL url;
		private String sessionId;
		private String contentName;
		
		public HttpSink(URL url,UUID sessionId,String contentName) {
			this.url=url;
			this.sessionId=FileNames.format(sessionId, true);
			this.contentName=contentName;
		}

		@Override
		public byte[] transfer(byte[] data) {
			String dataUrl;
			try {
				/* Named content is addressed with prefix 'c', otherwise the session with prefix 's' */
				dataUrl = (contentName == null) ? ("s" + sessionId) : verbose ? ("c" + sessionId + "?n=" + URLEncoder.encode(contentName, "UTF-8")) : ("c" + sessionId);
				if (contentName != null)
					Log.w("HttpSink", "create " + contentName);
			}
			catch (UnsupportedEncodingException ex) {
				TaskManager.postUnhandledError(ex);
				return null;
			}
			// The retry-request setting decides whether busy and socket errors are retried
			// automatically.
			boolean autoRetry = ParoleSettings.instance.retryRequest.getValue().booleanValue();
			do {
				// The counters reset on each pass of the outer loop, so every cancel-request round
				// gets a fresh retry budget.
				int busyCount=0, ioErrors=0, sockErrors=0;
				Exception err;
				while (true) {
					try {
						HttpPost post = new HttpPost(new URL(url, dataUrl));
						byte[] resp = post.postWithUpdates(data);
						// Clearing the name means a later transfer on this sink addresses the
						// session ("s" prefix) instead of creating the content again.
						contentName=null;
						return resp;
					}
					catch (BusyException ex) {
						err = ex;
						// A busy server or a socket error is retried immediately, up to 3 attempts
						// in all, and only with autoRetry on; after that it falls through to the
						// network check.
						if ((++busyCount < 3) && autoRetry)
							continue;
					}
					catch (SocketException ex) {
						err = ex;
						if ((++sockErrors < 3) && autoRetry)
							continue;
					}
					catch (IOException ex) {
						err = ex;
					}
					int net = NetworkLevel.levelOf(ParoleSettings.instance.application);
					if (net == 0) {
						progress.setLimit(R.string.sync_receive);
						/* Wait until the network level turns negative or the thread is canceled */
						do {
							if (TaskManager.isThreadCanceled())
								return null;
							net = NetworkLevel.levelOf(ParoleSettings.instance.application);
						}
						while (net >= 0);
						break;
					}
					if (net < 0)
						break;
					// The post-increment allows up to four further attempts after general I/O
					// errors before giving up.
					if ((ioErrors++ >= 3) || !autoRetry)
						break;
				}
				if (TaskManager.isThreadCanceled())
					return null;
				TaskManager.postUnhandledError(err);
			}
			while (TaskManager.requestCancel());
			return null;
		}
		
		/**
		 * A class for running a POST request as job
		 */
		private class HttpPost {
			private URL url;
			private byte[] response;
			private IOException ioError;
			private CodedException protocolError;
			private BusyException retryError;

			public HttpPost(URL url) {
				this.url = url;
			}
			
			/**
			 * Actually do the post and return the response body.
			 */
			public byte[] post(byte[] data) throws IOException, CodedException, BusyException {
				HttpURLConnection con = null;
				
				// Keep-alive is switched off on API level 7 and below.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
					System.setProperty("http.keepAlive", "false");
				progress.setLimit(R.string.sync_contact);
				try {
					con = (HttpURLConnection)url.openConnection();
					con.setConnectTimeout(60 * 1000);
					con.setReadTimeout(60 * 1000);
					OutputStream out = null;
					con.setDoOutput(true);
					// Fixed-length streaming requires exactly data.length bytes to be written; a
					// null data array throws here.
					con.setFixedLengthStreamingMode(data.length);
					try {
						out = con.getOutputStream();
					}
					catch (Exception ex) {
						Log.e("clientHttp", "getOutputStream", ex);
						if (ex instanceof IOException)
							throw (IOException) ex;
						throw new IOException(ex.toString());
					}
					if (TaskManager.isThreadCanceled())
						return null;
					// If the output stream could not be opened, the method has already thrown
					// an IOException above.
					if (out != null) {
						out = new BufferedOutputStream(out);
						progress.setLimit(R.string.sync_send);
						progress.startRun(data.length, (byte) 1);
						StreamUtils.write(data, out, progress);
						/* Threads can be canceled in sendData, so check for this now */
						if (TaskManager.isThreadCanceled())
							return null;
						out.flush();
						/* Receive HTTP response */
						if (!TaskManager.isThreadCanceled()) {
							progress.setLimit(R.string.sync_receive);
							TrafficCounter.sent.add(data.length);
							int code = con.getResponseCode();
							/* Threads can be canceled in readData, so check for this now */
							if (TaskManager.isThreadCanceled())
								return null;
							// Status codes map to CodedException numbers: 403 gives 2, 404 gives 4
							// and 409 gives 3; 503 becomes BusyException so the caller can
							// retry.
							if (code == 403)
								throw new CodedException(2);
							if (code == 404)
								throw new CodedException(4);
							if (code == 409)
								throw new CodedException(3);
							if (code == 503)
								throw new BusyException("busy");
							
							/* Now retrieve the payload */
							BufferedInputStream in = new BufferedInputStream(con.getInputStream());
							int size = con.getContentLength();
							
							// A response without a Content-Length (size -1) yields null, and so
							// does an empty body only when the length is unknown.
							if (size >= 0) {
								progress.startRun(size, (byte) 1);
								byte[] resp = new byte[size];
								StreamUtils.read(in, resp, progress, TrafficCounter.received);
								if (TaskManager.isThreadCanceled())
									return null;
								progress.setLimit(R.string.sync_received);
								return resp;
							}
						}
					}
				}
				finally {
					if (con != null)
						con.disconnect();
				}
				return null;
			}
			
			/**
			 * Like post, but run as part of a task. IOExceptions etc. will be propagated.
			 */
			public byte[] postWithUpdates(final byte[] data) throws IOException, CodedException, BusyException {
				/* Run the transfer on a worker of the current job and wait for it to finish. */
				TaskManager.Job job = TaskManager.currentJob();
				
				if (job != null) {
					if (TaskManager.isThreadCanceled())
						return null;
					Signal parent = job.getDoneFlag();
					// Results come back through fields, so one HttpPost must not be used for two
					// concurrent posts.
					final Signal done = new Signal(false);
					
					job.assignWorker("UpDown", new TaskManager.Action() {
						@Override
						public void run() {
							try {
								response = post(data);
							}
							catch (IOException ex) {
								ioError = ex;
							}
							catch (CodedException ex) {
								protocolError = ex;
							}
							catch (BusyException ex) {
								retryError = ex;
							}
							done.set();
						}
					});
					
					// Waits for the worker or for the parent job to finish; if the parent ends
					// first, all result fields may still be null and null is returned.
					SignalWaiter.waitAny(done, parent);
					
					if (ioError != null)
						throw ioError;
					if (protocolError != null)
						throw protocolError;
					if (retryError != null)
						throw retryError;
					
					return response;
				}
				else return post(data);
			}
		}
	}
	
	@Override
	protected Source lookup(String path) {
		if (path==null)
			return null;
		// Only http and https locations are handled; a malformed URL gives null, not an exception.
		if (path.startsWith("http:") || path.startsWith("https:")) {
			try {
				return new HttpSource(path);
			}
			catch (Exception ex) {
				return null;
			}
		}
		else return null;
	}
	
	/**
	 * A source reached over HTTP.
	 */
	private class HttpSource extends AbstractSource<HttpSyncProvider> {
		public final URL url;
		
		public HttpSource(String url) throws MalformedURLException {
			this.url=new URL(url);
		}
		
		@Override
		public String getLocation() {
			return url.toString();
		}
		
		/**
		 * Return a list of IndexEntries for this provider.
		 */
		@Override
		public IndexEntry[] listEntries() throws IOException {
			HttpURLConnection con = null;
			
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
				System.setProperty("http.keepAlive", "false");
			try {
				// The entry list is read from the relative path "l" under the source URL; unlike
				// posting, no read timeout is set.
				con = (HttpURLConnection)new URL(url, "l").openConnection();
				con.setConnectTimeout(60 * 1000);
				
				BufferedInputStream in = new BufferedInputStream(con.getInputStream());
				LineNumberReader li = new LineNumberReader(new InputStreamReader(in));
				return IndexEntry.readEntries(li);
			}
			finally {
				if (con != null)
					con.disconnect();
			}
		}
		
		/**
		 * Return a channel for this UUID.
		 */
		@Override
		public DataChannel openSource(UUID uuid) {
			// A nil UUID gives no channel.
			if (ObjectDomain.isNilUuid(uuid))
				return null;
			else return new HttpSink(url, uuid, null);
		}
		
		@Override
		public DataChannel openSourceAt(UUID sessionId, String contentName) {
			if (ObjectDomain.isNilUuid(sessionId))
				return null;
			else return new HttpSink(url, sessionId, contentName);
		}
	}
}
