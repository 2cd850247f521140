// Stand-in for KT's open API SDK (uCloud, not served on Maven Central): the handler the app
// uses. It joins the first commit's AbstractKTOpenApiHandler and BackButton. call() runs an API
// for the signed-in user; without an access token it starts the user's OAuth sign-in
// (BackButton shows the sign-in page) and answers result_code CBWAIT; BackButton hands the
// callback to retrieveAccessToken, then the OAuthCallbackListener is told, and callAsOauth runs
// the waiting call again. With permenantToken(ctx, true) the access token is kept in the shared
// preferences "kt_openapi_token". Request form: see KTOpenApiConsts.
package com.kt.openplatform.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class KTOpenApiHandler extends AbstractKTOpenApiHandler {

	private static final long serialVersionUID = 1L;
	private static final String PREFERENCES = "kt_openapi_token";

	/** The sign-in page BackButton opens. */
	public static Uri uri;

	OAuthCallbackListener oauthListener;
	private boolean m_bAsyncTask = false;
	private boolean m_bPermanent = false;
	private transient Context m_context;

	protected KTOpenApiHandler(String authKey, String authSecret) {
		super(authKey, authSecret);
	}

	/** A handler ready for calls, or null when the API spec cannot be loaded. */
	public static KTOpenApiHandler createHandler(String authKey, String authSecret) {
		KTOpenApiHandler handler = new KTOpenApiHandler(authKey, authSecret);
		handler.logger = new AndroidLogger();
		handler.initVars();
		return handler.initialize(SDK_VERSION) ? handler : null;
	}

	public void setAsyncTask(boolean bAsyncTask) {
		m_bAsyncTask = bAsyncTask;
	}

	public boolean isAsyncTask() {
		return m_bAsyncTask;
	}

	public void setOauthCallbackListener(OAuthCallbackListener listener) {
		oauthListener = listener;
	}

	/** Keeps the access token across runs (or not); takes a kept one when none is set. */
	public void permenantToken(Context context, boolean permanent) {
		m_context = context.getApplicationContext();
		m_bPermanent = permanent;
		if (permanent && !checkToken()) {
			SharedPreferences prefs = m_context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			setToken(prefs.getString("access_token", null), prefs.getString("token_secret", null));
		}
	}

	public boolean checkToken() {
		return consumer.getToken() != null && consumer.getToken().length() > 0;
	}

	public HashMap<String, String> getAccessToken() {
		HashMap<String, String> token = new HashMap<String, String>();
		token.put("access_token", consumer.getToken());
		token.put("token_secret", consumer.getTokenSecret());
		return token;
	}

	public void setAccessToken(HashMap<String, String> token) {
		setToken(token.get("access_token"), token.get("token_secret"));
	}

	public void clearToken(Context context) {
		setToken(null, null);
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public HashMap<String, ?> call(String api_id, Map<String, ?> params, Map<String, ?> xauth_params, boolean bSSL) {
		return call(api_id, params, xauth_params, null, bSSL);
	}

	/** With a context, a call that lacks the user's token starts the sign-in and answers CBWAIT. */
	public HashMap<String, ?> call(String api_id, Map<String, ?> params, Map<String, ?> xauth_params, Context context,
			boolean bSSL) {
		m_params = params;
		m_xauth_params = xauth_params;
		m_bSSL = bSSL;
		if (!prepare(api_id)) {
			setErrorCode(900);
			return makeErrResult(900, api_id);
		}
		if (m_bRequiredOauth && !checkToken()) {
			if (context == null) {
				setErrorCode(401);
				return makeErrResult(401, "no access token");
			}
			return startOauth(context, bSSL);
		}
		return m_restHandler.call(m_specLoader.getApiInfo(api_id), params, consumer, bSSL);
	}

	/** Runs the call that waited for the sign-in again. */
	public HashMap<String, ?> callAsOauth(boolean bSSL) {
		return call(m_api_id, m_params, m_xauth_params, bSSL);
	}

	/** Finishes the sign-in from BackButton's callback (ktopenapi://oauth?...&oauth_verifier=V). */
	public Boolean retrieveAccessToken(Intent intent) {
		Uri data = intent.getData();
		String verifier = data == null ? null : data.getQueryParameter("oauth_verifier");
		setOauthVerifier(verifier);
		if (provider == null || verifier == null) {
			return false;
		}
		boolean ok = m_oauthHandler.accessToken(consumer, provider, verifier);
		if (ok && m_bPermanent && m_context != null) {
			m_context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString("access_token", consumer.getToken())
					.putString("token_secret", consumer.getTokenSecret()).commit();
		}
		return ok;
	}

	private HashMap<String, ?> startOauth(Context context, boolean bSSL) {
		provider = new CommonsHttpOAuthProvider(makeOauthUrl(bSSL, "/request_token", null),
				makeOauthUrl(bSSL, "/access_token", null), makeOauthUrl(bSSL, "/authorize", null));
		String authUrl = m_oauthHandler.requestToken(consumer, provider);
		if (authUrl == null) {
			setErrorCode(902);
			return makeErrResult(902, "no request token");
		}
		uri = Uri.parse(authUrl);
		BackButton.setCurrentKTOpenApiHandler(this);
		Intent intent = new Intent(context, BackButton.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		HashMap<String, String> result = new LinkedHashMap<String, String>();
		result.put(RESULT_CODE, RESULT_CBWAIT);
		return result;
	}

	private void setToken(String token, String secret) {
		boolean empty = token == null || token.length() == 0;
		consumer.setTokenWithSecret(empty ? null : token, empty ? null : secret);
	}
}
