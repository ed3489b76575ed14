/*
 * Keeps one static Cam shared by this bound Service and the static onNewIntent entry point, and
 * passes any "PushRequestId" extra from an incoming Intent to that Cam. onCreate builds the Cam
 * from app resources, onDestroy releases and clears it, and onNewIntent or onBind rebuild it on
 * demand when it is null.
 */
package redshift.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import redshift.tools.Cam;
import redshift.tools.objects.PushRequestId;

public class CamHandlerService extends Service {
	/**
	 * Static so the static methods and the service instance use the same object; it is null before
	 * onCreate, after onDestroy, and when resource lookup failed.
	 */
	private static Cam cam;
	private static Cam.CamListener camListener;
	private static long lastNotificationId;
	private final IBinder mBinder = new LocalBinder();
	
	public static void onNewIntent(Context mContext, Intent intent){
		Bundle extra = intent.getExtras();
		
		if (extra == null) return;
		
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) return; //this is not a new notification, but an older one
		
		// The extra is read as a String and parsed to a long; a null Cam, a non-numeric value or
		// any failure in addPushRequestId is swallowed by the empty catch.
		if (extra.containsKey("PushRequestId")) {
			try {
				if (cam == null) cam = getCamInstance(mContext);
				cam.addPushRequestId(new PushRequestId(Long.parseLong(extra.getString("PushRequestId"))), mContext);
			}catch(Exception ex){}
		}
	}
	
	public static Cam.CamListener getCamListener() {
		return camListener;
	}
	
	public static void setCamListener(Cam.CamListener cam_Listener) {
		camListener = cam_Listener;
	}
	
	/**
	 * Get an instance of the Cam, created from the cam_application_id and cam_application_key resources
	 */
	public static Cam getCamInstance(Context mContext){
		if (cam == null) {
			int id_key = mContext.getResources().getIdentifier("cam_application_key", "string", mContext.getPackageName());
			int id_app = mContext.getResources().getIdentifier("cam_application_id", "integer", mContext.getPackageName());
			
			if(id_key == 0)
				Log.e(mContext.getClass().getSimpleName(), "Exception :  No Resource cam_application_key found");
			
			if(id_app == 0)
				Log.e(mContext.getClass().getSimpleName(), "Exception :  No Resource cam_application_id found");
			
			// With both resources missing, the sample cam.xml is logged and null is returned. With
			// only one missing, construction is still tried, the lookup on id 0 throws
			// Resources.NotFoundException, and cam stays null.
			if(id_app == 0 && id_key == 0){
				Log.e(mContext.getClass().getSimpleName(), "Please Provide file \"cam.xml\" in res/values folder: ");
				Log.e(mContext.getClass().getSimpleName(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<resources>\r\n    <integer name=\"cam_application_id\"><!-- id app --></integer>\r\n    <string name=\"cam_application_key\"><!-- secret key --></string>\r\n</resources>");
			}else{
				try {
					cam = new Cam(mContext.getResources().getInteger(id_app), mContext.getString(id_key), mContext);
				}catch(SecurityException se){
					// SecurityException is the only failure passed on to the caller.
					throw se;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return cam;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Bundle extra = intent.getExtras();
		
		if (extra != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) //an intent launched from history is not a new notification
			if (extra.containsKey("PushRequestId")) {
				try {
					if (cam == null) cam = getCamInstance(getBaseContext());
					cam.addPushRequestId(new PushRequestId(Long.parseLong(extra.getString("PushRequestId"))), getBaseContext());
				}catch(Exception ex){}
			}
		return mBinder;
	}
 
	@Override
	public void onCreate(){
		cam = getCamInstance(getBaseContext());
	}
	
	@Override
	public void onDestroy(){
		if (cam != null) cam.release();
		// Clearing the field makes the next getCamInstance build a new Cam rather than return the
		// released one.
		cam = null;
	}
	
	public class LocalBinder extends Binder {
		public CamHandlerService getService() {
			return CamHandlerService.this;
		}
	}
}
