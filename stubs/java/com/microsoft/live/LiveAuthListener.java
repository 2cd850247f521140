// Stand-in for the Live SDK (not served): the listener of LiveAuthClient's sign-in calls.
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
