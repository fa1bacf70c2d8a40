/*
 * Stand-in for Google Analytics' EasyTracker: no analytics server here, so each hit is written to
 * the log under the tag "EasyTracker" with the activity's class name.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static EasyTracker s_instance = null;

	public static EasyTracker getInstance(Context context) {
		if (s_instance == null)
			s_instance = new EasyTracker();
		return s_instance;
	}

	public void activityStart(Activity activity) {
		Log.i("EasyTracker", "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i("EasyTracker", "activityStop " + activity.getClass().getName());
	}
}
