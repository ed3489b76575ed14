/*
 * Checks favorites three ways. A long press on a list row shows an add or remove overlay and,
 * after a one-second wait, flips the article's is_favorite flag in the database. The article's
 * footer button flips the flag at once. The favorites screen lists flagged articles and drops them
 * once unflagged. The helpers read state straight from row views and the database, so a long press
 * is always followed by second() before any check.
 */
package fr.sysato;

import static fr.sysato.ArticleActivityTest.back;
import static fr.sysato.ArticleActivityTest.open;
import static fr.sysato.ArticleActivityTest.page;
import static fr.sysato.ArticleActivityTest.text;
import static fr.sysato.ArticleActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.junit.Test;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Article;
import host.Host;

/** A5: favorites, from the list's long press, the article's button and the favorites screen. */
public class FavoritesTest extends AppCase {

	/** Long-presses row n of the activity's list; returns the row. */
	static RelativeLayout longPress(ListActivity a, int n) {
		ListView list = a.getListView();
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; row n must be on screen.
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		// Calls the listener directly, since a long press has no gesture here; it must report the
		// press as consumed.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, n, n));
		return (RelativeLayout) row;
	}

	/** The drawable resource shown by the row's last child, the overlay while there is one. */
	static int overlay(RelativeLayout row) {
		// The overlay sits as the row's last child. When that child is not an ImageView, 0 means
		// no overlay.
		View last = row.getChildAt(row.getChildCount() - 1);
		return last instanceof ImageView ? shadowOf(((ImageView) last).getDrawable()).getCreatedFromResId() : 0;
	}

	/** Runs the app past the one second the long press waits. */
	static void second() throws Exception {
		Host.run(1100);
	}

	static boolean favorite(long id) {
		// True only when exactly one row has that id with the flag set to 1.
		return DataHandler.getDbManager(app()).getCountContent("id", "id = " + id + " AND is_favorite = 1", null, Article.class) == 1;
	}

	@Test
	public void longPressInTheListTogglesTheFavorite() throws Exception {
		MainActivity main = startApp();
		RelativeLayout row = longPress(main, 1);
		// Row 1 is article 1002, not yet a favorite, so the add overlay shows.
		assertEquals(R.drawable.ic_add_favoris_monde, overlay(row));
		second();
		assertTrue(favorite(1002));
		// After the wait the overlay is gone from the row.
		assertEquals(0, overlay(row));
		row = longPress(main, 1);
		assertEquals(R.drawable.ic_remove_favoris_monde, overlay(row));
		second();
		assertTrue(!favorite(1002));
	}

	@Test
	public void articleButtonTogglesTheFavoriteAndTheListBehindFollows() throws Exception {
		MainActivity main = startApp();
		ArticleActivity a = open(main, 0);
		ImageView button = (ImageView) page(a).findViewById(R.id.article_btn_footer_favorite);
		button.performClick();
		assertTrue(favorite(1001));
		assertEquals(R.drawable.ic_remove_favoris, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Back on the list, which has been laid out again.
		assertTrue(back(a) == main);
		// the list has read the flag again: a long press now removes the favorite
		assertEquals(R.drawable.ic_remove_favoris_monde, overlay(longPress(main, 0)));
		second();
		assertTrue(!favorite(1001));
	}

	@Test
	public void favoritesScreenListsNewestFirstOpensThemAndRemovesThem() throws Exception {
		MainActivity main = startApp();
		longPress(main, 0);
		second();
		longPress(main, 1);
		second();
		// With rows 0 and 1 flagged, the menu item opens the favorites screen.
		shadowOf(main).clickMenuItem(R.id.action_favorites);
		FavoritesListActivity favorites = top(FavoritesListActivity.class, null);
		ListView list = favorites.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Items come out as 1001, then 1002.
		assertEquals(1001, ((Article) list.getAdapter().getItem(0)).id);
		assertEquals(1002, ((Article) list.getAdapter().getItem(1)).id);

		shadowOf(list).performItemClick(1);
		ArticleActivity a = top(ArticleActivity.class, null);
		// Opened from this screen, the article's bar reads Favoris.
		assertEquals("Favoris", a.getSupportActionBar().getTitle());
		assertEquals("Inflation : la BCE marque une pause", text(page(a), R.id.article_titre));
		page(a).findViewById(R.id.article_btn_footer_favorite).performClick();
		// The footer button unflags the article; after back the favorites list holds one item.
		assertTrue(back(a) == favorites);
		assertEquals(1, list.getAdapter().getCount());

		longPress(favorites, 0);
		second();
		// A long press on the favorites screen removes the last item once the wait passes.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(!favorite(1001) && !favorite(1002));
	}
}
