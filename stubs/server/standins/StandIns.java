// Stand-in back ends (not the real services): one small HTTP server that plays the MobilEyes API
// (api-host.example), the Cam server (cam-api.example) and the news site (www.news.example) on this
// machine. Port 8765 on 127.0.0.1 receives the app's HttpURLConnection requests through the JVM proxy
// settings (absolute URI, Host header); port 80 receives HttpRequest.postSocket's raw socket (the host
// names resolve to 127.0.0.1 through stubs/data/hosts). Data: stubs/data/. Records: target/standins/.
package standins;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandIns {

	public static final int PROXY_PORT = 8765, SOCKET_PORT = 80;
	static final File DATA = new File("stubs/data"), OUT = new File("target/standins");
	// set while this JVM runs the stand-ins, so that a copy of this class in another class loader
	// (one Robolectric sandbox per configuration) can stop them
	private static final String TOKEN = "standins.token";
	private static final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	private static final List<Thread> acceptors = new ArrayList<Thread>();
	private static String token;

	private StandIns() {}

	/** Starts the stand-ins once, from the seed data; a port already taken is left to whoever holds it. */
	public static synchronized void start() {
		if (!sockets.isEmpty() || System.getProperty(TOKEN) != null) return;
		ServerSocket proxy = bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PROXY_PORT));
		if (proxy == null) {
			if (new File(OUT, "running").exists()) return; // the README command runs them for this checkout
			// another checkout's run holds the port: this one gets its own on a free port
			proxy = bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		}
		System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
		ServerSocket raw = bind(new InetSocketAddress(SOCKET_PORT));
		delete(OUT);
		new File(OUT, "uploads").mkdirs();
		MobilEyesApi.reset();
		CamServer.reset();
		NewsSite.reset();
		token = UUID.randomUUID().toString();
		System.setProperty(TOKEN, token);
		for (ServerSocket s : new ServerSocket[] { proxy, raw }) {
			if (s != null) accept(s);
		}
	}

	/** Stops the stand-ins this JVM runs (back ends down); stand-ins of another process stay. */
	public static synchronized void stop() {
		if (sockets.isEmpty()) {
			String t = System.getProperty(TOKEN);
			if (t == null) return;
			try { // they run in another class loader of this JVM: ask them
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("http.proxyPort")
						+ "/standins/stop?token=" + t).openConnection(Proxy.NO_PROXY);
				c.getResponseCode();
				c.disconnect();
			} catch (IOException e) {
				System.clearProperty(TOKEN);
			}
			return;
		}
		for (ServerSocket s : sockets) {
			try { s.close(); } catch (IOException ignore) {}
		}
		for (Thread t : acceptors) { // the port is free once accept() has returned
			try { t.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		sockets.clear();
		acceptors.clear();
		System.clearProperty(TOKEN);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		if (sockets.isEmpty() || sockets.get(0).getLocalPort() != PROXY_PORT) {
			System.err.println("standins: port " + PROXY_PORT + " is taken (stand-ins already running?)");
			System.exit(1);
		}
		new File(OUT, "running").deleteOnExit();
		try { new File(OUT, "running").createNewFile(); } catch (IOException e) {}
		System.out.println("Stand-ins (data " + DATA.getAbsolutePath() + ", records " + OUT.getAbsolutePath() + "):");
		System.out.println("  proxy 127.0.0.1:" + PROXY_PORT + " -> http://api-host.example/Api.ashx (MobilEyes API),");
		System.out.println("    http://cam-api.example/api.ashx (Cam), http://www.news.example/ (news site, XML-RPC login)");
		System.out.println("  port " + SOCKET_PORT + " (all addresses) -> the same hosts, for HttpRequest.postSocket");
		System.out.println("  clients: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + PROXY_PORT
				+ " -Dhttp.nonProxyHosts= -Djdk.net.hosts.file=stubs/data/hosts; Ctrl-C stops.");
		new CountDownLatch(1).await();
	}

	private static ServerSocket bind(InetSocketAddress address) {
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(address);
			return s;
		} catch (BindException e) {
			if (!String.valueOf(e.getMessage()).contains("in use"))
				System.err.println("standins: cannot listen on port " + address.getPort() + ": " + e.getMessage());
			return null; // in use: stand-ins already run elsewhere
		} catch (IOException e) {
			System.err.println("standins: cannot listen on port " + address.getPort() + ": " + e.getMessage());
			return null;
		}
	}

	private static void accept(final ServerSocket server) {
		sockets.add(server);
		acceptors.add(daemon(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						daemon(new Runnable() {
							public void run() { serve(s); }
						});
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}));
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "standins");
		t.setDaemon(true);
		t.start();
		return t;
	}

	// ------------------------------------------------------------------ HTTP

	static final class Request {
		String method, host, path, query, remote;
		final Map<String, String> headers = new HashMap<String, String>();
		byte[] body = new byte[0];

		String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
		String param(String name) { return form(query).get(name); }
		String text() { return new String(body, StandardCharsets.UTF_8); }
	}

	static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final List<String[]> headers = new ArrayList<String[]>();

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response text(int status, String text) {
			return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Response json(Object json) {
			return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Response error(int status, String message) {
			return text(status, "Exception: " + message);
		}
	}

	private static void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			Request r = read(in);
			if (r == null) return;
			r.remote = socket.getInetAddress().getHostAddress();
			Response resp;
			try {
				resp = dispatch(r);
			} catch (Exception e) {
				resp = Response.error(500, String.valueOf(e));
			}
			log("requests", r.method, "http://" + r.host + r.path + (r.query == null ? "" : "?" + r.query),
					resp.status, resp.body.length);
			write(socket.getOutputStream(), r.method, resp);
		} catch (IOException e) {
			// client went away
		} finally {
			try { socket.close(); } catch (IOException ignore) {}
		}
	}

	private static Response dispatch(Request r) throws Exception {
		if ("/standins/stop".equals(r.path)) {
			if (token == null || !token.equals(r.param("token"))) return Response.error(403, "bad token");
			stop();
			return Response.text(200, "stopped");
		}
		if ("api-host.example".equals(r.host)) return MobilEyesApi.handle(r);
		if ("cam-api.example".equals(r.host)) return CamServer.handle(r);
		if ("www.news.example".equals(r.host)) return NewsSite.handle(r);
		return Response.error(404, "no stand-in for host " + r.host);
	}

	/** Reads one request; lines may end with LF alone (postSocket writes its headers so). */
	private static Request read(InputStream in) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty()) return null;
		String[] start = line.split(" ");
		if (start.length < 2) return null;
		Request r = new Request();
		r.method = start[0];
		// A header that appears more than once keeps only its last value, because each put
		// replaces the earlier one; an HTTP server that follows the standard combines repeated
		// fields rather than dropping them.
		while ((line = line(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0)
				r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
		}
		String target = start[1];
		String host = r.header("host");
		if (target.startsWith("http://")) { // proxy form
			URI uri = URI.create(target);
			host = uri.getHost();
			target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		}
		host = host == null ? "" : host.toLowerCase(Locale.ROOT);
		r.host = host.contains(":") ? host.substring(0, host.indexOf(':')) : host;
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		r.query = q < 0 ? null : target.substring(q + 1);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(r.header("transfer-encoding"))) {
			int size;
			// After the last chunk, the one of size zero, the trailer fields and their closing
			// blank line are left unread; an HTTP/1.1 server reads them, but here the socket is
			// closed after this one response anyway.
			while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, body, size);
				line(in);
			}
		} else if (r.header("content-length") != null) {
			copy(in, body, Integer.parseInt(r.header("content-length")));
		}
		r.body = body.toByteArray();
		return r;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') b.write(c);
		if (c == -1 && b.size() == 0) return null;
		String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int read = in.read(buf, 0, Math.min(n, buf.length));
			if (read < 0) throw new IOException("body cut short");
			out.write(buf, 0, read);
			n -= read;
		}
	}

	private static void write(OutputStream out, String method, Response resp) throws IOException {
		// Every status below 400 gets the reason phrase OK and every other one gets Error,
		// whatever the number, unlike a standard HTTP server, which sends the phrase that goes
		// with the code (Not Found for 404); a client that reads only the status number sees no
		// difference.
		StringBuilder h = new StringBuilder("HTTP/1.1 " + resp.status + (resp.status < 400 ? " OK" : " Error") + "\r\n");
		h.append("Content-Type: ").append(resp.type).append("\r\n");
		for (String[] header : resp.headers) h.append(header[0]).append(": ").append(header[1]).append("\r\n");
		// Each response ends its connection, so every request arrives on a fresh socket, whereas
		// an HTTP/1.1 server keeps connections open by default.
		h.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(method)) out.write(resp.body);
		out.flush();
	}

	/** Parses a=b&c=d (URL-encoded, UTF-8); trailing line breaks are ignored. */
	static Map<String, String> form(String s) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (s == null) return out;
		for (String pair : s.trim().split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			try {
				out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				throw new IllegalArgumentException("bad form data");
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ records and data

	/** yyyy-MM-dd HH:mm:ss, UTC (new Date(): Robolectric rewrites System.currentTimeMillis calls). */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** Appends one line to target/standins/name.log: the time, then the fields, tab-separated. */
	static synchronized void log(String name, Object... fields) {
		StringBuilder b = new StringBuilder(now());
		for (Object f : fields) b.append('\t').append(String.valueOf(f).replaceAll("[\t\r\n]+", " "));
		b.append('\n');
		try {
			OUT.mkdirs();
			Files.write(new File(OUT, name + ".log").toPath(), b.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static synchronized void save(String name, JSONObject state) {
		try {
			write(new File(OUT, name + ".json"), state.toString(1).getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static void write(File f, byte[] bytes) {
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	static String data(String path) {
		byte[] b = bytes(new File(DATA, path));
		if (b == null) throw new IllegalStateException("missing stand-in data " + new File(DATA, path));
		return new String(b, StandardCharsets.UTF_8);
	}

	/** The lines of target/standins/name.log ("requests", "mobileyes", "cam", "news"). */
	public static List<String> log(String name) {
		byte[] b = bytes(new File(OUT, name + ".log"));
		if (b == null) return Collections.emptyList();
		List<String> lines = new ArrayList<String>();
		for (String l : new String(b, StandardCharsets.UTF_8).split("\n")) if (!l.isEmpty()) lines.add(l);
		return lines;
	}

	/** The stored state target/standins/name.json ("mobileyes", "cam", "news"), empty if none. */
	public static synchronized JSONObject state(String name) {
		byte[] b = bytes(new File(OUT, name + ".json"));
		try {
			return b == null ? new JSONObject() : new JSONObject(new String(b, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}
}
