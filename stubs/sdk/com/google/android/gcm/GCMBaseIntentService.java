// Stand-in for the GCM client library, which no registry serves: the base of the app's push
// service. It handles the intents that GCMRegistrar (or a host or test) sends to the service.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (intent.hasExtra(GCMRegistrar.EXTRA_ERROR)) {
			onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			GCMRegistrar.setRegistrationId(this, registrationId);
			onRegistered(this, registrationId);
		} else if (GCMRegistrar.ACTION_UNREGISTRATION.equals(action)) {
			String registrationId = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, registrationId);
		} else if (GCMRegistrar.ACTION_MESSAGE.equals(action)) {
			onMessage(this, intent);
		}
	}
}
