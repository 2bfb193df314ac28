/*
 * Page views wait in the single shared instance. The Context arguments are ignored except for the
 * periodic Handler's looper.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics library, which no package registry here serves. It keeps the
 * session's page views; dispatch hands them on to android.util.Log and clears them. No network.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private final List<String> pageViews = new ArrayList<String>();
	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	/** Also dispatches by itself every dispatchPeriod seconds. */
	public void startNewSession(String accountId, final int dispatchPeriod, Context context) {
		startNewSession(accountId, context);
		final Handler handler = new Handler(context.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dispatch();
				handler.postDelayed(this, dispatchPeriod * 1000L);
			}
		}, dispatchPeriod * 1000L);
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	public synchronized void dispatch() {
		for (String page : pageViews) {
			Log.i("GoogleAnalyticsTracker", accountId + " " + page);
		}
		pageViews.clear();
	}
}
