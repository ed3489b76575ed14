/*
 * Drives the article screens through Robolectric. The static helpers open an article from a row of
 * the main list, move its pager, find the fragment page on screen, and read its text fields,
 * rendered HTML and the app's log lines. The favorites and media tests import these helpers too.
 * Each test starts from startApp, opens an ArticleActivity with open, then swipes or clicks views
 * on the page. The page is looked up again after every swipe, because the visible fragment
 * changes. Log counts add up every ShadowLog item under a tag so far in the test, so an expected
 * count includes earlier pages.
 */
package fr.sysato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import fr.sysato.handlers.DataHandler;
import fr.sysato.utils.XmlRpc;
import host.Host;
import standins.StandIns;

/** A4: reading articles, from the list's rows through ArticleActivity's pages. */
public class ArticleActivityTest extends AppCase {

	/** Runs the app until an activity of class c other than below is on top. */
	static <T extends Activity> T top(final Class<T> c, final Activity below) throws Exception {
		// One-element array, so the lambda, which can only capture effectively final locals, can
		// hand back the activity it last saw.
		final Activity[] top = new Activity[1];
		// Each poll runs the app with no delay and records the top activity. Passing below lets a
		// caller wait for a second ArticleActivity stacked over the first, since an instance check
		// alone would match the one already open. Fails with the class name after 20000 ms.
		assertTrue("no " + c.getSimpleName(), Host.waitFor(() -> c.isInstance(top[0] = Host.run(0)) && top[0] != below, 20000));
		return c.cast(top[0]);
	}

	/** Leaves the activity as back does; returns the screen below once it is laid out again. */
	static Activity back(final Activity a) throws Exception {
		a.finish();
		final Activity[] top = new Activity[1];
		// Waits until something other than a is on top and its decor view has no pending layout,
		// so callers can find rows by position on the returned screen. It expects another activity
		// to lie below a.
		assertTrue(Host.waitFor(() -> (top[0] = Host.run(0)) != a && !top[0].getWindow().getDecorView().isLayoutRequested(), 20000));
		return top[0];
	}

	/** Taps row n of the main list and returns the article screen it opens. */
	static ArticleActivity open(MainActivity main, int n) throws Exception {
		// performItemClick goes through the list's item click listener with position n, the same
		// path a row tap takes.
		shadowOf(main.getListView()).performItemClick(n);
		// null for below: any ArticleActivity on top counts, as none is open yet.
		return top(ArticleActivity.class, null);
	}

	/** Swipes to page n. */
	static View swipe(ArticleActivity a, int n) throws Exception {
		// setCurrentItem moves the pager in code. The 100 ms run lets the page change and fragment
		// creation settle before the visible page is looked up.
		a.mPager.setCurrentItem(n);
		Host.run(100);
		return page(a);
	}

	/** The view of the page on screen in the activity's pager. */
	static View page(FragmentActivity a) {
		// A pager keeps neighbouring fragments attached, so several pages exist at once. The one
		// whose user-visible hint is true is the page on screen. Null entries are skipped, and
		// null comes back when no visible fragment has a view yet.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && f.getUserVisibleHint() && f.getView() != null) return f.getView();
		return null;
	}

	static String text(View page, int id) {
		// Casts to TextView, so id must name a text view on the page.
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static String html(View page) {
		// Reads the HTML last handed to the article WebView through loadDataWithBaseURL, as
		// recorded by the WebView shadow; only the latest load is seen.
		return shadowOf((WebView) page.findViewById(R.id.article_content)).getLastLoadDataWithBaseURL().data;
	}

	static int logged(String tag, String part) {
		// Counts items under tag whose message contains part, for example page views under ATTag
		// matched by an article title.
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(part)) n++;
		return n;
	}

	static int interstitials() {
		// Ad view lines carrying format=2003 are what this suite counts as interstitials shown.
		return logged("SASAdView", "format=2003");
	}

