// Stand-in for the Android part of the Dropbox client2 SDK (not served; the served
// org.syncloud:dropbox-client 1.5.3 has the rest of com.dropbox.client2). A session that gets
// its access token pair through AuthActivity, as the real one: startAuthentication opens
// AuthActivity, and once the caller is back (onResume) authenticationSuccessful and
// finishAuthentication take the granted pair. With the system property dropbox.server
// (host:port) set, the client's calls to the Dropbox hosts go there in plain http instead (a
// replacement server on this machine); unset, they go to Dropbox.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

public class AndroidAuthSession extends AbstractSession {

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		super(appKeyPair, type);
	}

	public void startAuthentication(Context context) {
		AuthActivity.result = null;
		Intent intent = new Intent(context, AuthActivity.class);
		intent.putExtra(AuthActivity.EXTRA_CONSUMER_KEY, getAppKeyPair().key);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public boolean authenticationSuccessful() {
		Intent result = AuthActivity.result;
		return result != null && result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN) != null
				&& result.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET) != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("Authentication was not successful");
		}
		Intent result = AuthActivity.result;
		AuthActivity.result = null;
		setAccessTokenPair(new AccessTokenPair(result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN),
				result.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET)));
	}

	@Override
	public synchronized HttpClient getHttpClient() {
		HttpClient client = super.getHttpClient();
		final String server = System.getProperty("dropbox.server");
		if (server != null) {
			((AbstractHttpClient) client).setRoutePlanner(new HttpRoutePlanner() {
				@Override
				public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) {
					return new HttpRoute(HttpHost.create("http://" + server));
				}
			});
		}
		return client;
	}
}
