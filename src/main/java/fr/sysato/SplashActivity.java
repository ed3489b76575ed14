/*
 * Shows the splash screen while a worker thread refreshes the rubrique list, re-registers
 * rubriques with Cam and then loads an interstitial ad. The app moves on to MainActivity when the
 * ad reaches state 2 or fails to load, when the worker fails, or after a timeout. Work begins only
 * once CamHandlerService is bound, since onCreated runs from onServiceConnected.
 * startMainActivityIfNeeded is the single exit, reached from several threads and callbacks.
 */
package fr.sysato;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;
import com.zenrevan.mobileyes.objects.MobilEyesCallSettings;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Rubriques;
import fr.sysato.utils.RsLog;

import java.util.ArrayList;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;

public class SplashActivity extends Activity {

    /**
     * In seconds; used when Cam has no "splash_timeout" value.
     */
    private static final long DEFAULT_SPLASH_TIMEOUT = 10;
    /**
     * Same preferences file as SettingsActivity, which writes the per-rubrique flags read here.
     */
    public static final String PREFS_NAME = "fr.lemonde.sysato.sharedpref";
    SASInterstitialView mInterstitialView;

    /**
     * Set in onCreate; cleared when the interstitial reports state 0, so the timeout thread does
     * not leave the screen.
     */
    private boolean mShouldFinishSplashAfterTimeout;