	@Test
	public void rowOpensItsArticleAndSwipingShowsTheNext() throws Exception {
		// Row 2 of the home list opens the third article, a gallery, whose fields are read below.
		ArticleActivity a = open(startApp(), 2);
		View page = page(a);
		assertEquals("En images : Avignon se prépare", text(page, R.id.article_titre));
		assertEquals("FESTIVAL", text(page, R.id.article_category));
		assertEquals("LE QUOTIDIEN | 01.06.2024", text(page, R.id.article_source_titre));
		assertTrue(html(page).contains("<p>Trois semaines avant l'ouverture"));
		assertTrue(html(page).contains("LÉA BERNARD</p>"));
		// the gallery's medias are read in turn: the last one's image stays on the page
		assertEquals("http://www.news.example/images/bleu.png", page.findViewById(R.id.article_image).getTag());
		// Exactly one page view is logged for this article, so opening it is tracked once.
		assertEquals(1, logged("ATTag", "page=Une::En images : Avignon se prépare"));

		// Index 3 is the page after the row opened at index 2.
		page = swipe(a, 3);
		assertEquals("Madrid inaugure sa nouvelle ligne de tramway", text(page, R.id.article_titre));
		// the video iframe became a linked thumbnail, the video media the page's image with a play sign
		assertTrue(html(page).contains("<a href=\"//www.youtube.com/embed/aBcD123xYz\">"));
		assertTrue(html(page).contains("src=\"http://img.youtube.com/vi/aBcD123xYz/0.jpg\""));
		assertFalse(html(page).contains("<iframe"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.article_picto_play).getVisibility());
		assertEquals(1, logged("ATTag", "page=Une::Madrid inaugure"));
	}

	@Test
	public void visitorGetsTheNoticeAndAnInterstitialEveryThreePages() throws Exception {
		// Row 1 is an article whose body a visitor only sees in part, under the subscribers'
		// label.
		ArticleActivity a = open(startApp(), 1);
		View page = page(a);
		assertEquals(View.VISIBLE, page.findViewById(R.id.article_label_abonne).getVisibility());
		assertTrue(html(page).contains("La suite de cet article est r&eacute;serv&eacute;e aux abonn&eacute;s."));
		// Text from beyond the cut is absent from the page.
		assertFalse(html(page).contains("Eurostat"));
		// Pages 2, 3 and back to 2 make three page changes. No interstitial has come after the
		// first two, and one comes with the third.
		swipe(a, 2);
		swipe(a, 3);
		assertEquals(0, interstitials());
		swipe(a, 2);
		assertEquals(1, interstitials());
		// Page 0 is not cut for a visitor, so the notice depends on the article.
		assertFalse(html(swipe(a, 0)).contains("r&eacute;serv&eacute;e aux abonn&eacute;s"));
	}

	@Test
	public void subscriberReadsTheWholeArticleWithoutInterstitial() throws Exception {
		MainActivity main = startApp();
		// Logs in with subscriber credentials before the article opens, so pages render in full.
		XmlRpc.connect(main, DataHandler.getCompte(main), "abonne@news.example", "abonne2024");
		ArticleActivity a = open(main, 1);
		String html = html(page(a));
		assertFalse(html.contains("r&eacute;serv&eacute;e aux abonn&eacute;s"));
		// ic_notes_ is the prefix of the extras' icon images, so the extras block is present along
		// with the article's closing text.
		assertTrue(html.contains("ic_notes_") && html.contains("Chiffres d'Eurostat publiés le 31 mai."));
		swipe(a, 2);
		swipe(a, 3);
		swipe(a, 2);
		// The same three page changes as in the visitor test, yet no interstitial for a
		// subscriber.
		assertEquals(0, interstitials());
	}

