/*
 * Exercises the main list screen. It covers which rubrique's articles show and in which row
 * layout, the drawer of rubriques, and reloads. It also covers the error strips for no network, no
 * content and a lapsed subscription, and the page names logged under ATTag as screens open. Static
 * helpers read the list adapter, the error strip, the news server's request log and the logged
 * page names, and top waits for a given activity. After any step that reloads or returns to the
 * list, tests take main again from waitForMain rather than keep the old reference.
 */
package fr.sysato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import fr.sysato.adapters.baseadapters.ArticleAdapter;
import fr.sysato.models.Compte;
import fr.sysato.models.Rubriques;
import host.Host;
import standins.StandIns;

/** A2 article list, A3 rubrique menu, A14 stats. */
public class MainActivityTest extends AppCase {

	/**
	 * Article ids of the home rubrique in feed order, expected after every load of it.
	 */
	static final List<Long> UNE = Arrays.asList(1001L, 1002L, 1003L, 1004L);

	static List<Long> ids(MainActivity main) {
		List<Long> ids = new ArrayList<Long>();
		ArticleAdapter adapter = (ArticleAdapter) main.getListAdapter();
		// Reads ids from the adapter rather than the views, so rows off screen count too.
		for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItem(i).id);
		return ids;
	}

	/** The first row has the home layout (image above the title). */
	static boolean home(MainActivity main) {
		ListView list = main.getListView();
		// Builds row 0 afresh with no recycled view, so its layout reflects the adapter's choice
		// for position 0.
		View row = list.getAdapter().getView(0, null, list);
		// A vertical content layout puts the image above the title; other rubriques' first rows do
		// not use it.
		return ((LinearLayout) row.findViewById(R.id.article_list_item_content)).getOrientation() == LinearLayout.VERTICAL;
	}

	static String strip(final MainActivity main) throws Exception {
		final TextView strip = (TextView) main.findViewById(R.id.error_message);
		// The wait's result is ignored: if the strip never shows within 5000 ms, null comes back
		// instead of a failure here.
		Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return strip.getVisibility() == View.VISIBLE;
			}
		}, 5000);
		return strip.getVisibility() == View.VISIBLE ? strip.getText().toString() : null;
	}

	/** The news site's last record (the stand-ins' records run on across tests). */
	static String lastNews() {
		List<String> log = StandIns.log("news");
		// The last line reads like one ending in FEED, the rubrique and the user kind,
		// tab-separated, as the assertions match.
		return log.get(log.size() - 1);
	}

	static List<String> pages() {
		List<String> pages = new ArrayList<String>();
		// Every ATTag message in log order, for comparison with the expected page names.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATTag")) pages.add(item.msg);
		return pages;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T top(final Class<T> c) throws Exception {
		// Unlike ArticleActivityTest.top, any instance on top matches.
		final Activity[] top = new Activity[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return c.isInstance(top[0] = Host.run(0));
			}
		}, 20000));
		return (T) top[0];
	}

	/** Lets the drawer slide: nothing draws in LEGACY graphics, so its scroller is driven by hand. */
	static boolean slide(MainActivity main) {
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Sixty looper steps of 16 ms, about 960 ms, each followed by computeScroll so the
		// drawer's animation moves. The result is whether the left drawer ended open.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			layout.computeScroll();
		}
		return layout.isDrawerOpen(main.findViewById(R.id.left_drawer));
	}

	@Test
	public void homeListShowsTheFirstRubriqueInFeedOrder() throws Exception {
		MainActivity main = startApp();
		assertEquals(UNE, ids(main));
		assertTrue(home(main));
		assertTrue(lastNews().endsWith("FEED\tune\tvisitor"));
	}

	@Test
	public void homeButtonTogglesTheDrawerWhichListsRubriquesAndChoosingOneLoadsAndMarksIt() throws Exception {
		MainActivity main = startApp();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// The home button toggles the drawer: open, closed, open.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(slide(main));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertFalse(slide(main));
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(slide(main));
		// The open drawer lays out five rubrique rows, with Europe second.
		assertEquals(5, drawer.getChildCount());
		assertEquals("Europe", ((TextView) drawer.getChildAt(1)).getText().toString());
		// Tapping Europe reloads the list with its three articles and closes the drawer.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		main = waitForMain();
		assertFalse(slide(main));
		assertEquals(Arrays.asList(1005L, 1006L, 1007L), ids(main));
		assertFalse(home(main));
		assertEquals("Europe", main.getSupportActionBar().getTitle());
		Rubriques une = (Rubriques) drawer.getAdapter().getItem(0), europe = (Rubriques) drawer.getAdapter().getItem(1);
		// The chosen row takes the selected colour, while the first keeps the normal one.
		assertEquals(europe.color_selected, ((ColorDrawable) drawer.getChildAt(1).getBackground()).getColor());
		assertEquals(une.color_normal, ((ColorDrawable) drawer.getChildAt(0).getBackground()).getColor());
		assertTrue(lastNews().endsWith("FEED\teurope\tvisitor"));
		// One page name per list shown: the home list, then Europe's.
		assertEquals(Arrays.asList("page=Une::Liste", "page=Europe::Liste"), pages());
	}

	@Test
	public void infographieRubriqueOpensItsScreenAndBackLoadsTheHomeRubrique() throws Exception {
		MainActivity main = startApp();
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		shadowOf(main).clickMenuItem(android.R.id.home);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		main = waitForMain();
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Drawer row 3 opens the infographics screen instead of reloading the list.
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		final InfographiesActivity infographies = top(InfographiesActivity.class);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) infographies.findViewById(R.id.pager);
				// Waits for the pager's adapter to hold the two infographics.
				return pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
			}
		}, 10000));
		assertTrue(pages().contains("page=Infographies::Liste"));
		infographies.onBackPressed();
		Host.run(100); // back on the list, whose result handler starts the reload that waitForMain waits for
		main = waitForMain();
		assertEquals(UNE, ids(main));
		assertTrue(home(main));
	}

	@Test
	public void reloadKeepsFavorites() throws Exception {
		MainActivity main = startApp();
		ListView list = main.getListView();
		// Long press on row 1; 1500 ms covers the one-second wait before the flag changes.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		Host.run(1500);
		assertTrue(((ArticleAdapter) main.getListAdapter()).getItem(1).mFavorite);
		shadowOf(main).clickMenuItem(R.id.action_reload);
		main = waitForMain();
		assertEquals(UNE, ids(main));
		// The reloaded adapter reads the flag back for row 1 only.
		assertTrue(((ArticleAdapter) main.getListAdapter()).getItem(1).mFavorite);
		assertFalse(((ArticleAdapter) main.getListAdapter()).getItem(0).mFavorite);
	}

	@Test
	public void noNetworkAndNoContentShowTheirErrorStrips() throws Exception {
		MainActivity main = startApp();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the reload shows the network strip, and the list keeps its
		// earlier articles.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.action_reload);
		main = waitForMain();
		assertEquals(app().getString(R.string.error_network), strip(main));
		assertEquals(UNE, ids(main));
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back but the server stopped, the reload shows the content strip.
		StandIns.stop();
		shadowOf(main).clickMenuItem(R.id.action_reload);
		main = waitForMain();
		assertEquals(app().getString(R.string.error_content), strip(main));
	}

	@Test
	public void aSubscriberFeedWithoutThePayantMarkerShowsItsStripAndLogsOut() throws Exception {
		app().getSharedPreferences(SplashActivity.PREFS_NAME, 0).edit().putInt("versionCode", StartUpTest.versionCode()).commit();
		// Saves a logged-in subscriber account holding an expired session cookie before the app
		// starts.
		Compte compte = new Compte(app());
		compte.email = "abonne@news.example";
		compte.isLoginValid = true;
		HashMap<String, String> cookie = new HashMap<String, String>();
		cookie.put("SESSnews", "expired");
		compte.addCookie("SESSnews", cookie);
		compte.save(app());
		MainActivity main = startApp();
		// The feed came back without the payant marker, so the subscription strip shows and the
		// saved account is no longer valid.
		assertEquals(app().getString(R.string.error_abo), strip(main));
		assertFalse(new Compte(app()).isLoginValid);
		// The server took a subscriber request but served the free feed.
		assertTrue(lastNews().endsWith("FEED\tune\tsubscriber feed, gratuit"));
		// The first page name carries visitor=false and further fields for this account.
		assertEquals("page=Une::Liste visitor=false,,1", pages().get(0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void screensSendTheirPageNames() throws Exception {
		MainActivity main = startApp();
		ListView list = main.getListView();
		// Opens the first article, then leaves it through its own back handling.
		list.performItemClick(list.getChildAt(0), 0, 0);
		top(ArticleActivity.class).onBackPressed();
		main = waitForMain();
		// Menu items and the screens they open are paired by index. Each screen is left with back,
		// and the list is awaited before the next item.
		int[] items = { R.id.action_settings, R.id.action_cgu, R.id.action_deco };
		Class<?>[] screens = { SettingsActivity.class, BrowserActivity.class, ConnexionActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(main).clickMenuItem(items[i]);
			top((Class<Activity>) screens[i]).onBackPressed();
			main = waitForMain();
		}
		// Only the first five names are compared, in order: list, article, settings, legal page,
		// account.
		assertEquals(Arrays.asList("page=Une::Liste", "page=Une::Les Vingt-Sept s'accordent sur le budget agricole",
				"page=Corporate::R\u00e9glages", "page=Corporate::Mention_L\u00e9gales", "page=Espace_client::Mon_compte"),
				pages().subList(0, 5));
	}
}
