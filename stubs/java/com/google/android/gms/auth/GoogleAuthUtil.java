// Stand-in for the Google account token side of Play services (not served on Maven Central),
// as called by the served google-api-client-android's GoogleAccountCredential. Sign-in grants
// the app's request: the token is made on the device from the account name and the scope
// ("local." + URL-safe Base64 of "<account> <scope>"), so a replacement server can read both.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("BadUsername");
		}
		byte[] raw = (accountName + " " + scope).getBytes(Charset.forName("UTF-8"));
		return "local." + Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/** Nothing to forget: tokens are made again from the account name and the scope. */
	public static void invalidateToken(Context context, String token) {
	}
}
