// Stand-in for Google Play analytics (not served): a tracker that remembers its screen name and
// drops the hits it is given.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	private String mScreenName;

	Tracker(String trackingId) {
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/** The hit is dropped: there is no analytics server. */
	public void send(Map<String, String> params) {
	}
}
