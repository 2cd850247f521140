// Replacement of the app's own server (the maker's, not to be had), on this machine: the pages that
// the code posts to (response.jsp, acrcloud.jsp, truble.jsp, file_upload.jsp) and the info page
// (info/index.jsp). It keeps what it is sent in a folder (-Dserver.dir, default
// <java.io.tmpdir>/callrecord-server): one file a page and act, one form-encoded line a request, and
// the uploaded files in uploads/. It answers from what it keeps in the form that
// common/NetworkCallBack parses: <result><item><tag>value</tag>...</item></result>. SEED-encoded
// values are kept and returned as they came. login_account would grant the purchase: like a
// licence server, this one always refuses it. The code's host names reach it through the hosts
// file stubs/server/hosts (-Djdk.net.hosts.file); it listens on the loopback, ports 80 and 8088.
// Start by hand: mvn -q test-compile exec:exec@server (README); tests call Server.start().
package callrecord.server;

import com.ralnerio.callrecord.common.crypto.seed.Seed;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

	/** Password-hint look-ups an installation (appid) may make a day; more are answered "limit". */
	static final int HINT_LIMIT = 3;
	static final File DIR = new File(System.getProperty("server.dir", new File(System.getProperty("java.io.tmpdir"), "callrecord-server").getPath()));
	static final int[] PORTS = { 80, 8088 };
	static final String INFO_PAGE = "<html><body><h3>Call Recorder</h3>"
			+ "<p><a href=\"http://play.google.com/store/apps/details?id=com.ralnerio.callrecord\">Rate the app</a></p>"
			+ "<p><a href=\"mailto:support@app.example\">Mail us</a></p>"
			+ "<p><a href=\"devicesurvey://\">Report a recording trouble</a></p></body></html>";

	/** The running servers, one list in the JVM though Robolectric loads this class once a sandbox; also the lock of the folder. */
	@SuppressWarnings("unchecked")
	static final List<HttpServer> servers = (List<HttpServer>) System.getProperties().computeIfAbsent("callrecord.server", k -> new ArrayList<HttpServer>());

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Serving on ports 80 and 8088, keeping in " + DIR);
	}

	/** Starts serving; does nothing where this JVM or a server started by hand serves already. */
	public static void start() throws IOException {
		synchronized (servers) {
			for (int port : servers.isEmpty() ? PORTS : new int[0]) {
				try {
					HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
					server.createContext("/", Server::serve);
					server.setExecutor(Executors.newCachedThreadPool());
					server.start();
					servers.add(server);
				} catch (BindException e) {
					System.out.println("Port " + port + " is served already: " + e.getMessage());
				}
			}
		}
	}

	public static void stop() {
		synchronized (servers) {
			for (HttpServer server : servers) server.stop(0);
			servers.clear();
		}
	}

	/** The requests kept for a page's act ("truble_reg_truble"), oldest first. */
	public static List<Map<String, String>> kept(String pageAct) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		File file = new File(DIR, pageAct + ".txt");
		synchronized (servers) {
			try {
				if (file.exists()) {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) list.add(form(line));
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return list;
	}

	static void keep(String pageAct, Map<String, String> request) throws IOException {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> e : request.entrySet()) {
			line.append(line.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		}
		synchronized (servers) {
			DIR.mkdirs();
			Files.write(new File(DIR, pageAct + ".txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	/** The last kept request of a page's act whose fields have the values given (name, value, ...). */
	static Map<String, String> find(String pageAct, String... fields) {
		Map<String, String> found = null;
		for (Map<String, String> kept : kept(pageAct)) {
			boolean same = true;
			for (int i = 0; i < fields.length; i += 2) same &= fields[i + 1] != null && fields[i + 1].equals(kept.get(fields[i]));
			if (same) found = kept;
		}
		return found;
	}

	static Map<String, String> form(String body) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply;
		if (path.equals("/info/index.jsp")) {
			reply = INFO_PAGE;
		} else if (path.equals("/response/file_upload.jsp")) {	// with a photo as multipart, else as a form
			Map<String, String> request = type.startsWith("multipart/form-data") ? parts(body, type.substring(type.indexOf("boundary=") + 9))
					: form(new String(body, StandardCharsets.UTF_8));
			reply = "restore_account_submit".equals(request.get("act")) ? "upload_success" : null;
			if (reply != null) keep("upload_restore_account_submit", request);
		} else if (path.startsWith("/response/") && path.endsWith(".jsp")) {
			String page = path.substring(10, path.length() - 4);
			reply = xml(answer(page, form(new String(body, StandardCharsets.UTF_8))));
		} else {
			reply = null;
		}
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", (path.endsWith("index.jsp") ? "text/html" : "text/xml") + "; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The reply to a page's act; the act is returned as it came (acrcloud.jsp's is SEED-encoded). */
	static Map<String, String> answer(String page, Map<String, String> p) throws IOException {
		String act = page.equals("acrcloud") ? Seed.decode(p.get("act")) : String.valueOf(p.get("act"));
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("act", p.get("act"));
		Map<String, String> account;
		switch (page + "_" + act) {
		case "response_regist_account":
			if (find("response_regist_account", "id", p.get("id")) != null) {
				r.put("rtn_msg", "same_id");
			} else {
				keep("response_regist_account", p);
				r.put("rtn_msg", "ok");
				r.put("id", p.get("id"));
			}
			break;
		case "response_login_account":	// grants the purchase: always refused
			r.put("rtn_msg", "passwd_incollect");
			break;
		case "response_passwd_find":	// the password hint
			p.put("date", LocalDate.now().toString());
			keep("response_passwd_find", p);
			account = find("response_regist_account", "id", p.get("id"));
			int lookups = 0;
			for (Map<String, String> kept : kept("response_passwd_find")) {
				if (kept.get("date").equals(p.get("date")) && String.valueOf(p.get("appid")).equals(kept.get("appid"))) lookups++;
			}
			r.put("rtn_msg", lookups > HINT_LIMIT ? "limit" : account == null ? "id_not_found" : "find_success");
			if (lookups <= HINT_LIMIT && account != null) r.put("hint", account.get("hint"));
			break;
		case "response_find_id":
			account = find("response_regist_account", "email", p.get("email"));
			r.put("rtn_msg", account == null ? "id_not_found" : "find_success");
			if (account != null) r.put("id", account.get("id"));
			break;
		case "response_find_passwd":
			account = find("response_regist_account", "id", p.get("id"), "email", p.get("email"));
			r.put("rtn_msg", account == null ? "account_not_found" : "find_success");
			if (account != null) r.put("passwd", account.get("passwd"));
			break;
		case "response_restore_account_chk_same_id":
			r.put("rtn_msg", find("response_regist_account", "id", p.get("userid")) == null ? "chk_success" : "same_id_found");
			break;
		case "response_regist_gcmid":
		case "response_change_purchase_yn":
		case "truble_reg_truble":
			keep(page + "_" + act, p);
			break;
		case "truble_getData":
			Map<String, String> answers = find("truble_reg_truble", "appid", p.get("appid"));
			r.put("data_empty", answers == null ? "Y" : "N");
			if (answers != null) {
				answers.remove("act");
				r.putAll(answers);
			}
			break;
		case "acrcloud_find_same_id":
			r.put("rtn_msg", find("acrcloud_regist_account", "user_id", p.get("user_id")) == null ? "joinable_id" : "same_id_found");
			break;
		case "acrcloud_regist_account":
			keep("acrcloud_regist_account", p);
			break;
		case "acrcloud_acrcloud_login":
			r.put("rtn_msg", find("acrcloud_regist_account", "user_id", p.get("user_id")) == null ? "id_not_found" : "login_ok");
			break;
		default:
			r.clear();
		}
		return r;
	}

	static String xml(Map<String, String> item) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>");
		if (!item.isEmpty()) {
			xml.append("<item>");
			for (Map.Entry<String, String> e : item.entrySet()) {
				String value = String.valueOf(e.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				xml.append('<').append(e.getKey()).append('>').append(value).append("</").append(e.getKey()).append('>');
			}
			xml.append("</item>");
		}
		return xml.append("</result>").toString();
	}

	/** A multipart request's fields; its files go to uploads/, their paths are the fields' values. */
	static Map<String, String> parts(byte[] body, String boundary) throws IOException {
		Map<String, String> request = new LinkedHashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);	// byte for byte
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0) continue;
			String head = part.substring(0, end);
			String name = head.replaceAll("(?s).*? name=\"([^\"]*)\".*", "$1");
			byte[] value = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=\"")) {
				File file = new File(new File(DIR, "uploads"), new File(head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).getName());
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), value);
				request.put(name, file.getPath());
			} else {
				request.put(name, new String(value, StandardCharsets.UTF_8));
			}
		}
		return request;
	}
}
