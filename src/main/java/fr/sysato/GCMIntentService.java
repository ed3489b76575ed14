/*
 * Receives push messages and turns each into a system notification that opens SplashActivity with
 * the message extras. register asks GCMRegistrar for a registration id when the device supports it
 * and no id is known. onRegistered reports the id to the Cam server, using application id and key
 * resources, and stores it in the PREFS_NAME preferences, or unregisters if the server rejects it.
 * onUnregistered reports the removal and clears the stored id. isRegistered and hasRegisteredOnce
 * read the same preferences that these callbacks write.
 */
package fr.sysato;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import redshift.tools.Cam;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String PREFS_NAME = "fr.sysato.notifs";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCM", "Error occured!!! " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			try
			{
				extras.keySet();
				send_notifications(context, extras);
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * checkDevice and checkManifest throw when push is unsupported or the manifest is incomplete;
	 * any exception yields false.
	 */
	public static boolean isNotificationsAvailable(Context context) {
		boolean available = false;
		try{
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			available = true;
		} catch (Exception ex) {}
		return available;
	}
	
	/**
	 * A device counts as registered only while a registration id is stored; onUnregistered writes
	 * null to clear it.
	 */
	public static boolean isRegistered(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String saved_registration_id = settings.getString("registrationId", null);
		
		if (saved_registration_id == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Only onRegistered sets this flag and onUnregistered leaves it, so it stays true after the
	 * first success.
	 */
	public static boolean hasRegisteredOnce(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean("hasRegistered", false);
	}
	
	public static void register(Context context) {
		if (isNotificationsAvailable(context) && (
				// was never registered before
				GCMRegistrar.getRegistrationId(context).equals("") ||
				// no registration id saved locally
				!isRegistered(context))
				) {
			GCMRegistrar.register(context.getApplicationContext(), SENDER_ID);
		}
	}
	
	public static void unregister(Context context) {
		if (isNotificationsAvailable(context)) {
			GCMRegistrar.unregister(context.getApplicationContext());
		}
	}

	// Called when the device receives a registration ID
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Resource ids are looked up by name at runtime; getInteger and getString throw
		// Resources.NotFoundException when a lookup returned 0.
		int idApp = context.getResources().getIdentifier("cam_application_id", "integer", context.getPackageName());
		int id_key = context.getResources().getIdentifier("cam_application_key", "string", context.getPackageName());
		String mid = context.getPackageName();
		String imei = Cam.generateIdPhone(context);
		if (Cam.registerForNotifications(registrationId, Cam.REGISTERING_TYPE.REGISTER, imei, context.getResources().getInteger(idApp), mid, context
				.getResources().getString(id_key))) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("registrationId", registrationId);
			editor.putBoolean("hasRegistered", true);
			editor.commit();
		} else {
			// A registration the server rejected is undone with GCM, so no stored id is kept for
			// it.
			unregister(context);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		int idApp = context.getResources().getIdentifier("cam_application_id", "integer", context.getPackageName());
		int id_key = context.getResources().getIdentifier("cam_application_key", "string", context.getPackageName());
		String mid = context.getPackageName();
		String imei = Cam.generateIdPhone(context);
		// The server's answer is ignored here; the local id is cleared in every case.
		Cam.registerForNotifications("", Cam.REGISTERING_TYPE.UNREGISTER, imei, context.getResources().getInteger(idApp), mid, context.getResources()
				.getString(id_key));
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("registrationId", null);
		editor.commit();
	}

	public static void send_notifications(Context context, Bundle extras)
    {
    	int icon = R.drawable.ic_topbar;
        // A missing "message" or "title" key gives empty text.
        String tickerText = extras.containsKey("message")? extras.getString("message"):"";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = extras.containsKey("title")? extras.getString("title"):"";
        CharSequence contentText = tickerText;
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        
        notificationIntent.putExtras(extras);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notificationIntent.setData(Uri.parse("http://" + (extras.containsKey("PushRequestId")?extras.getString("PushRequestId"):"1")));
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
     // Make the notification visible.
        try{
	        // The push id is also the notification id, so different pushes don't replace each
	        // other and a repeated id replaces its earlier notification; a missing or non-numeric
	        // id such as "abc" falls back to 1.
	        mNotificationManager.notify(Integer.parseInt((extras.containsKey("PushRequestId")?extras.getString("PushRequestId"):"1")), notification);
        } catch(java.lang.NumberFormatException e) {
        	mNotificationManager.notify(1, notification);
        }
    }
}
