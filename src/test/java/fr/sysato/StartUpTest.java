/*
 * Covers app start-up and the reset that runs when the stored version code is below the installed
 * one. Each test starts the app with startApp and reads the results from three places: the
 * rubriques table through MobilEyesManager, CamServer's push token and mailing keys for PHONE, and
 * the app's preferences. Some tests stop and restart StandIns first, so that CamServer's records
 * hold only what that test produces. newProcess() separates a second start from the first within
 * one test.
 */
package fr.sysato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.zenrevan.mobileyes.MobilEyesManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import host.Host;
import redshift.service.CamHandlerService;
import standins.CamServer;
import standins.StandIns;

/** A1 start-up and A15 update reset. */
public class StartUpTest extends AppCase {

	static final String PHONE = "02:00:00:00:00:00";
	/**
	 * The five rubriques in the order they must be stored and registered. The first four alone are
	 * what the app keeps when the download fails.
	 */
	static final List<String> FIVE = Arrays.asList("\u00c0 la une", "Europe", "\u00c9conomie", "Infographies", "Culture");

	static List<String> rubriques() {
		List<String> names = new ArrayList<String>();
		// Keeps the order MobilEyesManager returns, since the assertions compare whole lists
		// against FIVE.
		for (Rubriques r : MobilEyesManager.getList(DataHandler.getDbManager(app()), null, Rubriques.class)) names.add(r.name);
		return names;
	}

	static int versionCode() throws Exception {
		// The installed package's versionCode, which a reset must write into the preferences.
		return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
	}

	@Test
	public void startDownloadsRubriquesRegistersMailingsAndPushThenShowsMain() throws Exception {
		StandIns.stop(); // fresh records
		StandIns.start();
		MainActivity main = startApp();
		assertEquals(FIVE, rubriques());
		assertEquals(FIVE, CamServer.mailingKeys(PHONE));
		// Push registration and the Cam session finish in the background, so both are polled for
		// up to 10 s. An empty session id means no session has opened yet.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CamServer.pushToken(PHONE) != null && !CamHandlerService.getCamInstance(app()).get_sessionId().equals("");
			}
		}, 10000));
		assertEquals(GCMRegistrar.getRegistrationId(app()), CamServer.pushToken(PHONE));
		// The session id the app holds must be one CamServer has recorded among its sessions.
		assertTrue(StandIns.state("cam").getJSONObject("sessions").has(CamHandlerService.getCamInstance(app()).get_sessionId()));
		// The first SASAdView log is the first ad request, and its site, page and format must
		// match.
		assertEquals("loadAd site=1001 page=3001 format=2001", ShadowLog.getLogsForTag("SASAdView").get(0).msg);
		assertEquals(4, main.getListAdapter().getCount());
	}

	@Test
	public void rubriquesFallBackToTheBundledListThenADownloadReplacesThemAndAFailedOneKeepsThem() throws Exception {
		StandIns.stop(); // fresh records
		StandIns.start();
		final ProxySelector proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() { // the content API is down, the Cam server up
			public List<Proxy> select(URI uri) {
				// Only requests to the content API host are routed through a proxy on localhost
				// port 1, so those connections fail. Every other URI keeps the previous selector's
				// choice, which lets Cam calls through.
				return "api-host.example".equals(uri.getHost())
						? Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))) : proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		// The default selector is process-wide, so it is restored even if startApp throws;
		// otherwise later starts would keep failing.
		try {
			startApp();
		} finally {
			ProxySelector.setDefault(proxies);
		}
		assertEquals(FIVE.subList(0, 4), rubriques());
		assertEquals(FIVE.subList(0, 4), CamServer.mailingKeys(PHONE)); // the bundled ones are registered
		newProcess();
		// Switching Culture off before the next start keeps it out of the registration, even
		// though the download now brings it.
		app().getSharedPreferences(SplashActivity.PREFS_NAME, 0).edit().putBoolean("mailling_Culture", false).commit();
		startApp();
		assertEquals(FIVE, rubriques());
		assertEquals(FIVE.subList(0, 4), CamServer.mailingKeys(PHONE)); // the one switched off is left out
		newProcess();
		// With StandIns stopped the download fails, and the five rubriques stored by the previous
		// start must remain.
		StandIns.stop();
		startApp();
		assertEquals(FIVE, rubriques());
	}

	@Test
	public void splashLeavesForMainWhenTheTimeoutRunsOutBeforeTheAdAnswers() throws Exception {
		// Launches the launcher activity directly instead of through startApp, so the main looper
		// can be stepped by hand.
		final Activity splash = Host.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		// the main looper runs until the interstitial is asked for; its answer then stays queued
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// A 30 s deadline bounds both loops, so a splash that never finishes fails the assertion
		// instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while (ShadowLog.getLogsForTag("SASAdView").isEmpty() && System.currentTimeMillis() < end) {
			// Sleeping only while idle leaves time for background work to post its next task.
			if (looper.isIdle()) Thread.sleep(20);
			else looper.runOneTask();
		}
		while (!splash.isFinishing() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(splash.isFinishing());
		// The splash must have started MainActivity by itself once its timeout ran out.
		Intent main = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		looper.idle(); // the ad's failure comes late: no second start
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The recorded intent is launched by hand to check that main still fills its list.
		Host.launch(main);
		assertEquals(4, waitForMain().getListAdapter().getCount());
	}

	@Test
	public void aHigherVersionCodeErasesTheStoredAccountOnceAnEqualOneKeepsIt() throws Exception {
		SharedPreferences prefs = app().getSharedPreferences(SplashActivity.PREFS_NAME, 0);
		// A stored code one below the installed one makes this start look like an update, so the
		// account must be erased and the current code stored.
		prefs.edit().putInt("versionCode", versionCode() - 1).commit();
		saveAccount();
		startApp();
		assertNull(new Compte(app()).email);
		assertEquals(versionCode(), prefs.getInt("versionCode", 0));
		// A second start with an equal stored code must leave the account saved here untouched.
		saveAccount();
		newProcess();
		startApp();
		assertEquals("lecteur@news.example", new Compte(app()).email);
	}

	private static void saveAccount() {
		// Saves through Compte itself, so the checks read the account from the same storage the
		// app uses.
		Compte compte = new Compte(app());
		compte.email = "lecteur@news.example";
		compte.save(app());
	}
}
