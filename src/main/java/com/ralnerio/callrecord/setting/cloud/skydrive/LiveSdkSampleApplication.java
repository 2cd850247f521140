package com.ralnerio.callrecord.setting.cloud.skydrive;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.util.HashMap;

/**
 * The application object. It keeps the Live Connect (OneDrive) client and session shared by the
 * screens and the sync service, and the analytics trackers, one made per kind on first use.
 */
public class LiveSdkSampleApplication extends Application {

	/**
	 * The analytics property id of the app.
	 */
	private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	private LiveAuthClient mAuthClient;
	private LiveConnectClient mConnectClient;
	private LiveConnectSession mSession;

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	public LiveAuthClient getAuthClient() {
		return mAuthClient;
	}

	public void setAuthClient(LiveAuthClient authClient) {
		mAuthClient = authClient;
	}

	public void setConnectClient(LiveConnectClient connectClient) {
		mConnectClient = connectClient;
	}

	public LiveConnectSession getSession() {
		return mSession;
	}

	public void setSession(LiveConnectSession session) {
		mSession = session;
	}
}
