// Stand-in for the Live SDK (com.microsoft.live, not served on Maven Central): a sign-in state.
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
