// Replacement of Google Drive (the v2 REST API at https://www.googleapis.com/) for the calls the
// app makes through the served google-api-services-drive client, which the system property
// gdrive.root.url points here (e.g. -Dgdrive.root.url=http://127.0.0.1:<port>/):
//   GET  drive/v2/files?q=...                      list, q made of clauses joined by "and":
//                                                  title = '<t>', trashed = false|true, '<id>' in parents
//   POST drive/v2/files                            insert a file's metadata (a folder)
//   POST upload/drive/v2/files?uploadType=resumable   start a media insert: metadata in, Location out
//   PUT  <that Location>                           the content; answers the new file
// The files and their content are kept in memory. Every call needs an "Authorization: Bearer"
// token (GoogleAuthUtil's stand-in makes it); one drive serves all accounts.
package callrecord.server.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriveServer extends LoopbackServer {

	static final String FOLDER = "application/vnd.google-apps.folder";
	static final Pattern TITLE = Pattern.compile("title\\s*=\\s*'(.*)'");
	static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
	static final Pattern PARENT = Pattern.compile("'(.*)'\\s+in\\s+parents");

	final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
	final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	final Map<String, JSONObject> pending = new LinkedHashMap<String, JSONObject>();

	@Override
	void serve(HttpExchange ex, Map<String, String> query) throws Exception {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(ex, 401, "application/json", error(401, "Login Required"));
		} else if (method.equals("GET") && path.equals("/drive/v2/files")) {
			JSONArray items = new JSONArray();
			for (JSONObject file : files.values()) {
				if (matches(file, query.get("q"))) items.put(file);
			}
			send(ex, 200, "application/json", new JSONObject().put("kind", "drive#fileList").put("items", items).toString());
		} else if (method.equals("POST") && path.equals("/drive/v2/files")) {
			send(ex, 200, "application/json", insert(new JSONObject(text(ex)), null).toString());
		} else if (method.equals("POST") && path.equals("/upload/drive/v2/files") && "resumable".equals(query.get("uploadType"))) {
			String id = "upload" + (pending.size() + uploads + 1);
			pending.put(id, new JSONObject(text(ex)));
			ex.getResponseHeaders().set("Location", url() + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
			send(ex, 200, "application/json", "");
		} else if (method.equals("PUT") && pending.containsKey(query.get("upload_id"))) {
			JSONObject file = insert(pending.remove(query.get("upload_id")), body(ex));
			send(ex, 200, "application/json", file.toString());
		} else {
			send(ex, 404, "application/json", error(404, "Not Found"));
		}
	}

	private JSONObject insert(JSONObject file, byte[] content) throws Exception {
		String id = "file" + (files.size() + 1);
		file.put("kind", "drive#file").put("id", id).put("labels", new JSONObject().put("trashed", false));
		if (!file.has("mimeType")) file.put("mimeType", "application/octet-stream");
		if (content != null) {
			file.put("fileSize", String.valueOf(content.length));
			contents.put(id, content);
			uploads++;
		}
		files.put(id, file);
		return file;
	}

	/** Whether the file answers every clause of q; a clause not understood is refused. */
	private static boolean matches(JSONObject file, String q) throws Exception {
		if (q == null) return true;
		for (String clause : q.trim().split("\\s+and\\s+")) {
			Matcher m;
			if ((m = TITLE.matcher(clause)).matches()) {
				if (!file.optString("title").equals(m.group(1).replace("\\'", "'"))) return false;
			} else if ((m = TRASHED.matcher(clause)).matches()) {
				if (file.getJSONObject("labels").getBoolean("trashed") != Boolean.parseBoolean(m.group(1))) return false;
			} else if ((m = PARENT.matcher(clause)).matches()) {
				if (!file.has("parents") || !file.getJSONArray("parents").toString().contains("\"id\":\"" + m.group(1) + "\"")) return false;
			} else {
				throw new IllegalArgumentException("Invalid query: " + clause);
			}
		}
		return true;
	}

	private static String error(int code, String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	/** The content of the files in the folders titled folder, by title. */
	public synchronized Map<String, byte[]> folder(String folder) throws Exception {
		Map<String, byte[]> found = new LinkedHashMap<String, byte[]>();
		for (JSONObject dir : files.values()) {
			if (!dir.optString("title").equals(folder) || !dir.getString("mimeType").equals(FOLDER)) continue;
			for (JSONObject file : files.values()) {
				if (matches(file, "'" + dir.getString("id") + "' in parents")) {
					found.put(file.getString("title"), contents.get(file.getString("id")));
				}
			}
		}
		return found;
	}

	/** How many folders are titled folder. */
	public synchronized int folders(String folder) throws Exception {
		int n = 0;
		for (JSONObject file : files.values()) {
			if (file.optString("title").equals(folder) && file.getString("mimeType").equals(FOLDER)) n++;
		}
		return n;
	}
}
