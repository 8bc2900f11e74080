// Stand-in for Google Cloud Messaging's client library (gcm.jar): com.google.android.gcm.GCMRegistrar.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registration with a push service that is not there: register() makes a registration id on the
 * device and keeps it, getRegistrationId() gives it back ("" before).
 */
public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device will do: the stand-in needs no Google services. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check: the stand-in needs no receiver or permission in the manifest. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
