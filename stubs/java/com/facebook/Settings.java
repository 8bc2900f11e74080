// Stand-in for the Facebook SDK 3.x: com.facebook.Settings.
package com.facebook;

/** Keeps the settings the app gives; nothing is published. */
public final class Settings {
	private static volatile boolean sShouldAutoPublishInstall;
	private static volatile String sAppVersion;

	private Settings() {
	}

	public static void setShouldAutoPublishInstall(boolean shouldAutoPublishInstall) {
		sShouldAutoPublishInstall = shouldAutoPublishInstall;
	}

	public static boolean getShouldAutoPublishInstall() {
		return sShouldAutoPublishInstall;
	}

	public static void setAppVersion(String appVersion) {
		sAppVersion = appVersion;
	}

	public static String getAppVersion() {
		return sAppVersion;
	}
}
