/*
 * Sends SDK log messages to the Android log under one tag, turning each message into text with
 * String.valueOf so a null prints as null; debug output stays off because isDebug starts false and
 * nothing here changes it.
 */
package com.kt.openplatform.sdk;

import android.util.Log;

import com.kt.openplatform.sdk.util.SdkLogger;

public class AndroidLogger implements SdkLogger {

	private static final String TAG = "KTOpenApi";
	private boolean isDebug = false;
	
	@Override
	public void info(Object msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	@Override
	public void debug(Object msg) {
		if(isDebug){
			Log.d(TAG, String.valueOf(msg));
		}
	}

	@Override
	public void error(Object msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	@Override
	public void error(Object msg, Throwable tw) {
		Log.e(TAG, String.valueOf(msg),  tw);
	}

}