	@Test
	public void pageTakesTextSizeRubriqueColourAndExtrasAndTheDialogSavesTheSize() throws Exception {
		MainActivity main = startApp();
		// Stores a text size of 20 before any article renders, so the page's inline style takes
		// it.
		app().getSharedPreferences(SettingsActivity.PREFS_NAME, 0).edit().putInt(SettingsActivity.TEXT_SIZE_TOKEN, 20).commit();
		// Drawer item 1 switches the list to the Europe rubrique, whose colour the page then uses;
		// waitForMain returns the reloaded list.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
		main = waitForMain();
		ArticleActivity a = open(main, 0);
		String html = html(page(a));
		// Both the stored size and the rubrique colour reach the page's inline style.
		assertTrue(html.contains("font-size: 20px") && html.contains("color: #2E6DB4"));
		assertTrue(html.contains("<img src=\"file:///android_res/drawable/ic_notes_europe.png\"/> Sondage réalisé"));
		assertTrue(html.contains("bgcolor=\"#2E6DB4\"/><td width=") && html.contains("<td><b>Repères</b><br/>Le scrutin"));

		// The font size button opens an AlertDialog holding a seek bar, reached here through the
		// latest dialog shadow.
		page(a).findViewById(R.id.article_btn_footer_fontsize).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.settings_seekbar)).setProgress(100);
		// At progress 100 the positive button saves a size of 26, as the assertion below checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs posted work so the save happens before the preference is read.
		Host.run(0);
		assertEquals(26, app().getSharedPreferences(SettingsActivity.PREFS_NAME, 0).getInt(SettingsActivity.TEXT_SIZE_TOKEN, 0));
		// A newly shown page renders with the saved size.
		assertTrue(html(swipe(a, 1)).contains("font-size: 26px"));
	}

	@Test
	public void linkedArticleIsDownloadedOnceThenOpenedFromTheDatabase() throws Exception {
		ArticleActivity a = open(startApp(), 0);
		// The ailleurs group holds link views, each tagged with the linked article's XML URL.
		ViewGroup links = (ViewGroup) page(a).findViewById(R.id.ailleurs);
		View link = links.findViewWithTag("http://www.news.example/articles/1099.xml");
		StandIns.stop(); // a failed download takes its progress view away
		link.performClick();
		// A failed download hides the progress view again; waiting for GONE is how the test knows
		// the attempt ended.
		assertTrue(Host.waitFor(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE, 5000));
		// After StandIns.start the next click downloads the article and opens it.
		StandIns.start();
		link.performClick();
		// a is passed as below, so the new ArticleActivity on top is returned rather than a
		// itself.
		ArticleActivity linked = top(ArticleActivity.class, a);
		assertEquals("Le port d'Anvers bat un record", text(page(linked), R.id.article_titre));
		// After its download the linked article is stored under id 1099.
		assertEquals(1, DataHandler.getDbManager(a).getCountContent("id", "id = 1099", null, fr.sysato.models.Article.class));
		// Back returns to the first article screen, which serves the next click.
		assertTrue(back(linked) == a);
		link.performClick();
		linked = top(ArticleActivity.class, a);
		assertEquals("Le port d'Anvers bat un record", text(page(linked), R.id.article_titre));
		int downloads = 0;
		// Counts ARTICLE requests for 1099 in the news log. There is one in all: the failed
		// attempt is absent, and the reopening reads the database.
		for (String line : StandIns.log("news"))
			if (line.contains("ARTICLE") && line.contains("1099")) downloads++;
		assertEquals(1, downloads);

		// one without medias, links or extras
		assertTrue(back(linked) == a);
		links.findViewWithTag("http://www.news.example/articles/1098.xml").performClick();
		linked = top(ArticleActivity.class, a);
		assertEquals("Une comète visible à l'œil nu", text(page(linked), R.id.article_titre));
		// With no medias the image view is hidden.
		assertEquals(View.GONE, page(linked).findViewById(R.id.article_image).getVisibility());
	}

	@Test
	public void shareSendsTheTitleAndLink() throws Exception {
		ArticleActivity a = open(startApp(), 0);
		// Share starts a chooser wrapping an ACTION_SEND; getNextStartedActivity returns that
		// chooser intent.
		page(a).findViewById(R.id.article_btn_footer_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The subject ends with the article's title and the text carries its web URL.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Les Vingt-Sept s'accordent sur le budget agricole"));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.news.example/web/1001.html"));
	}
}
