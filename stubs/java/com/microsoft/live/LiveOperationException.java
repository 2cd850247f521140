// Stand-in for the Live SDK (not served): a drive operation that could not be carried out.
package com.microsoft.live;

public class LiveOperationException extends Exception {

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
