// Stand-in for the GCM client library (not served): registration without Google's servers.
// register() makes the registration id on the device (kept once made) and hands it to the app's
// <package>.GCMIntentService in a com.google.android.c2dm.intent.REGISTRATION intent, which is
// how the real GCM answers a registration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = "local-" + UUID.randomUUID().toString().replace("-", "");
		}
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
		context.startService(intent);
	}

	/** The id stored by the service once it received it, or "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
