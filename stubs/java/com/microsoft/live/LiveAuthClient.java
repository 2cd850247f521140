// Stand-in for the Live SDK (not served): sign-in to OneDrive. login() grants the request at
// once: it makes a refresh token on the device and keeps it, as the real client keeps its refresh
// token, in the shared preferences "com.microsoft.live"; initialize() signs in again from that
// token, and logout() forgets it. Listeners are called later on the main thread, as the real ones.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LiveAuthClient {

	private static final String PREFERENCES = "com.microsoft.live";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	private final Context mContext;
	private final String mClientId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LiveAuthClient(Context context, String clientId) {
		mContext = context.getApplicationContext();
		mClientId = clientId;
	}

	/** Signs in from the kept refresh token; UNKNOWN when there is none. */
	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		String refreshToken = prefs().getString(KEY_REFRESH_TOKEN, null);
		if (refreshToken == null) {
			complete(listener, LiveStatus.UNKNOWN, null);
		} else {
			complete(listener, LiveStatus.CONNECTED, newSession(refreshToken, scopes));
		}
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		String refreshToken = prefs().getString(KEY_REFRESH_TOKEN, null);
		if (refreshToken == null) {
			refreshToken = mClientId + "." + UUID.randomUUID().toString();
			prefs().edit().putString(KEY_REFRESH_TOKEN, refreshToken).commit();
		}
		complete(listener, LiveStatus.CONNECTED, newSession(refreshToken, scopes));
	}

	public void logout(LiveAuthListener listener) {
		prefs().edit().remove(KEY_REFRESH_TOKEN).commit();
		complete(listener, LiveStatus.UNKNOWN, null);
	}

	private LiveConnectSession newSession(String refreshToken, Iterable<String> scopes) {
		return new LiveConnectSession(UUID.randomUUID().toString(), refreshToken, scopes);
	}

	private void complete(final LiveAuthListener listener, final LiveStatus status, final LiveConnectSession session) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(status, session, null);
			}
		});
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
