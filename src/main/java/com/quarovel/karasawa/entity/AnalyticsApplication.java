package com.quarovel.karasawa.entity;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quarovel.karasawa.R;

/**
 * このクラスは、Analytics用Application.
 */
public class AnalyticsApplication extends Application {

	// トラッカー
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Created lazily on the first call; the method is synchronized so concurrent callers share
		// one tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(getApplicationContext());
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}
}
