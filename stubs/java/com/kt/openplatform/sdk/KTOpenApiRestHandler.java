// Stand-in for KT's open API SDK (not served): makes the API calls, POST <base>/api/<id>, in the
// form KTOpenApiConsts describes.
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KTOpenApiRestHandler extends KTOpenApiBase {

	private static final long serialVersionUID = 1L;

	private String m_authKey;
	private String m_authSecret;
	private KTOpenApiLoader.KTOpenApiOee m_oee;
	private transient SdkLogger logger;

	public KTOpenApiRestHandler(String authKey, String authSecret) {
		initVars();
		setKey(authKey, authSecret);
	}

	public void setKey(String authKey, String authSecret) {
		m_authKey = authKey;
		m_authSecret = authSecret;
	}

	public void setOeeInfo(KTOpenApiLoader.KTOpenApiOee oee) {
		m_oee = oee;
	}

	public void setLogger(SdkLogger logger) {
		this.logger = logger;
	}

	/** <app key>:<millis>:<hex SHA-256 of "<app key>:<millis>:<app secret>"> */
	public String makeApiToken() {
		String stamp = m_authKey + ":" + System.currentTimeMillis();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((stamp + ":" + m_authSecret).getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return stamp + ":" + hex;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the API with the parameters, signed by the consumer (which holds the user's token). */
	public HashMap<String, Object> call(KTOpenApiLoader.KTOpenApi api, Map<String, ?> params, OAuthConsumer consumer,
			boolean bSSL) {
		String url = m_oee.getServerUrl(bSSL) + api.getPath();
		logger.debug("call " + url);
		Map<String, Object> form = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (e.getValue() != null) form.put(e.getKey(), e.getValue());
			}
		}
		form.put("api_token", makeApiToken());
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = makeNameValuePairs(form);
			post.setEntity(new UrlEncodedFormEntity(pairs, UTF8));
			consumer.sign(post);
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), UTF8);
			if (status != 200) {
				setErrorCode(status);
				return new HashMap<String, Object>(makeErrResult(status, body));
			}
			HashMap<String, Object> result = toMap(new JSONObject(body));
			if (!result.containsKey(RESULT_CODE)) result.put(RESULT_CODE, String.valueOf(status));
			return result;
		} catch (Exception e) {
			logger.error("call failed: " + url, e);
			setErrorCode(500);
			return new HashMap<String, Object>(makeErrResult(500, String.valueOf(e)));
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> result = new LinkedHashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				ArrayList<Object> list = new ArrayList<Object>();
				for (int i = 0; i < array.length(); i++) {
					Object item = array.get(i);
					list.add(item instanceof JSONObject ? textValues((JSONObject) item) : String.valueOf(item));
				}
				result.put(key, list);
			} else if (value == JSONObject.NULL) {
				result.put(key, null);
			} else {
				result.put(key, value instanceof JSONObject ? value : String.valueOf(value));
			}
		}
		return result;
	}

	private static JSONObject textValues(JSONObject item) throws JSONException {
		JSONObject copy = new JSONObject();
		Iterator<String> keys = item.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = item.get(key);
			boolean scalar = !(value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL);
			copy.put(key, scalar ? String.valueOf(value) : value);
		}
		return copy;
	}
}
