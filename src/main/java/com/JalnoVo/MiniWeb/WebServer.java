/*
 * Runs a small threaded HTTP server. start opens a ServerSocket and a thread that accepts
 * connections, wraps each one in a ClientRequest and hands it to a WorkerThread taken from an idle
 * queue or newly created. Each worker parses and answers one request, turning a RedirectException
 * into a redirect page and any other failure into an error page. It then closes the connection and
 * returns itself to the idle queue. The idleThreads lock guards both thread collections, and
 * updateThrottle opens or closes the accept loop's gate by comparing the number of busy workers
 * with maxThreads.
 */
package com.JalnoVo.MiniWeb;

import android.util.SparseArray;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

public class WebServer {
	/**
	 * Maps a numeric status code to its full status line, keyed by the first three characters of
	 * each entry, e.g. "404 Not Found" under 404.
	 */
	private static SparseArray<String> statusLines = new SparseArray<String>();
	static {
		String[] statusCodes = {
				"100 Continue", "101 Switching Protocols", "102 Processing",	// Informational 1xx
				"200 OK",
				"201 Created",
				"202 Accepted",
				"203 Non-Authoritative Information",
				"204 No Content",
				"205 Reset Content",
				"206 Partial Content",
				"207 Multi-Status", 											// Success 2xx
				"300 Multiple Choices", "301 Moved Permanently", "302 Found",
				"303 See Other", "304 Not Modified", "305 Use Proxy",
				"306 Switch Proxy", "307 Temporary Redirect",					// Redirection 3xx
				"400 Bad Request", "401 Unauthorized", "402 Payment Required",
				"403 Forbidden", "404 Not Found", "405 Method Not Allowed",
				"406 Not Acceptable", "407 Proxy Authentication Required",
				"408 Request Timeout", "409 Conflict", "410 Gone",
				"411 Length Required", "412 Precondition Failed",
				"413 Request Entity Too Large", "414 Request-URI Too Long",
				"415 Unsupported Media Type",
				"416 Requested Range Not Satisfiable",
				"417 Expectation Failed", "418 I'm a teapot",
				"421 There are too many connections from your internet address",
				"422 Unprocessable Entity", "423 Locked",
				"424 Failed Dependency",
				"425 Unordered Collection", "426 Upgrade Required",
				"449 Retry With",
				"450 Blocked by Windows Parental Controls",                     // Client Errors 4xx
				"500 Internal Server Error", "501 Not Implemented",
				"502 Bad Gateway", "503 Service Unavailable",
				"504 Gateway Timeout", "505 HTTP Version Not Supported",
				"506 Variant Also Negotiates", "507 Insufficient Storage",
				"509 Bandwidth Limit Exceeded", "510 Not Extended",
				"530 User access denied",                                       // Server Errors 5xx
		};
		for (String statusCode : statusCodes) {
			// Integer.parseInt would throw during class loading for an entry that does not start
			// with three digits.
			statusLines.put(Integer.parseInt(statusCode.substring(0, 3)), statusCode);
		}
	}
	private RedirectListener redirectListener;
	private ServerSocket serverSocket;
	private Thread thread;
	private boolean stopping = false;
	private ServerConfig config;
	private EventListener listener;
	private boolean running = false;
	private Gate gate;
	private int maxThreads = 3;
	private ArrayList<WorkerThread> threads;
	private Queue<WorkerThread> idleThreads;
	private String baseUrl;
	private String resourceClass;
	public WebServer(ServerConfig config) {
		if (config == null) throw new NullPointerException();
		this.config = config;
		this.gate = new Gate(false);
		this.threads = new ArrayList<>();
		this.idleThreads = new ArrayDeque<>();
	}
	/**
	 * Walks the cause chain, writing each throwable's message, class name and stack frames, with
	 * "Inner" between one throwable and its cause.
	 */
	private String describe(Throwable t) {
		if (t == null) return "";
		StringBuilder sb = new StringBuilder();
		while (t != null) {
			sb.append(t.getMessage()).append(t.getClass().getName()).append("\n");
			java.lang.StackTraceElement[] stackTrace = t.getStackTrace();
			if (stackTrace != null && stackTrace.length > 0) {
				sb.append("Stack\n");
				for (int i = 0; i < stackTrace.length; i++) {
					sb.append(stackTrace[i].toString()).append("\n");
				}
			}
			t = t.getCause();
			if (t != null) sb.append("Inner\n");
		}
		return sb.toString();
	}
	private WorkerThread acquireThread() {
		synchronized (idleThreads) {
			// Trimming first means a worker parked while more than maxThreads existed is stopped
			// instead of reused.
			trimIdleThreads();
			WorkerThread result;
			if (idleThreads.size() > 0) {
				result = idleThreads.poll();
			} else {
				// A new WorkerThread starts its own thread in its constructor; it is added to
				// threads while the lock is held so the counts used by updateThrottle stay
				// consistent.
				result = new WorkerThread();
				threads.add(result);
				this.fireEvent(ServerEventType.ThreadStarted, "");
			}
			updateThrottle();
			return result;
		}
	}
	private void trimIdleThreads() {
		// Only idle workers are stopped, and only while the total exceeds maxThreads; e.g. 5
		// threads with 3 idle stop 2, leaving 3.
		while (idleThreads.size() > 0 && threads.size() > maxThreads) {
			WorkerThread t = idleThreads.poll();
			t.stop();
			threads.remove(t);
			this.fireEvent(ServerEventType.ThreadStopped, "");
		}
	}
	private void acceptConnections() {
		this.gate.open();
		// Opened once here; from then on updateThrottle sets the gate's state as workers are taken
		// and released.
		while (!stopping) {
			this.gate.pass();
			ClientSocket client = null;
			try {
				// Wait for the next connection
				Socket socket = serverSocket.accept();
				client = new ClientSocket(socket);
			} catch (Exception ignored) { }
			if (client == null || !client.socket.isConnected()) continue;
			try {
				// The event is fired inside its own try, so a listener or address failure does not
				// drop the connection.
				this.fireEvent(ServerEventType.ClientConnect, client.socket.getRemoteSocketAddress().toString());
			} catch (Exception ignored) { }
			WorkerThread worker = acquireThread();
			ClientRequest request = new ClientRequest(this, client);
			worker.assign(request);
		}
	}
	private void updateThrottle() {
		// Busy workers are the total minus the idle ones; with maxThreads 3, three threads and
		// none idle close the gate, and releasing one reopens it.
		if (threads.size() - idleThreads.size() < maxThreads) {
			this.gate.open();
		} else {
			this.gate.close();
		}
	}
	public String getServerName() { return this.config.getServerName(); }
	public boolean isRunning() { return this.running; }

