/*
 * Builds and sends one HTTP/1.1 response over the client socket of a ClientRequest. Headers go out
 * once, from sendHeaders, with Content-Length taken from contentLength, and after that the status,
 * type and length setters throw. In chunked mode, write only appends to an in-memory body, and
 * flushPending later sets the length from the buffered size, sends the headers and then the body.
 * Otherwise each write sends any pending headers first and goes straight to the socket.
 * writeStream and writeRange copy from a Block in 10240-byte pieces, with a stall timeout taken
 * from the server config.
 */
package com.JalnoVo.MiniWeb;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;

public class HttpResponse {
	private static final Charset US_ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Built-in header names; sendHeaders clears these from the user HeaderList so the values
	 * written from fields are not sent twice.
	 */
	private static final String[] headerNames = new String[] {
			"Content-Type", "Server", "Connection", "Content-Length",
			"Location"
	};
	private String contentType = "text/html";
	private String charset;
	private boolean headersSent = false;
	private boolean chunked = false;
	private long contentLength = 0;
	public final ClientRequest request;
	private int statusCode = 200;
	private HeaderList headers;
	private ByteBuffer body;
	private String location;
	HttpResponse(ClientRequest request) {
		this.request = request;
	}
	/**
	 * Order matters: the length must be set from the buffer before the headers go out, and the
	 * body field is cleared before writing so a second flush sends nothing again.
	 */
	private void flushPending() {
		if (!headersSent) {
			if (chunked && body != null) {
				contentLength = body.size();
			}
			sendHeaders();
		}
		if (body != null) {
			ByteBuffer tmp = body;
			body = null;
			writeBuffer(tmp);
		}
	}
	private void sendHeaders() {
		if (this.headersSent) throw new HttpException("Header sent");
		this.headersSent = true;
		this.chunked = false;
		if (TextUtils.isEmpty(contentType) && headers != null) contentType = headers.getValue("Content_Type");
		if (TextUtils.isEmpty(contentType)) contentType = "text/html";
		// The charset is appended to whichever type was chosen, e.g. "text/plain" with charset
		// "UTF-8" gives "text/plain; charset=UTF-8".
		if (charset != null) contentType = contentType + "; charset=" + charset;
		StringBuilder buffer = new StringBuilder();
		buffer.append("HTTP/1.1 ").append(this.statusCode).append("\r\n");
		buffer.append(String.format("Content-Type: %s\r\n", contentType));
		buffer.append(String.format("Server: %s\r\n", request.server.getServerName()));
		buffer.append(String.format("Connection: close\r\n"));
		buffer.append("Content-Length: ").append(contentLength).append("\r\n");
		if (statusCode >= 300 && statusCode < 400 && location != null) {
			buffer.append(String.format("Location: %s\r\n", this.location));
		}
		if (this.headers != null) {
			for (String name : headerNames) {
				// A user Location is kept unless this is a 3xx response with a location field set,
				// in which case the field's value wins.
				if ("Location".equals(name) && !(statusCode >= 300 && statusCode < 400 && location != null)) continue;
				this.headers.set(name, null);
			}
			for (String name : this.headers.names()) {
				// Only names that HeaderList.getHeader recognises are written; other names in the
				// list are skipped.
				HeaderList.HeaderInfo header = HeaderList.getHeader(name);
				if (header == null) continue;
				buffer.append(String.format("%s: %s\r\n", name, this.headers.getValue(name)));
			}
		}
		buffer.append("\r\n");
		byte[] data2 = buffer.toString().getBytes(US_ASCII);
		writeBytes(data2, data2.length);
	}
	private OutputStream getOutputStream() {
		Socket socket = this.request.client.socket;
		if (!socket.isConnected()) throw new HttpException("Connection lost");
		try {
			return socket.getOutputStream();
		} catch (IOException e){
			throw new HttpException(e);
		}
	}
	private long computeTimeout() {
		final ServerConfig config = this.getConfig();
		final long result = config.getTimeout();
		// Returns an absolute deadline on the elapsedRealtime clock, or -1 for no limit; e.g. a
		// timeout of 5000 at clock 120000 gives 125000.
		return (result <= 0) ? -1 : result + SystemClock.elapsedRealtime();
	}
	public void setChunked(boolean value) {
		if (this.chunked == value) return;
		// Switching to buffering after the headers are out is refused, since the length can no
		// longer change; switching off is allowed at any time.
		if (this.headersSent) {
			if (value) throw new HttpException("Header sent");
		}
		this.chunked = value;
		// Leaving buffered mode keeps the buffered bytes and fixes contentLength at their size, so
		// the next flushPending sends them under that length.
		if (!value && this.body != null) this.contentLength = body.size();
	}
	public boolean isChunked(){ return this.chunked; }

	ServerConfig getConfig(){ return this.request.getConfig(); }

