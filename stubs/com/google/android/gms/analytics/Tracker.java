// Stand-in for the Google Analytics tracker: it logs each hit it sends, with the screen name set
// last, instead of sending it to a server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String propertyId;
	private String screenName;
	private boolean advertisingIdCollection;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("screenName", screenName);
		Log.i("Analytics", "hit to " + propertyId + " (advertising id " + advertisingIdCollection + "): " + sent);
	}
}
