/*
 * Keeps the application context and the connectivity service in static fields so other code can
 * reach them without a Context. Both are null until onCreate runs, so isNetworkAvailable must not
 * be called before that.
 */
package fr.sysato;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class App extends Application {
	private static ConnectivityManager sConnectivityManager = null;
	private static Context sContext = null;
	private static App instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
        
		sContext = this.getApplicationContext();
		sConnectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static Context getAppContext() {
		return sContext;
	}

	public static boolean isNetworkAvailable() {
		NetworkInfo localNetworkInfo = sConnectivityManager.getActiveNetworkInfo();
		// True only when there is an active network and it reports itself connected.
		return (localNetworkInfo != null) && (localNetworkInfo.isConnected());
	}
}
