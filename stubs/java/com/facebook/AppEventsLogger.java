// Stand-in for the Facebook SDK 3.x: com.facebook.AppEventsLogger.
package com.facebook;

import android.content.Context;

/** Keeps the application id of the last activation; nothing is logged or sent. */
public class AppEventsLogger {
	private static volatile String sActivatedAppId;

	private AppEventsLogger() {
	}

	public static void activateApp(Context context, String applicationId) {
		sActivatedAppId = applicationId;
	}

	public static String getActivatedAppId() {
		return sActivatedAppId;
	}
}