	public long getContentLength() {
		// While buffering, the length is the buffered byte count; otherwise it is the value set or
		// computed earlier.
		return chunked
				? (body == null ? 0 : body.size())
				: this.contentLength;
	}
	public HeaderList getHeaders() {
		if (this.headers == null) this.headers = new HeaderList();
		return this.headers;
	}
	boolean isHeadersSent() {
		return this.headersSent;
	}
	public void setContentType(String value) {
		if (this.headersSent) throw new HttpException("Header sent");
		this.contentType = value;
	}
	/**
	 * Sends the first maxLength bytes of data directly, with no header handling, and flushes; any
	 * failure, including a lost connection, surfaces as HttpException.
	 */
	public void writeBytes(byte[] data, int maxLength) {
		if (data == null || maxLength < 1) return;
		try {
			OutputStream outputStream = getOutputStream();
			outputStream.write(data, 0, maxLength);
			outputStream.flush();
		} catch (Exception e) {
			throw new HttpException(e);
		}
	}
	public void setStatusCode(int value) {
		if (this.headersSent) throw new HttpException("Header sent");
		this.statusCode = value;
	}
	public void setContentLength(long value) {
		if (this.headersSent) throw new HttpException("Header sent");
		this.contentLength = value;
	}
	private void writeBuffer(ByteBuffer buffer) {
		if (buffer == null || buffer.size() < 1) return;
		OutputStream outputStream;
		try {
			outputStream = getOutputStream();
			buffer.writeTo(outputStream);
			outputStream.flush();
		} catch (Exception e){
			throw new HttpException(e);
		}
	}
	public void write(byte[] data, int maxLength) {
		if (maxLength < 1) return;
		// Non-buffered writes send the pending headers and buffered bytes first, so the output
		// keeps its order.
		if (this.chunked) {
			if (body == null) this.body = new ByteBuffer();
			this.body.append(data, 0, maxLength);
		}
		else {
			flushPending();
			writeBytes(data, maxLength);
		}
	}
	public void writeText(String text) {
		if (TextUtils.isEmpty(text)) return;
		byte[] data = text.getBytes(UTF_8);
		// Text written before the headers switches the response to buffering, so Content-Length
		// comes from the full text at flush time.
		if (!this.chunked && !this.headersSent) this.chunked = true;
		write(data, data.length);
	}
	public void writeStream(Block stream) throws IOException {
		if (stream == null) return;
		final int maxChunkSize = 10240;
		// stopAt is 0 while data flows, the deadline after the first empty read, or -1 when no
		// timeout is set; any successful read resets it to 0.
		long stopAt = 0;
		byte[] buffer = new byte[maxChunkSize];
		while (true) {
			int read = stream.read(buffer, 0, buffer.length);
			if (read > 0) {
				stopAt = 0;
				write(buffer, read);
			}
			else if (read < 0) {
				break;
			}
			else if (stopAt < 0) {
				// no timeout configured
			}
			else if (stopAt == 0) {
				stopAt = computeTimeout();
			}
			else if (SystemClock.elapsedRealtime() > stopAt) {
				throw new IOException("Source too slow");
			}
		}
	}
	public void writeRange(Block stream, long startAt, long length) throws IOException {
		if (stream == null || length <= 0) return;
		final int maxChunkSize = 10240;
		byte[] buffer = new byte[maxChunkSize];

		stream.skip(startAt);
		long stopAt = 0;
		while (length > 0) {
			// Reads at most the remaining length; e.g. a length of 25000 reads 10240, then 10240,
			// then 4520.
			int read = stream.read(buffer, 0, (int)Math.min(length, buffer.length));
			if (read > 0) {
				stopAt = 0;
				write(buffer, read);
				length -= read;
			}
			else if (read < 0) {
				// Reaching the end of the stream before length bytes have been copied is an error.
				throw new IOException("stream too short");
			} else if (stopAt < 0) {
				// no timeout configured
			} else if (stopAt == 0) {
				stopAt = computeTimeout();
			} else if (SystemClock.elapsedRealtime() > stopAt) {
				throw new IOException("Source too slow");
			}
		}
	}
	public void sendError(int statusCode, String message) {
		String pageBody = this.request.server.buildErrorPage(statusCode, message);
		this.statusCode = statusCode;
		// Length counts UTF-8 bytes, matching what writeText sends.
		this.contentLength = pageBody.getBytes(UTF_8).length;
		// Any buffered body is dropped so only the error page follows the headers.
		this.body = null;
		// sendHeaders clears chunked, so writeText below sends the page directly rather than
		// buffering it.
		this.sendHeaders();
		writeText(pageBody);
		this.request.server.fireEvent(ServerEventType.ClientResult, statusCode);
	}
	void sendRedirect(RedirectException re) {
		int statusCode = (re == null) ? 0 : re.statusCode;
		// A missing exception or a code outside 300–399 falls back to 301.
		if (statusCode < 300 || statusCode >= 400) {
			statusCode = 301;
		}
		URI target = re == null ? null : re.location;
		if (target != null) {
			this.location = target.toString();
			if (target.isAbsolute()) {
				this.location = this.request.parser.getBaseUri().relativize(target).toString();
			}
		}
		// With no target, location keeps its earlier value, possibly null, and the Location header
		// is then omitted.
		String pageBody = this.request.server.buildRedirectPage(this.location);
		this.statusCode = statusCode;
		this.contentLength = pageBody.getBytes(UTF_8).length;
		this.sendHeaders();
		writeText(pageBody);
	}
	public void flush() {
		this.flushPending();
	}
}
