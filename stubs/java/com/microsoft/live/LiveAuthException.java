// Stand-in for the Live SDK (not served): a sign-in failure.
package com.microsoft.live;

public class LiveAuthException extends Exception {

	public LiveAuthException(String message) {
		super(message);
	}
}
