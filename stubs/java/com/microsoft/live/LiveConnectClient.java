// Stand-in for the Live SDK (not served): OneDrive calls, answered from a folder on this machine
// that stands for the drive: the system property live.drive.dir, else
// <java.io.tmpdir>/live-drive. Paths as in the Live Connect REST API:
//   "me/skydrive"            the root folder;  "<id>" an item;
//   "me/skydrive/files", "<folder id>/files"   {"data":[items]};
//   "me/skydrive/search?q=X" {"data":[items whose name contains X, case ignored]}.
// An item is {"id","name","type":"folder"|"file","size","parent_id","updated_time"}; an id is
// "folder." or "file." followed by the URL-encoded path below the drive folder. post() makes a
// folder named body.name, upload() copies a file in. A missing item or a clash gives
// {"error":{"code","message"}} as the result, as the real API answers.
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Answers each call from the local drive folder, on the calling thread and with no network. The
 * real client instead sends an HTTPS request to the Live Connect service carrying the session's
 * access token. Here the session is only stored: its token is never sent or checked, so any
 * session object reaches the same drive.
 */
public class LiveConnectClient {

	private static final String ROOT = "me/skydrive";

	private final LiveConnectSession mSession;

	public LiveConnectClient(LiveConnectSession session) {
		mSession = session;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		assertPath(path);
		try {
			String query = null;
			int q = path.indexOf('?');
			if (q >= 0) {
				query = path.substring(q + 1);
				path = path.substring(0, q);
			}
			String[] target = split(path);
			File item = resolve(target[0]);
			if (item == null || !item.exists()) {
				return new LiveOperation(path, error("resource_not_found", path + " does not exist."));
			}
			if (target[1].length() == 0) {
				return new LiveOperation(path, toJson(item));
			}
			JSONArray data = new JSONArray();
			if (target[1].equals("/files") && item.isDirectory()) {
				for (File child : item.listFiles()) {
					data.put(toJson(child));
				}
			} else if (target[1].equals("/search") && item.isDirectory()) {
				search(item, param(query, "q").toLowerCase(Locale.ROOT), data);
			} else {
				return new LiveOperation(path, error("request_url_invalid", path + " is not understood."));
			}
			return new LiveOperation(path, new JSONObject().put("data", data));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		assertPath(path);
		try {
			File parent = resolve(path);
			if (parent == null || !parent.isDirectory()) {
				return new LiveOperation(path, error("resource_not_found", path + " is not a folder."));
			}
			String name = body.optString("name");
			File folder = new File(parent, name);
			if (!validName(name)) {
				return new LiveOperation(path, error("request_body_invalid", "The name is not valid."));
			}
			if (folder.exists()) {
				return new LiveOperation(path, error("resource_already_exists", name + " already exists."));
			}
			if (!folder.mkdir()) {
				throw new IOException("Cannot create " + folder);
			}
			return new LiveOperation(path, toJson(folder));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	public LiveOperation upload(String path, String filename, File file, OverwriteOption overwrite)
			throws LiveOperationException {
		assertPath(path);
		try {
			File parent = resolve(path);
			if (parent == null || !parent.isDirectory()) {
				return new LiveOperation(path, error("resource_not_found", path + " is not a folder."));
			}
			if (!validName(filename)) {
				return new LiveOperation(path, error("request_parameter_invalid", "The file name is not valid."));
			}
			File dest = new File(parent, filename);
			if (dest.exists() && overwrite == OverwriteOption.DoNotOverwrite) {
				return new LiveOperation(path, error("resource_already_exists", filename + " already exists."));
			}
			copy(file, dest);
			return new LiveOperation(path, toJson(dest));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage(), e);
		} catch (IOException e) {
			throw new LiveOperationException(e.getMessage(), e);
		}
	}

	/** The folder that stands for the drive. */
	static File driveDir() {
		File dir = new File(System.getProperty("live.drive.dir",
				new File(System.getProperty("java.io.tmpdir"), "live-drive").getPath()));
		dir.mkdirs();
		return dir;
	}

	private static void assertPath(String path) {
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("path cannot be null or empty.");
		}
	}

	/** {item part, rest} of a path: "me/skydrive/files" gives {"me/skydrive", "/files"}. */
	private static String[] split(String path) {
		if (path.equals(ROOT) || path.startsWith(ROOT + "/")) {
			return new String[] { ROOT, path.substring(ROOT.length()) };
		}
		int slash = path.indexOf('/');
		return slash < 0 ? new String[] { path, "" } : new String[] { path.substring(0, slash), path.substring(slash) };
	}

	/** The file of "me/skydrive" or an id, or null when it names nothing below the drive. */
	private static File resolve(String ref) throws IOException {
		File root = driveDir().getCanonicalFile();
		if (ref.equals(ROOT)) {
			return root;
		}
		int dot = ref.indexOf('.');
		if (dot < 0) {
			return null;
		}
		File item = new File(root, URLDecoder.decode(ref.substring(dot + 1), "UTF-8")).getCanonicalFile();
		boolean inside = item.equals(root) || item.getPath().startsWith(root.getPath() + File.separator);
		return inside ? item : null;
	}

	private static String idOf(File item) throws IOException {
		String root = driveDir().getCanonicalPath();
		String rel = item.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/');
		if (rel.length() == 0) {
			rel = "/";
		}
		return (item.isDirectory() ? "folder." : "file.") + URLEncoder.encode(rel, "UTF-8");
	}

	private static JSONObject toJson(File item) throws IOException, JSONException {
		File root = driveDir().getCanonicalFile();
		JSONObject json = new JSONObject();
		json.put("id", idOf(item));
		json.put("name", item.getCanonicalFile().equals(root) ? "SkyDrive" : item.getName());
		json.put("type", item.isDirectory() ? "folder" : "file");
		json.put("size", size(item));
		json.put("parent_id", item.getCanonicalFile().equals(root) ? JSONObject.NULL : idOf(item.getParentFile()));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		json.put("updated_time", format.format(new Date(item.lastModified())));
		return json;
	}

	private static long size(File item) {
		if (!item.isDirectory()) {
			return item.length();
		}
		long total = 0;
		for (File child : item.listFiles()) {
			total += size(child);
		}
		return total;
	}

	private static void search(File folder, String text, JSONArray data) throws IOException, JSONException {
		for (File child : folder.listFiles()) {
			if (child.getName().toLowerCase(Locale.ROOT).contains(text)) {
				data.put(toJson(child));
			}
			if (child.isDirectory()) {
				search(child, text, data);
			}
		}
	}

	private static String param(String query, String name) throws UnsupportedEncodingException {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
				}
			}
		}
		return "";
	}

	private static boolean validName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
