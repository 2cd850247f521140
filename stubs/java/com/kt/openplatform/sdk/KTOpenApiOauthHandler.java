// Stand-in for KT's open API SDK (not served): the user's OAuth 1.0a sign-in through signpost,
// in the form KTOpenApiConsts describes.
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.exception.OAuthException;

public class KTOpenApiOauthHandler {

	private SdkLogger logger;

	public KTOpenApiOauthHandler(String authKey, String authSecret) {
	}

	/** Nothing to keep: the consumer given to each call holds the app keys. */
	public void setKey(String authKey, String authSecret) {
	}

	/** Nothing to keep: the provider given to each call holds the OAuth URLs. */
	public void setOeeInfo(KTOpenApiLoader.KTOpenApiOee oee) {
	}

	public void setLogger(SdkLogger logger) {
		this.logger = logger;
	}

	/** Gets a request token; returns the URL of the sign-in page, or null on failure. */
	public String requestToken(OAuthConsumer consumer, OAuthProvider provider) {
		try {
			return provider.retrieveRequestToken(consumer, KTOpenApiConsts.OAUTH_CALLBACK_URL);
		} catch (OAuthException e) {
			logger.error("request token failed", e);
			return null;
		}
	}

	/** Trades the signed-in request token and the verifier for the user's access token. */
	public boolean accessToken(OAuthConsumer consumer, OAuthProvider provider, String verifier) {
		try {
			provider.retrieveAccessToken(consumer, verifier);
			return consumer.getToken() != null;
		} catch (OAuthException e) {
			logger.error("access token failed", e);
			return false;
		}
	}
}
