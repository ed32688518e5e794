package com.km.life.tiger;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ApplicationController extends Application {

	public static final String LOG_TAG = "KM";


	// The Google Analytics property id for your Google Analytics property
	private static final String PROPERTY_ID = "UA-00000000-0";

	// A reference to the Application object
	private static ApplicationController applicationController = null;

	// A reference to the Google Analytics tracker
	private Tracker tracker;


	@Override
	public void onCreate() {
		// Application onCreate runs before any activity is created, so getInstance works for
		// activity code from then on.
		super.onCreate();

		// Assign the Application object reference to the instance used to
		// reference the Singleton
		applicationController = this;
	}

	/**
	 * @return application instance
	 */
	public static ApplicationController getInstance() {
		// Throws IllegalStateException when called before onCreate has stored the instance.
		checkInstance();
		return applicationController;
	}

	/**
	 * Checks if the Application object reference is null
	 */
	private static void checkInstance() {
		if (applicationController == null) {
			throw new IllegalStateException("Application not yet created !");
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Obtain and configure the Google Analytics tracker
	 * 
	 * @return Google Analytics tracker
	 */
	public synchronized Tracker getTracker() {
		
		// The tracker is created on the first call only. The method is synchronized so that
		// concurrent callers share one tracker instead of each building their own.
		if (tracker == null) {
			GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
			googleAnalytics.getLogger().setLogLevel(0);
			tracker = googleAnalytics.newTracker(PROPERTY_ID);
			tracker.enableAdvertisingIdCollection(true);
		}

		return tracker;
	}
}
