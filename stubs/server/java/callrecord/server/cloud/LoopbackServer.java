// The common part of the replacements of the cloud storages (DriveServer, DropboxServer,
// UcloudServer): an HTTP server of the JDK on 127.0.0.1 with a free port, started and stopped by
// the tests, and the small helpers they share. What each replaces is said at the top of its file.
package callrecord.server.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class LoopbackServer implements HttpHandler {

	private HttpServer server;
	/** How many files were stored. */
	public volatile int uploads;

	/** Starts on a free port of 127.0.0.1 and answers its base URL, "http://127.0.0.1:<port>". */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public final void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (this) {
				serve(ex, query(ex.getRequestURI().getRawQuery()));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", String.valueOf(e));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/** Answers one request; query holds the decoded parameters of its URL. */
	abstract void serve(HttpExchange ex, Map<String, String> query) throws Exception;

	/** The pairs of a form-encoded text (a URL's query or a form body). */
	static Map<String, String> query(String form) throws IOException {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				pairs.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return pairs;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String text(HttpExchange ex) throws IOException {
		return new String(body(ex), StandardCharsets.UTF_8);
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