	public void start() {
		if (this.running && thread != null) return;
		try {
			// A backlog of 0 lets ServerSocket use its default queue length.
			this.serverSocket = new ServerSocket(this.config.getPort(), 0, this.config.getAddress());
			this.thread = new Thread(new Runnable() {
				@Override
				public void run() {
					acceptConnections();
				}
			});
			// stopping is cleared before the accept thread runs, so a server that was stopped
			// earlier can start again.
			this.stopping = false;
			this.thread.start();
			this.running = true;
			fireEvent(ServerEventType.ServerStart, "");
		} catch (Exception e) {
			// A failed start is reported as a ServerStart event carrying the exception text, and
			// running stays false.
			this.fireEvent(ServerEventType.ServerStart, e.toString());
		}
	}

	public void stop() {
		try {
			if (this.thread != null) {
				// stopping is set before the socket is closed so the accept loop, woken by the
				// close, exits rather than waiting again.
				this.stopping = true;
				this.serverSocket.close();
				// Waits at most one second for the accept thread.
				this.thread.join(1000);
				fireEvent(ServerEventType.ServerStop, "");
			}
			this.running = false;
		} catch (Exception e) {
			this.fireException(e);
		}
	}
	private void releaseThread(WorkerThread thread) {
		synchronized (idleThreads) {
			// The worker goes back on the queue before trimming, so a surplus worker can be
			// stopped right away.
			idleThreads.add(thread);
			trimIdleThreads();
			updateThrottle();
		}
	}
	private class WorkerThread {
		// -- a worker thread does the actual work.
		private ClientRequest connection;
		private boolean stopped = false;
		/**
		 * Starts closed; assign opens it for one request and runLoop closes it again.
		 */
		private Gate gate = new Gate(false);
		private Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		}, "WebServer");

		WorkerThread() {
			this.thread.start();
		}
		private void processRequest() throws IOException, URISyntaxException {
			this.connection.parser.parse();
		}
		private void runLoop() {
			while (!this.stopped) {
				this.gate.pass();
				// Checked again after pass because stop opens the gate only to let the loop see
				// stopped.
				if (this.stopped) break;
				try {
					this.processRequest(); 
				} catch (Throwable t){
					this.handleError(t);
				}
				try { this.connection.close(); } catch (Throwable ignored) { }
				// The gate is closed and the connection cleared before the worker is released,
				// since once it is back on the idle queue the accept thread may assign a new
				// request and open the gate.
				this.gate.close();
				this.connection = null;
				WebServer.this.releaseThread(this);
			}
		}
		/**
		 * Runs after a failed request; errors while answering, such as headers already having been
		 * sent, are ignored so the connection is still closed.
		 */
		private void handleError(Throwable t) {
			// -- handle server exception
			try {
				if (t instanceof RedirectException) {
					RedirectException re = (RedirectException) t;
					WebServer.this.fireEvent(ServerEventType.ClientRedirect, String.format("Redirect [%d] %s -> %s",
							re.statusCode, this.connection.parser.getRequestPath(), re.getLocationPath()));
					WebServer.this.notifyRedirect(this.connection.parser.getBaseUri(), re.location);
					this.connection.response.sendRedirect(re);
				} else {
					WebServer.this.fireException(t);
					// send a generic error to the client
					this.connection.response.sendError(404, "Error");
				}
				this.connection.response.flush();
			} catch (Exception ignored) { }
		}
		void assign(ClientRequest request) {
			// The request is stored before the gate opens, so the worker never runs with a stale
			// or null connection.
			this.connection = request;
			gate.open();
		}
		void stop() {
			// stopped is set first and the gate opened after, so a waiting loop wakes and exits.
			this.stopped = true;
			this.gate.open();
		}
	}
	public interface EventListener {
		void onEvent(ServerEvent event);
	}
	public interface RedirectListener {
		void onRedirect(URI baseUri, URI target);
	}
	/**
	 * Builds a plain HTML page titled with the status line from statusText, followed by the
	 * message and the configured server name, address and port.
	 */
	String buildErrorPage(int statusCode, String message) {
		String statusText = statusText(statusCode);
		StringBuilder page = new StringBuilder("<html>\n<head>\n");
		page.append(String.format("<title>%s</title>\n", statusText)).append("</head>\n<body>\n");
		page.append(String.format("<h1>%s</h1>\n", statusText));
		page.append(String.format("<p>%s</p>\n", message));
		page.append("<hr>\n");
		page.append(String.format("<address>%s Server at %s Port %d </address>\n", this.config.getServerName(), this.config.getAddress(), this.config.getPort()));
		page.append("</body>\n</html>\n");
		return page.toString();
	}
	String getBaseUrl() { return this.baseUrl; }
	public void setBaseUrl(String value) { this.baseUrl = value; }
	String buildRedirectPage(String dest) {
		StringBuilder page = new StringBuilder("<html>\n<head>\n");
		page.append("<title>Redirect</title>").append("</head>\n<body>\n");
		page.append(String.format("You are beeing <a href='%s'>redirected </a>\n", dest));
		page.append("</body>\n</html>\n");
		return page.toString();
	}
	private String statusText(int statusCode) {
		String text = WebServer.statusLines.get(statusCode);
		// Codes missing from the table are labelled with the bare code in pages and events.
		return text == null ? String.valueOf(statusCode) : text;
	}
	private void dispatchEvent(ServerEvent event) {
		if (event == null) return;
		// The listener is read once into a local, so a concurrent setEventListener(null) cannot
		// clear it between the check and the call.
		EventListener dispatchTo = this.listener;
		if (dispatchTo != null) {
			dispatchTo.onEvent(event);
		}
	}
	/**
	 * No event is built when no listener is set; the check is repeated in dispatchEvent.
	 */
	void fireEvent(ServerEventType type, String text) {
		if (this.listener != null) {
			ServerEvent event = new ServerEvent(type, text);
			this.dispatchEvent(event);
		}
	}

	/**
	 * The event text is the status line, e.g. 200 gives "200 OK".
	 */
	void fireEvent(ServerEventType type, int statusCode) {
		if (this.listener != null) {
			ServerEvent event = new ServerEvent(type, this.statusText(statusCode));
			this.dispatchEvent(event);
		}
	}
	void fireException(Throwable e) {
		if (this.listener != null && e != null) {
			ServerEvent event = new ServerEvent(ServerEventType.ServerException, describe(e));
			this.dispatchEvent(event);
		}
	}
	/**
	 * Called from a worker thread with the request's base URI and the target as it was thrown,
	 * before any relativizing.
	 */
	public void notifyRedirect(URI source, URI dest) {
		RedirectListener rl = this.redirectListener;
		if (rl != null){
			rl.onRedirect(source, dest);
		}
	}
	public ServerConfig getConfig() { return this.config; }
	/** Names the class beside which the pages' packaged resources lie (the app's help pages). */
	public void setResourceClass(String className) { this.resourceClass = className; }
	/** The class that makes the template pages (a TemplatePageResources.Factory), or null. */
	public String getResourceClass() { return this.resourceClass; }
	public void setEventListener(EventListener listener) { this.listener = listener; }
}
