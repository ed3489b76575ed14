// Stand-in for the GCM client library, which no registry serves: there is no push service here.
// register() makes a registration id and hands it to the app's GCMIntentService with startService,
// as the push service's broadcast would; a host or test sends messages the same way (ACTION_MESSAGE).
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.gcm.standin.REGISTRATION";
	public static final String ACTION_UNREGISTRATION = "com.google.android.gcm.standin.UNREGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.gcm.standin.MESSAGE";
	/** On ACTION_REGISTRATION: the new registration id. */
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	/** On any action: an error id, handed to onError instead. */
	public static final String EXTRA_ERROR = "error";

	static final String PREFS_NAME = "gcm_standin";
	static final String KEY_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	/** The stand-in runs anywhere. */
	public static void checkDevice(Context context) {
	}

	/** Nothing in the manifest is required beyond the app's GCMIntentService. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = serviceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
		context.startService(intent);
	}

	public static void unregister(Context context) {
		context.startService(serviceIntent(context, ACTION_UNREGISTRATION));
	}

	/** The stored registration id, "" when none. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	/** An intent of the given action for the app's <package>.GCMIntentService. */
	private static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}
}
