/*
 * Drives the settings screen opened from the main menu and checks what it changes. The text-size
 * seek bar stores a pixel size in the app's preferences, and a later article's HTML must use it.
 * The push toggle must unregister from CamServer and then register again with a new token. The
 * notification page's per-rubrique toggles must add and remove mailing keys. settings() opens the
 * screen only after the push registration is stored and matches CamServer, so each test starts
 * registered. The second test stops StandIns to make a toggle fail, then starts them again before
 * the test ends.
 */
package fr.sysato;

import static fr.sysato.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Test;

import host.Host;
import standins.CamServer;
import standins.StandIns;

/** A10: the settings screen from the menu. */
public class SettingsTest extends AppCase {

	static final String PHONE = "02:00:00:00:00:00";

	/**
	 * The app's own preferences file, where text_size and the mailling_<key> flags are read back.
	 */
	static SharedPreferences prefs() {
		return app().getSharedPreferences("fr.lemonde.sysato.sharedpref", 0);
	}

	/** The GCM registration id stored by the app is the push token the Cam stand-in holds. */
	static boolean registered() {
		// Both sides must agree. A stored id that CamServer doesn't hold counts as not registered,
		// and so does a missing one on either side.
		String id = app().getSharedPreferences("fr.sysato.notifs", 0).getString("registrationId", null);
		return id != null && id.equals(CamServer.pushToken(PHONE));
	}

	/** The subscriptions to the key that reached the Cam stand-in. */
	static long subscriptions(String key) {
		// Counts matching log lines rather than distinct keys, so comparing a count before and
		// after an action shows whether that action sent any subscribe at all.
		return StandIns.log("cam").stream().filter(l -> l.contains("key=" + key + "\tsubscribe")).count();
	}

	static SettingsActivity settings() throws Exception {
		MainActivity main = startApp();
		// Waiting for registration before opening the menu makes the push toggle start checked,
		// which textSizeAndPushSwitch asserts first.
		await(() -> registered());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return (SettingsActivity) Host.run(0);
	}

	@Test
	public void textSizeAndPushSwitch() throws Exception {
		final SettingsActivity settings = settings();
		SeekBar seekbar = (SeekBar) settings.findViewById(R.id.settings_seekbar);
		seekbar.setProgress(100);
		// The listener's onStopTrackingTouch is called directly, as when a drag ends. At progress
		// 100 the stored text_size must be 26, the size the article HTML is checked for below.
		shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
		assertEquals(26, prefs().getInt("text_size", 0));

		final ToggleButton push = (ToggleButton) settings.findViewById(R.id.settings_switch_notifs);
		// Kept to prove that switching push back on brings a new token rather than the old one.
		final String id = CamServer.pushToken(PHONE);
		assertTrue(push.isChecked());
		push.performClick();
		// Switching off must clear CamServer's token and must also remove the registrationId key
		// from the notifs preferences, not merely change its value.
		await(() -> CamServer.pushToken(PHONE) == null && !app().getSharedPreferences("fr.sysato.notifs", 0).contains("registrationId"));
		push.performClick();
		await(() -> registered() && !CamServer.pushToken(PHONE).equals(id));

		settings.finish();
		MainActivity main = waitForMain();
		// Opening an article after settings has finished shows that the stored size is what the
		// article page renders with.
		main.getListView().performItemClick(null, 1, 0);
		final Activity article = Host.run(0);
		await(() -> shadowOf((WebView) article.findViewById(R.id.article_content)).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf((WebView) article.findViewById(R.id.article_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("font-size: 26px"));
	}

	@Test
	public void notificationPage() throws Exception {
		final SettingsActivity settings = settings();
		final ViewFlipper flipper = (ViewFlipper) settings.findViewById(R.id.viewflipper);
		// The manage button flips the ViewFlipper to its second child, whose toggles are found by
		// the rubrique name used as tag.
		settings.findViewById(R.id.manage_notification).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		final ToggleButton europe = (ToggleButton) flipper.findViewWithTag("Europe");
		// Europe is subscribed by start-up registration, so the first click switches it off.
		await(() -> prefs().getBoolean("mailling_Europe", false));
		long subscriptions = subscriptions("Europe");
		europe.performClick();
		// The default of true makes a missing flag fail this wait, so the flag must be stored as
		// false.
		await(() -> !CamServer.mailingKeys(PHONE).contains("Europe") && !prefs().getBoolean("mailling_Europe", true));
		assertEquals(subscriptions, subscriptions("Europe")); // switching off only unsubscribes
		europe.performClick();
		await(() -> CamServer.mailingKeys(PHONE).contains("Europe") && prefs().getBoolean("mailling_Europe", false));

		StandIns.stop();
		// With StandIns stopped the request fails. The toggle first shows off, then must return to
		// on by itself.
		europe.performClick();
		assertFalse(europe.isChecked());
		await(() -> europe.isChecked());
		// A further second of running checks that the toggle and the stored flag stay on after the
		// revert.
		Host.run(1000);
		assertTrue(europe.isChecked());
		assertTrue(prefs().getBoolean("mailling_Europe", false));
		StandIns.start();

		// Back on the notification page returns to the first child without finishing the activity.
		// The home item does the same, and only home on the first page finishes it.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.manage_notification).performClick();
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(settings.isFinishing());
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}
}
