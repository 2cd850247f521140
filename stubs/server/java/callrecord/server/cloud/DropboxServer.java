// Replacement of Dropbox (REST API v1: api.dropbox.com and api-content.dropbox.com) for the two
// calls the app makes through the served org.syncloud dropbox-client, whose AndroidAuthSession
// stand-in sends its calls here when -Ddropbox.server=127.0.0.1:<port> is set:
//   GET /1/metadata/<root>/<path>    the entry of a file (404 when there is none)
//   PUT /1/files_put/<root>/<path>   store the body as that file; with overwrite=false an existing
//                                    file is kept and the new one named "<name> (1).<ext>", as Dropbox does
// <root> is "sandbox" (the app's folder) or "dropbox"; each is a separate tree here. The files are
// kept in memory. Every call needs an OAuth header with an oauth_token (the granted token pair).
package callrecord.server.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DropboxServer extends LoopbackServer {

	/** "<root><path>" -> content */
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	final Map<String, Integer> revs = new LinkedHashMap<String, Integer>();

	@Override
	void serve(HttpExchange ex, Map<String, String> query) throws Exception {
		String[] call = ex.getRequestURI().getPath().split("/", 5);
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.contains("oauth_token=\"")) {
			send(ex, 401, "application/json", "{\"error\": \"Unauthorized\"}");
			return;
		}
		String root = call.length > 3 ? call[3] : "";
		String path = "/" + (call.length > 4 ? call[4] : "");
		if (call.length > 2 && call[2].equals("metadata") && ex.getRequestMethod().equals("GET")) {
			if (files.containsKey(root + path)) {
				send(ex, 200, "application/json", entry(root, path).toString());
			} else {
				send(ex, 404, "application/json", "{\"error\": \"Path '" + path + "' not found\"}");
			}
		} else if (call.length > 4 && call[2].equals("files_put") && !ex.getRequestMethod().equals("GET")) {
			byte[] content = body(ex);
			if (files.containsKey(root + path) && "false".equals(query.get("overwrite"))) {
				int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
				String base = path.substring(0, dot), ext = path.substring(dot);
				for (int n = 1; files.containsKey(root + path); n++) path = base + " (" + n + ")" + ext;
			}
			files.put(root + path, content);
			uploads++;
			revs.put(root + path, revs.size() + 1);
			send(ex, 200, "application/json", entry(root, path).toString());
		} else {
			send(ex, 404, "application/json", "{\"error\": \"Not found\"}");
		}
	}

	private JSONObject entry(String root, String path) throws Exception {
		int bytes = files.get(root + path).length;
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		return new JSONObject().put("path", path).put("bytes", bytes).put("size", bytes + " bytes").put("is_dir", false)
				.put("rev", Integer.toHexString(revs.get(root + path)) + "0a").put("root", root.equals("sandbox") ? "app_folder" : root)
				.put("modified", rfc822.format(new Date())).put("mime_type", "application/octet-stream").put("thumb_exists", false)
				.put("icon", "page_white");
	}

	/** The files in the app's folder (the "sandbox" root), by path. */
	public synchronized Map<String, byte[]> appFolder() {
		Map<String, byte[]> found = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			if (e.getKey().startsWith("sandbox/")) found.put(e.getKey().substring("sandbox".length()), e.getValue());
		}
		return found;
	}
}
