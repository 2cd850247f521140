// Stand-in for KT's open API SDK (not served): told when the user's OAuth sign-in, started by
// KTOpenApiHandler.call, has ended with an access token (BackButton calls it).
package com.kt.openplatform.sdk;

public interface OAuthCallbackListener {
	void oauthFinished();
}
