/*
 * Runs one DBManager instance through content rows, preferences and stored images. Rubriques come
 * from rubriques.json and Articles are built by article(), then rows are counted, queried, updated
 * and deleted. Preferences are written and read with defaults, and PNG bytes are stored in a
 * column and read back both raw and as a decoded bitmap. Closing and reopening the same instance
 * at the end shows the preference was kept in the store and not only in memory.
 */
package com.zenrevan.mobileyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.zenrevan.mobileyes.utils.Xmltools;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.sysato.models.Article;
import fr.sysato.models.Rubriques;
import host.Host;

/** L7: the local store of the contents array (res/values: Rubriques, Article). */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void storesRowsPreferencesAndBitmaps() throws Exception {
		DBManager db = new DBManager(app());
		assertTrue(db.insertContents(Rubriques.parse(Xmltools.ReadFile("rubriques.json", app()))));
		assertTrue(db.insertContents(Arrays.asList(article(1001, 1), article(1002, 1), article(1005, 2))));
		// All four Rubriques rows come from rubriques.json, because the three articles go to the
		// Article table.
		assertEquals(4, db.getCountContent("*", null, null, Rubriques.class));
		// Articles 1001 and 1002 have rubrique 1, while 1005 has rubrique 2, so the filtered count
		// is 2.
		assertEquals(2, db.getCountContent("*", "id_rubrique = ?", new String[] { "1" }, Article.class));
		assertEquals("Infographies", db.selectContent("infographie = 1", null, null, Rubriques.class).name);

		ContentValues favorite = new ContentValues();
		favorite.put("is_favorite", 1);
		// update returns how many rows the where clause matched; id 1002 matches exactly one.
		assertEquals(1, db.update(favorite, "id = ?", new String[] { "1002" }, Article.class));
		assertEquals(1002, db.selectContents("is_favorite = 1", null, null, Article.class).get(0).id);
		// Only article 1005 belongs to rubrique 2, so one row goes, and the id list ordered by
		// "id" is then 1001 then 1002.
		assertEquals(1, db.deleteContents("id_rubrique = ?", new String[] { "2" }, Article.class));
		assertEquals("[1001, 1002]", db.selectStrings("id", null, null, "id", Article.class).toString());

		db.setPreference("sort", "date");
		assertEquals("date", db.getPreference("sort", "idx"));
		// A key that was never set yields the default passed in, and hasPreference shows nothing
		// was written for it.
		assertEquals("idx", db.getPreference("filter", "idx"));
		assertFalse(db.hasPreference("filter"));

		byte[] png = Files.readAllBytes(new File("stubs/data/news/images/bleu.png").toPath());
		// The bytes go into the icon column of Rubriques row 2; the raw read must equal them byte
		// for byte, and the decoded bitmap must have a positive width.
		db.insertImageForContent(png, "icon", "id = ?", new String[] { "2" }, Rubriques.class);
		assertArrayEquals(png, db.selectBitmapBytes("icon", "id = ?", new String[] { "2" }, null, Rubriques.class));
		assertTrue(db.selectBitmap("icon", "id = ?", new String[] { "2" }, null, Rubriques.class, null).getWidth() > 0);
		// A where clause that matches no row gives null rather than an exception.
		assertNull(db.selectBitmap("icon", "id = ?", new String[] { "9" }, null, Rubriques.class, null));
		db.close();
		db.open(); // the same instance, opened again
		assertEquals("date", db.getPreference("sort", "idx"));
		db.close();
	}

	private static Article article(long id, long rubrique) {
		Article a = new Article();
		a.id = id;
		a.id_rubrique = rubrique;
		a.titre = "Article " + id;
		// All three JSON array fields share one empty JSONArray; every other field keeps its
		// default.
		a.liens_internes = a.medias = a.mExtrasArray = new JSONArray();
		return a;
	}
}
