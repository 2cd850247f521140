// Replacement of KT's open API server for uCloud, for what the app calls through the KT SDK's
// stand-in (stubs/java/com/kt/openplatform/sdk, request form in KTOpenApiConsts), which
// -Dkt.openapi.url=http://127.0.0.1:<port> points here:
//   POST /oauth/request_token, GET /oauth/authorize, POST /oauth/access_token   OAuth 1.0a sign-in;
//        authorize is the user's sign-in page, which grants at once: it redirects to
//        ktopenapi://oauth?oauth_token=..&oauth_verifier=..
//   POST /api/1.0.UCLOUD.BASIC.<id>, signed with the user's access token, a form body:
//        GETUSERINFO                              {userId, userName, Folders:[{folder_id, folder_name}]}
//        CREATEFOLDER folder_name                 {folder_id} (a folder at the top)
//        GETCONTENTS folder_id, start, max        {Files:[{file_id, file_name, file_size}], hasMore:Y|N}
//        CREATEFILE folder_id, file_name, mediaType   {file_id}
//        CREATEFILETOKEN file_id, transfer_mode   {file_token, redirect_url}
//        every answer has result_code "200", or another code and result_msg
//   PUT  <redirect_url>?api_token=..&file_token=..   the file's content (the token serves once)
// One user's folders and files are kept in memory.
package callrecord.server.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class UcloudServer extends LoopbackServer {

	static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	static final Pattern VERIFIER = Pattern.compile("oauth_verifier=\"([^\"]*)\"");

	/** request token -> verifier ("" until the user signs in) */
	final Map<String, String> requestTokens = new LinkedHashMap<String, String>();
	final Map<String, String> accessTokens = new LinkedHashMap<String, String>();
	/** folder_id -> folder_name */
	final Map<String, String> folders = new LinkedHashMap<String, String>();
	/** file_id -> {file_id, folder_id, file_name, mediaType}, and its content once uploaded */
	final Map<String, JSONObject> files = new LinkedHashMap<String, JSONObject>();
	final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
	/** upload token -> file_id */
	final Map<String, String> fileTokens = new LinkedHashMap<String, String>();

	@Override
	void serve(HttpExchange ex, Map<String, String> query) throws Exception {
		String path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = header(TOKEN, auth);
		if (path.equals("/oauth/request_token")) {
			String rt = UUID.randomUUID().toString();
			requestTokens.put(rt, "");
			send(ex, 200, "text/plain", "oauth_token=" + rt + "&oauth_token_secret=" + secret() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && requestTokens.containsKey(query.get("oauth_token"))) {
			String verifier = UUID.randomUUID().toString();
			requestTokens.put(query.get("oauth_token"), verifier);
			ex.getResponseHeaders().set("Location", "ktopenapi://oauth?oauth_token=" + query.get("oauth_token") + "&oauth_verifier=" + verifier);
			send(ex, 302, "text/plain", "");
		} else if (path.equals("/oauth/access_token") && token != null && requestTokens.containsKey(token)
				&& requestTokens.get(token).length() > 0 && requestTokens.get(token).equals(header(VERIFIER, auth))) {
			requestTokens.remove(token);
			String at = UUID.randomUUID().toString();
			accessTokens.put(at, "tester");
			send(ex, 200, "text/plain", "oauth_token=" + at + "&oauth_token_secret=" + secret());
		} else if (path.startsWith("/oauth/")) {
			send(ex, 401, "text/plain", "oauth_problem=token_rejected");
		} else if (path.startsWith("/api/") && accessTokens.containsKey(token)) {
			send(ex, 200, "application/json", api(path.substring("/api/1.0.UCLOUD.BASIC.".length()), query(text(ex))).toString());
		} else if (path.startsWith("/api/")) {
			send(ex, 401, "application/json", result("401", "invalid access token").toString());
		} else if (ex.getRequestMethod().equals("PUT") && fileTokens.containsKey(query.get("file_token"))) {
			contents.put(fileTokens.remove(query.get("file_token")), body(ex));
			uploads++;
			send(ex, 200, "application/json", result("200", "OK").toString());
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private JSONObject api(String id, Map<String, String> form) throws Exception {
		JSONObject ok = result("200", "OK");
		if (id.equals("GETUSERINFO")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, String> f : folders.entrySet()) {
				list.put(new JSONObject().put("folder_id", f.getKey()).put("folder_name", f.getValue()));
			}
			return ok.put("userId", "tester").put("userName", "Tester").put("Folders", list);
		} else if (id.equals("CREATEFOLDER") && form.containsKey("folder_name")) {
			String folderId = "folder" + (folders.size() + 1);
			folders.put(folderId, form.get("folder_name"));
			return ok.put("folder_id", folderId);
		} else if (!folders.containsKey(form.get("folder_id")) && (id.equals("GETCONTENTS") || id.equals("CREATEFILE"))) {
			return result("404", "no folder " + form.get("folder_id"));
		} else if (id.equals("GETCONTENTS")) {
			int start = Integer.parseInt(form.get("start")), max = Integer.parseInt(form.get("max")), n = 0;
			JSONArray list = new JSONArray();
			for (JSONObject file : files.values()) {
				if (!file.getString("folder_id").equals(form.get("folder_id")) || !contents.containsKey(file.getString("file_id"))) continue;
				if (n >= start && n < start + max) {
					list.put(new JSONObject(file.toString()).put("file_size", contents.get(file.getString("file_id")).length));
				}
				n++;
			}
			return ok.put("Files", list).put("hasMore", start + max < n ? "Y" : "N");
		} else if (id.equals("CREATEFILE") && form.containsKey("file_name")) {
			String fileId = "file" + (files.size() + 1);
			files.put(fileId, new JSONObject().put("file_id", fileId).put("folder_id", form.get("folder_id"))
					.put("file_name", form.get("file_name")).put("mediaType", form.get("mediaType")));
			return ok.put("file_id", fileId);
		} else if (id.equals("CREATEFILETOKEN") && files.containsKey(form.get("file_id")) && "UP".equals(form.get("transfer_mode"))) {
			String fileToken = UUID.randomUUID().toString();
			fileTokens.put(fileToken, form.get("file_id"));
			return ok.put("file_token", fileToken).put("redirect_url", url() + "/upload");
		}
		return result("400", "bad request " + id + " " + form.keySet());
	}

	private static JSONObject result(String code, String message) throws Exception {
		return new JSONObject().put("result_code", code).put("result_msg", message);
	}

	private static String header(Pattern field, String auth) throws Exception {
		Matcher m = auth == null ? null : field.matcher(auth);
		return m != null && m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
	}

	private static String secret() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The uploaded files in the folders named folder, by name. */
	public synchronized Map<String, byte[]> folder(String folder) throws Exception {
		Map<String, byte[]> found = new LinkedHashMap<String, byte[]>();
		for (JSONObject file : files.values()) {
			String id = file.getString("file_id");
			if (folder.equals(folders.get(file.getString("folder_id"))) && contents.containsKey(id)) {
				found.put(file.getString("file_name"), contents.get(id));
			}
		}
		return found;
	}
}
