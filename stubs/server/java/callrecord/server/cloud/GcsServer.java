// Replacement of Google Cloud Storage (the JSON API v1 at https://www.googleapis.com/) for the call
// the app makes through the served google-api-services-storage client (CommonGCSUtil.getFile),
// which the system property gcs.root.url points here (e.g. -Dgcs.root.url=http://127.0.0.1:<port>/):
//   GET storage/v1/b/<bucket>/o/<object>     an object's metadata, 404 when the bucket has no such object
// The objects are kept in memory, put there by put(). Every call needs an "Authorization: Bearer"
// token (GoogleAuthUtil's stand-in makes it).
package callrecord.server.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GcsServer extends LoopbackServer {

	static final Pattern OBJECT = Pattern.compile("/storage/v1/b/([^/]+)/o/(.+)");

	final Map<String, byte[]> objects = new LinkedHashMap<String, byte[]>();

	@Override
	void serve(HttpExchange ex, Map<String, String> query) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = OBJECT.matcher(ex.getRequestURI().getPath());
		byte[] content = m.matches() && ex.getRequestMethod().equals("GET") ? objects.get(m.group(1) + "/" + m.group(2)) : null;
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
		} else if (content != null) {
			send(ex, 200, "application/json", new JSONObject().put("kind", "storage#object").put("id", m.group(1) + "/" + m.group(2))
					.put("bucket", m.group(1)).put("name", m.group(2)).put("size", String.valueOf(content.length)).toString());
		} else {
			send(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	/** Keeps an object in a bucket. */
	public synchronized void put(String bucket, String name, byte[] content) {
		objects.put(bucket + "/" + name, content);
	}
}