    /**
     * Started from onCreated once the service has connected.
     */
    Thread RequestData = new Thread(new Runnable() {

        @Override
        public void run() {
            try {
                DBManager dBMgr = DataHandler.getDbManager(SplashActivity.this);
                MobilEyesCallSettings settings = new MobilEyesCallSettings();
                // Rubriques are ordered by the "idx" field.
                settings.order = "idx";

                List<Rubriques> rubriques = null;
                // A download failure is only printed; rubriques stays null and the stored list is
                // used.
                try {
                    rubriques = MobilEyesManager.downloadList(dBMgr, settings, Rubriques.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stored rubriques are replaced only by a non-empty download, so an empty or
                // failed download keeps the previous list.
                if (rubriques != null && rubriques.size() > 0) {
                    dBMgr.deleteContents(null, null, Rubriques.class);
                    MobilEyesManager.saveList(dBMgr, settings, rubriques);
                }

                // Retrieve again
                rubriques = MobilEyesManager.getList(dBMgr, settings, Rubriques.class);

                // Check if there are things to display
                // If not, display the things locally (for first start-up)
                if (rubriques == null || rubriques.size() == 0) {
                    // With nothing stored, as on a first launch, the bundled "rubriques.json"
                    // cache is applied and read back.
                    MobilEyesManager.applyCacheList("rubriques.json", dBMgr, settings, Rubriques.class, SplashActivity.this);
                    rubriques = MobilEyesManager.getList(dBMgr, settings, Rubriques.class);
                }

                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // If getList still returns null here, the loop throws and the outer catch moves
                // straight on to MainActivity.
                for (int i = 0; i < rubriques.size(); i++) {
                    final String key = rubriques.get(i).name;

                    List<String> keys = new ArrayList<String>();
                    keys.add(key);

                    // Let's try to reregister to Cam on each startup
                    // Only register if we've allowed the registration
                    if (prefs.getBoolean("mailling_" + key, true)) {
                        // Unlike SettingsActivity, the flag defaults to true here, so a rubrique
                        // never toggled there is registered. Each failure is printed and the loop
                        // goes on to the next rubrique.
                        try {
                            CamHandlerService.getCamInstance(SplashActivity.this).registerForMailling("notifications", Cam.REGISTERING_TYPE.REGISTER, keys);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The ad view is built on the UI thread once the rubrique work is done.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initInterstitiel();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure skips the ad and goes straight to MainActivity.
                startMainActivityIfNeeded();
            }
        }
    });

	private ServiceConnection camConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			onCreated();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

    /**
     * Thread-policy violations are logged and flash the screen, while VM-policy violations are
     * logged and kill the process.
     */
    @SuppressLint("NewApi")
    static void startStrictMode() {

        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().penaltyFlashScreen().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().penaltyDeath().build());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Bound before super.onCreate; nothing else starts until onServiceConnected calls
    	// onCreated.
    	attachCamHandler();
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);
        // Arms the timeout exit before any ad is requested.
        mShouldFinishSplashAfterTimeout = true;
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CamHandlerService.onNewIntent(this, intent);
	}
	
	@Override
	public void onDestroy() {
		// The ad view exists only once initInterstitiel has run.
		if (mInterstitialView != null) {
			mInterstitialView.onDestroy();
		}
		
		unbindService(camConnection);
		super.onDestroy();
	}
	
	
	private void onCreated()
	{
        // GCM registration is requested only when GCMIntentService.hasRegisteredOnce returns
        // false.
        RequestData.start();

        if (!GCMIntentService.hasRegisteredOnce(this)) {
            GCMIntentService.register(this);
        }
	}

    /**
     * Init the SHOWCASE interstitiel.
     */
    public void initInterstitiel() {
        // SASInterstitialView initialization
        mInterstitialView = new SASInterstitialView(this);

        mInterstitialView.setLoaderView(null);

        // SASAdView.AdResponseHandler register
        SASAdView.AdResponseHandler interstitialResponseHandler = new SASAdView.AdResponseHandler() {

            @Override
            public void adLoadingCompleted(SASAdElement adElement) {
                RsLog.d("adLoadingCompleted", "adLoadingCompleted");
            }

            @Override
            public void adLoadingFailed(Exception e) {
                RsLog.d("adLoadingFailed", "adLoadingFailed : " + e.getMessage());
                // A failed load leaves the splash at once rather than waiting for the timeout.
                startMainActivityIfNeeded();
            }

        };
        mInterstitialView.addStateChangeListener(new SASAdView.OnStateChangeListener() {
            @Override
            public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
                // Only event types 0 and 2 act: 0 disarms the timeout and 2 leaves the splash.
                switch (stateChangeEvent.getType()) {
                    case 0: {
                        // cancel splash timeout on first interstitial display
                        mShouldFinishSplashAfterTimeout = false;
                        break;
                    }
                    case 2:
                        // leave the splash screen
                        startMainActivityIfNeeded();
                        break;
                    default:
                        break;
                }
            }
        });

        // This is a simplified call to load the interstitial.
        int siteId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_site_id", "00000"));
        // The ids are parsed from Cam strings, so a non-numeric value throws NumberFormatException
        // on the UI thread.
        int formatId = Integer.parseInt(CamHandlerService.getCamInstance(this).get("smart_formatid_splah", "00000"));
        String pageId = CamHandlerService.getCamInstance(this).get("smart_pageid_splash", "000000");

        // you can add a loader by instantiating the SASRotatingImageLoader
        // and giving it to the interstitial view
        View loader = new SASRotatingImageLoader(this);
        // Alpha is 0, so the loader's background is fully transparent.
        loader.setBackgroundColor(0x00FFFFFF);
        mInterstitialView.setLoaderView(loader);
        mInterstitialView.loadAd(siteId, pageId, formatId, true, "", interstitialResponseHandler);

        // At the end of the timeout, launch the next screen to prevent
        // this one from being displayed indefinitely.
        new Thread() {
            @Override
            public void run() {

				long timeoutInSeconds = Long
						.parseLong(CamHandlerService.getCamInstance(SplashActivity.this).get("splash_timeout",
								String.valueOf(DEFAULT_SPLASH_TIMEOUT)));
                // The Cam value is in seconds: the default 10 gives 10 * 1000 = 10000 ms.
                long splashTimeout = 1000L * timeoutInSeconds;
                try {

                    Thread.sleep(splashTimeout);

                } catch (InterruptedException e) {

                    // An interruption only cuts the wait short; the flag is still checked
                    // afterwards.
                    e.printStackTrace();

                }
                // Skipped once state 0 has arrived, which leaves the exit to the ad's own events.
                if (mShouldFinishSplashAfterTimeout) {
                    startMainActivityIfNeeded();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mInterstitialView != null) {
            // Lets the interstitial react to key releases before the default handling.
            mInterstitialView.handleKeyUpEvent(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    private void startMainActivityIfNeeded() {
        // The isFinishing test keeps a second launch from happening, since the ad callbacks, the
        // worker's catch and the timeout thread can all reach here. putExtras(getIntent()) copies
        // the launching intent's extras to MainActivity.
        if (!isFinishing()) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtras(getIntent());
            startActivity(i);
            finish();
		}
	}

	/**
	 * Same binding as in SettingsActivity: extras and flags come from the launching intent, and
	 * BIND_AUTO_CREATE creates the service if needed.
	 */
	private void attachCamHandler() {
		Intent intent = new Intent(this, CamHandlerService.class);

		if ((getIntent().getExtras() != null)) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
}
