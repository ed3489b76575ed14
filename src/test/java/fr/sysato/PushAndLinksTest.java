/*
 * Checks screens reached from outside the list: the legal page and a given URL in the browser
 * screen, push messages, and the PDF menu item. Each push posts a notification whose saved intent
 * opens an article, a rubrique or the infographics screen. The push test sends GCM message intents
 * to the app's service and runs each notification's intent, first with no main screen and then
 * with one already running. Push opens are read from the state StandIns exposes for cam, waited on
 * with AccountTest.await. The PDF item opens a companion app or its store page, depending on what
 * the package manager resolves.
 */
package fr.sysato;

import static fr.sysato.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import host.Host;
import standins.StandIns;

/** A11 legal page, A12 push, A13 companion PDF app. */
public class PushAndLinksTest extends AppCase {

	@Test
	public void legalPage() throws Exception {
		MainActivity main = startApp();
		// The legal menu item opens the browser screen with HTML loaded as data.
		shadowOf(main).clickMenuItem(R.id.action_cgu);
		Activity browser = Host.run(0);
		assertTrue(browser instanceof BrowserActivity);
		String html = shadowOf((WebView) browser.findViewById(R.id.activity_browser_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Mentions l&eacute;gales</h1>"));
		browser.finish();
		Host.run(0);

		// With a url extra the browser loads that URL instead.
		browser = Host.launch(new Intent(app(), BrowserActivity.class).putExtra("url", "http://www.news.example/abonnement"));
		assertEquals("http://www.news.example/abonnement", shadowOf((WebView) browser.findViewById(R.id.activity_browser_webview)).getLastLoadedUrl());
		browser.finish();
		Host.run(0);

		// Without extras it finishes at once; unbinding then throws, so its destroy is shown not
		// to unbind.
		browser = Host.launch(new Intent(app(), BrowserActivity.class));
		assertTrue(browser.isFinishing());
		shadowOf(app()).setUnbindServiceShouldThrowIllegalArgument(true);
		Host.run(0);
		assertTrue(browser.isDestroyed());
	}

	@Test
	public void pushOpensItsArticle() throws Exception {
		// A single intent serves all three pushes: each later send replaces PushRequestId,
		// rubrique and news_id.
		Intent message = new Intent(GCMRegistrar.ACTION_MESSAGE).setClassName(app(), "fr.sysato.GCMIntentService")
				.putExtra("message", "Nouvel article").putExtra("title", "Sysato").putExtra("PushRequestId", "42")
				.putExtra("rubrique", "europe").putExtra("news_id", "1006");
		app().startService(message);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).size() == 1);
		// The notification id is the PushRequestId, 42.
		Notification n = shadowOf(nm).getNotification(42);
		assertEquals("Sysato", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification goes through the splash screen, carrying news_id along.
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1006", open.getStringExtra("news_id"));
		Host.launch(open);
		await(() -> Host.run(0) instanceof ArticleActivity);
		assertEquals("Rome et Bruxelles, un dialogue sous tension", title((ArticleActivity) Host.run(0)));
		Host.run(0).finish();
		MainActivity main = waitForMain();
		// Closing the article leaves the main list on the push's rubrique.
		assertEquals("Europe", main.getSupportActionBar().getTitle());
		// The open of push 42 shows up in cam's push_opens.
		await(() -> StandIns.state("cam").getJSONArray("push_opens").toString().contains("\"push\":\"42\""));

		// opened while Main runs: the running Main gets it through onNewIntent
		app().startService(message.putExtra("PushRequestId", "43").putExtra("rubrique", "culture").putExtra("news_id", "1013"));
		await(() -> shadowOf(nm).getNotification(43) != null);
		Host.launch(shadowOf(shadowOf(nm).getNotification(43).contentIntent).getSavedIntent());
		await(() -> Host.run(0) instanceof ArticleActivity);
		assertEquals("La Fête de la musique fait son programme", title((ArticleActivity) Host.run(0)));
		Host.run(0).finish();
		// The same MainActivity instance remains, now on Culture.
		assertSame(main, waitForMain());
		assertEquals("Culture", main.getSupportActionBar().getTitle());

		// an infographie rubrique's article, while Main runs: its screen opens at that article
		app().startService(message.putExtra("PushRequestId", "44").putExtra("rubrique", "Infographies").putExtra("news_id", "1011"));
		await(() -> shadowOf(nm).getNotification(44) != null);
		Host.launch(shadowOf(shadowOf(nm).getNotification(44).contentIntent).getSavedIntent());
		await(() -> Host.run(0) instanceof InfographiesActivity);
		final ViewPager pager = (ViewPager) Host.run(0).findViewById(R.id.pager);
		await(() -> pager.getAdapter() != null);
		// Article 1011 sits at index 1 of the infographics pager.
		assertEquals(1, pager.getCurrentItem());
		Host.run(0).finish();
		assertSame(main, waitForMain());
		main.finish(); // the session closes with the app and reports the push
		// Push 43 is reported only once the main screen finishes.
		await(() -> StandIns.state("cam").getJSONArray("push_opens").toString().contains("\"push\":\"43\""));
	}

	private static String title(ArticleActivity article) {
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		// instantiateItem on a page already added returns its fragment, so this reads the current
		// page's title.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return ((TextView) page.getView().findViewById(R.id.article_titre)).getText().toString();
	}

	@Test
	public void pdfMenuItem() throws Exception {
		MainActivity main = startApp();
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		// With checkActivities on, starting an intent that nothing resolves fails, so each step
		// succeeds only through what has been registered.
		shadowOf(app()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.milibris.courrierinternationallemag"));
		// Only the web store page resolves, so the item opens it.
		pm.addResolveInfoForIntent(web, info("com.android.browser"));
		shadowOf(main).clickMenuItem(R.id.action_pdf);
		assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milibris.courrierinternationallemag"));
		// Once the store app resolves, the market URI is used.
		pm.addResolveInfoForIntent(market, info("com.android.vending"));
		shadowOf(main).clickMenuItem(R.id.action_pdf);
		assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());

		ComponentName companion = new ComponentName("com.milibris.courrierinternationallemag", "com.milibris.Launcher");
		pm.addActivityIfNotPresent(companion);
		// With a launcher activity registered for the companion package, the item starts it
		// directly.
		pm.addIntentFilterForActivity(companion, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		shadowOf(main).clickMenuItem(R.id.action_pdf);
		assertEquals(companion, shadowOf(main).getNextStartedActivity().getComponent());
	}

	static ResolveInfo info(String pkg) {
		// Fills in only a package and an activity name, which is what the package manager shadow
		// needs to resolve the intent.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		return info;
	}
}
