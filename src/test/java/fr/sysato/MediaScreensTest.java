/*
 * Checks the infographics pager, the slideshow opened from a gallery image, and the full-screen
 * image with its caption. It reuses ArticleActivityTest's helpers to open articles, find the
 * visible page and read its text and HTML. The slideshow is followed through its next and back
 * buttons and the numbered strip that marks the current slide. The image screen is also started
 * with no extras to check that it closes itself.
 */
package fr.sysato;

import static fr.sysato.ArticleActivityTest.html;
import static fr.sysato.ArticleActivityTest.open;
import static fr.sysato.ArticleActivityTest.page;
import static fr.sysato.ArticleActivityTest.text;
import static fr.sysato.ArticleActivityTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;

import host.Host;

/** A6 infographics, A7 slideshow and A8 full-screen image. */
public class MediaScreensTest extends AppCase {

	/** The number the slideshow's strip highlights. */
	static String highlighted(DiaporamaActivity d) {
		// Each slide number is a TextView in the strip, and the current one is drawn white.
		// Returns null when none is white and "several" when more are, so a single-number
		// assertion fails either way.
		ViewGroup strip = (ViewGroup) d.findViewById(R.id.view_pager_indicator);
		String number = null;
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView t = (TextView) strip.getChildAt(i);
			if (t.getCurrentTextColor() == Color.WHITE) number = number == null ? t.getText().toString() : "several";
		}
		return number;
	}

	@Test
	public void infographicsPageThroughTheRubriqueArticles() throws Exception {
		MainActivity main = startApp();
		// Drawer item 3 opens the infographics screen.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		final InfographiesActivity a = top(InfographiesActivity.class, null);
		final ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Pages appear only once the articles load, so the test waits for a visible page first.
		assertTrue(Host.waitFor(() -> page(a) != null, 20000));
		assertEquals(2, pager.getAdapter().getCount());
		View page = page(a);
		assertEquals("Qui vote aux élections européennes ?", text(page, R.id.article_titre));
		assertEquals("Le Quotidien | 02.06.2024", text(page, R.id.article_source_titre));
		// The image view's tag holds the URL of the image it shows.
		assertEquals("http://www.news.example/images/violet.png", page.findViewById(R.id.article_image).getTag());
		assertTrue(html(page).contains("<p>La participation moyenne est passée de 62 % en 1979"));
		assertEquals("Infographies", a.getSupportActionBar().getTitle());

		// The second infographic is a drawing, with its credit in the chapeau.
		pager.setCurrentItem(1);
		Host.run(100);
		page = page(a);
		assertEquals("Le dessin du jour", text(page, R.id.article_titre));
		assertEquals("Dessin de Lucie Trait", text(page, R.id.article_chapeau));
	}

	@Test
	public void galleryImageOpensTheSlideshow() throws Exception {
		ArticleActivity a = open(startApp(), 2);
		// Row 2's article has a gallery, so its image opens the slideshow rather than a single
		// image.
		page(a).findViewById(R.id.article_image).performClick();
		DiaporamaActivity d = top(DiaporamaActivity.class, null);
		ViewPager pager = (ViewPager) d.findViewById(R.id.view_pager_diaporama_fragment);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("La cour d'honneur", text(page(d), R.id.article_titre));
		assertTrue(html(page(d)).contains("La cour d'honneur du palais des Papes."));
		// Starts on slide 1 of 3.
		assertEquals("1", highlighted(d));

		// Two presses of next reach slide 3; the run lets the pager settle before reading.
		d.findViewById(R.id.image_button_next).performClick();
		d.findViewById(R.id.image_button_next).performClick();
		Host.run(100);
		assertEquals("Affiches", text(page(d), R.id.article_titre));
		assertEquals("3", highlighted(d));
		d.findViewById(R.id.image_button_back).performClick();
		Host.run(100);
		assertEquals("Répétition", text(page(d), R.id.article_titre));
		assertEquals("2", highlighted(d));

		ArrayList<View> share = new ArrayList<View>();
		// The share control is found by its content description, Partager.
		d.getWindow().getDecorView().findViewsWithText(share, "Partager", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		share.get(0).performClick();
		// The started chooser wraps the send intent, whose text names the gallery article.
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("En images : Avignon se prépare"));
	}

	@Test
	public void plainImageOpensFullScreenAndATapTogglesItsCaption() throws Exception {
		ArticleActivity a = open(startApp(), 0);
		page(a).findViewById(R.id.article_image).performClick();
		ImageActivity image = top(ImageActivity.class, null);
		View caption = image.findViewById(R.id.activity_image_legende_layout);
		assertEquals("Le bâtiment du Conseil, à Bruxelles.", ((TextView) image.findViewById(R.id.activity_image_legende)).getText().toString());
		assertEquals(View.VISIBLE, caption.getVisibility());
		// Each tap on the layout toggles the caption between visible and gone.
		image.findViewById(R.id.activity_image_layout).performClick();
		assertEquals(View.GONE, caption.getVisibility());
		image.findViewById(R.id.activity_image_layout).performClick();
		assertEquals(View.VISIBLE, caption.getVisibility());
	}

	@Test
	public void imageWithoutExtrasClosesWithoutUnbinding() throws Exception {
		// Launched without extras, the image screen finishes during creation.
		ImageActivity image = Host.launch(new Intent(app(), ImageActivity.class));
		assertTrue(image.isFinishing());
		// From here unbinding throws IllegalArgumentException, so a clean run shows that destroy
		// does not unbind.
		shadowOf(app()).setUnbindServiceShouldThrowIllegalArgument(true);
		// Nothing is left on top after the run.
		assertEquals(null, Host.run(0));
		assertTrue(image.isDestroyed());
	}
}
