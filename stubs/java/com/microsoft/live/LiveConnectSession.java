// Stand-in for the Live SDK (not served): a signed-in session, with the tokens LiveAuthClient
// made for it.
package com.microsoft.live;

public class LiveConnectSession {

	private final String mAccessToken;
	private final String mRefreshToken;
	private final Iterable<String> mScopes;

	LiveConnectSession(String accessToken, String refreshToken, Iterable<String> scopes) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		mScopes = scopes;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public Iterable<String> getScopes() {
		return mScopes;
	}
}
