// Stand-in for the Android part of the Dropbox client2 SDK (not served): the activity the app's
// manifest declares for Dropbox sign-in. It grants the request at once: it makes a new access
// token pair on the device, leaves it in result for AndroidAuthSession, and closes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

public class AuthActivity extends Activity {

	public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
	public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
	public static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";

	/** The last sign-in's answer, read once by AndroidAuthSession. */
	public static Intent result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent granted = new Intent();
		granted.putExtra(EXTRA_ACCESS_TOKEN, randomHex(8));
		granted.putExtra(EXTRA_ACCESS_SECRET, randomHex(8));
		result = granted;
		finish();
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
