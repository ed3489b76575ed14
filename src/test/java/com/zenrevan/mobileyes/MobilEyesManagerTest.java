/*
 * Exercises the MobilEyesManager calls against the StandIns "mobileyes" service. Each call takes
 * either a DBManager, which keeps data in SQLite, or a Context, which keeps it in files. Each call
 * also takes a MobilEyesCallSettings that carries filters, order, paging, the detail id and the
 * status of the last call. Lists and details go download, save, get and delete, with
 * applyCacheList and applyCacheDetail loading a named JSON file instead. Sync returns updated
 * items plus deleted ids, insert and update send a parent with its children, and uploadFile
 * reports its steps through an UploadListener. lastCall and item read what the service logged or
 * now holds, so the tests check both the app side and the service side.
 */
package com.zenrevan.mobileyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zenrevan.mobileyes.objects.MobilEyesCallSettings;
import com.zenrevan.mobileyes.objects.MobilEyesSync;
import com.zenrevan.mobileyes.utils.Content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.sysato.models.Rubriques;
import host.Host;
import standins.StandIns;

/** L1 to L5 of the MobilEyes library as a caller uses them, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class MobilEyesManagerTest {

	/**
	 * Opened before each test and closed in tearDown, so no test inherits an open database.
	 */
	private DBManager db;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		db = new DBManager(app());
	}

	@After
	public void tearDown() {
		db.close();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void listsAreDownloadedSavedReadAndDeletedInDbAndFiles() throws Exception {
		MobilEyesCallSettings s = settings();
		// The first full download brings rubriques 1 to 5, and the save stores them in the
		// database.
		assertTrue(MobilEyesManager.saveList(db, s, MobilEyesManager.downloadList(db, s, Rubriques.class)));
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.getList(db, s, Rubriques.class)));
		// the saved date goes back: unchanged, nothing new
		assertEquals(0, MobilEyesManager.downloadList(db, s, Rubriques.class).size());
		// The status of the last call stays on the settings object, which is why later code
		// replaces s before reusing it.
		assertEquals("ok", s.getStatus());
		// The second request carried the date of the saved list, which is how the service could
		// answer that nothing changed.
		assertTrue(lastCall().contains("date=2024-05-20 09:30:00"));
		assertTrue(MobilEyesManager.deleteList(db, s, Rubriques.class));
		assertEquals("[]", ids(MobilEyesManager.getList(db, s, Rubriques.class)));
		// The cached file has one row fewer than the service, so it replaces the deleted list with
		// ids 1 to 4.
		assertTrue(MobilEyesManager.applyCacheList("rubriques.json", db, s, Rubriques.class, app()));
		assertEquals("[1, 2, 3, 4]", ids(MobilEyesManager.getList(db, s, Rubriques.class)));

		s = settings();
		assertTrue(MobilEyesManager.saveList(app(), s, MobilEyesManager.downloadList(app(), s, Rubriques.class)));
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.getList(app(), s, Rubriques.class)));
		// Saving an unchanged download to files returns false and leaves the stored list as it
		// was.
		assertFalse(MobilEyesManager.saveList(app(), s, MobilEyesManager.downloadList(app(), s, Rubriques.class)));
		assertTrue(lastCall().contains("date=2024-05-20 09:30:00"));
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.getList(app(), s, Rubriques.class)));
		assertTrue(MobilEyesManager.deleteList(app(), s, Rubriques.class));
		assertEquals("[]", ids(MobilEyesManager.getList(app(), s, Rubriques.class)));
		s = settings(); // status "ok" of the last call would keep the file as it is
		assertTrue(MobilEyesManager.applyCacheList("rubriques.json", app(), s, Rubriques.class));
		assertEquals("[1, 2, 3, 4]", ids(MobilEyesManager.getList(app(), s, Rubriques.class)));
		// Every file-store call above must have closed its streams; any descriptor still open
		// under the files dir counts here.
		assertEquals(0, openFiles(app().getFilesDir()));

		// a list that cannot be serialized leaves the saved one as it was
		Album album = new Album();
		album.id = 7;
		assertTrue(MobilEyesManager.saveList(app(), null, Arrays.asList(album)));
		album.credits = new JSONArray(); // not Serializable
		// The result of this failing save is not asserted; only the list stored by the first save
		// is checked.
		MobilEyesManager.saveList(app(), null, Arrays.asList(album));
		assertEquals("[7]", ids(MobilEyesManager.getList(app(), null, Album.class)));
	}

	@Test
	public void filterOrderAndPageMeanTheSameOnTheServerAndInTheDb() throws Exception {
		// The full unfiltered list is saved first, so the database query below has all five rows
		// to filter.
		MobilEyesManager.saveList(db, null, MobilEyesManager.downloadList(db, null, Rubriques.class));
		MobilEyesCallSettings s = settings();
		// With at most four rows at infographie = 0, page 2 at two per page can only be items
		// three and four. That shows pages count from 1 on both sides, and here it gives ids 2 and
		// 1 in idx descending order.
		s.filters = "infographie = 0";
		s.order = "idx desc";
		s.pageItemsPer = 2;
		s.pageNumber = 2;
		assertEquals("[2, 1]", ids(MobilEyesManager.downloadList(db, s, Rubriques.class)));
		// getList must give the same slice from the database as the service gave for the same
		// settings.
		assertEquals("[2, 1]", ids(MobilEyesManager.getList(db, s, Rubriques.class)));
	}

	@Test
	public void detailsAreDownloadedSavedAndReadInDbAndFiles() throws Exception {
		MobilEyesCallSettings s = detail(3);
		assertTrue(MobilEyesManager.saveDetail(db, s, MobilEyesManager.downloadDetail(db, s, Rubriques.class)));
		// A fresh settings object with the same idDetail reads back the saved object.
		assertEquals("Économie", MobilEyesManager.getDetail(db, detail(3), Rubriques.class).name);
		MobilEyesManager.downloadDetail(db, s, Rubriques.class);
		// Downloading the same detail again ends with status "ok" on the settings.
		assertEquals("ok", s.getStatus());

		s = detail(5);
		assertTrue(MobilEyesManager.saveDetail(app(), s, MobilEyesManager.downloadDetail(app(), s, Rubriques.class)));
		assertEquals("Culture", MobilEyesManager.getDetail(app(), detail(5), Rubriques.class).name);

		// a cached object: the files dir copy comes before the asset of that name
		FileOutputStream out = app().openFileOutput("sport.json", 0);
		out.write("{\"id\":9,\"name\":\"Sport\",\"date\":\"2024-06-01 10:00:00\"}".getBytes("UTF-8"));
		out.close();
		// The same cached file feeds both the database store and the file store.
		assertTrue(MobilEyesManager.applyCacheDetail("sport.json", db, detail(9), Rubriques.class, app()));
		assertEquals("Sport", MobilEyesManager.getDetail(db, detail(9), Rubriques.class).name);
		assertTrue(MobilEyesManager.applyCacheDetail("sport.json", app(), detail(9), Rubriques.class));
		assertEquals("Sport", MobilEyesManager.getDetail(app(), detail(9), Rubriques.class).name);

		// an object that cannot be serialized leaves the saved one as it was
		Album album = new Album();
		album.title = "Été";
		assertTrue(MobilEyesManager.saveDetail(app(), null, album));
		album.credits = new JSONArray(); // not Serializable
		MobilEyesManager.saveDetail(app(), null, album);
		assertEquals("Été", MobilEyesManager.getDetail(app(), null, Album.class).title);
	}

	@Test
	public void syncAppliesInsertsUpdatesAndDeletesInDbAndFiles() throws Exception {
		Rubriques gone = new Rubriques();
		gone.id = 6; // deleted on the server since
		// Row 6 exists only locally, so downloadSync must list it among the deletions.
		db.insertContent(gone);
		MobilEyesCallSettings s = settings();
		MobilEyesSync<Rubriques> sync = MobilEyesManager.downloadSync(db, s, Rubriques.class);
		assertEquals("[6]", sync.delete.toString());
		// saveSync applies the updates and deletions and returns the resulting list.
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.saveSync(db, s, Rubriques.class, sync)));
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.getList(db, s, Rubriques.class)));
		MobilEyesCallSettings f = settings();
		assertEquals("[1, 2, 3, 4, 5]", ids(MobilEyesManager.saveSync(app(), f, Rubriques.class,
				MobilEyesManager.downloadSync(app(), f, Rubriques.class))));
		try {
			// In idx order, index 1 is rubrique 2, the one that later comes back alone in
			// sync.update.
			Rubriques europe = MobilEyesManager.getList(db, s, Rubriques.class).get(1);
			europe.name = "L'Europe";
			// Only the "name" field is sent to the service.
			assertTrue(MobilEyesManager.updateContent(europe, null, "name"));
			sync = MobilEyesManager.downloadSync(db, s, Rubriques.class);
			// The sync request carries the date of the last sync, so the answer holds only
			// rubrique 2, which changed since.
			assertTrue(lastCall().contains("date=2024-05-20 09:30:00"));
			assertEquals("[2]", ids(sync.update));
			MobilEyesManager.saveSync(db, s, Rubriques.class, sync);
			assertEquals("L'Europe", MobilEyesManager.getList(db, s, Rubriques.class).get(1).name);
			List<Rubriques> files = MobilEyesManager.saveSync(app(), f, Rubriques.class,
					MobilEyesManager.downloadSync(app(), f, Rubriques.class));
			// In the file store the updated item comes last in the list that saveSync returns.
			assertEquals("L'Europe", files.get(files.size() - 1).name);
			assertEquals(5, MobilEyesManager.getList(app(), f, Rubriques.class).size());
		} finally {
			// The update above changed the service's data; the finally restarts StandIns even
			// after a failed assertion, so later tests see the original data.
			StandIns.stop(); // back to the seed
			StandIns.start();
		}
	}

	@Test
	public void syncDeleteRemovesTheChildrenOfTheDeletedItems() throws Exception {
		// Row returns null for its create SQL, so these tables are built by hand, with each photo
		// pointing at its album through id_Album_photos.
		db.getSQLiteDatabaseInstance().execSQL("CREATE TABLE ALBUM (id INT64 PRIMARY KEY, title TEXT)");
		db.getSQLiteDatabaseInstance().execSQL("CREATE TABLE PHOTO (id INT64 PRIMARY KEY, id_Album_photos INT64, title TEXT)");
		db.getSQLiteDatabaseInstance().execSQL("INSERT INTO ALBUM VALUES (1, 'a'), (2, 'b')");
		db.getSQLiteDatabaseInstance().execSQL("INSERT INTO PHOTO VALUES (11, 1, 'x'), (12, 1, 'y'), (21, 2, 'z')");
		MobilEyesSync<Album> sync = new MobilEyesSync<Album>();
		sync.update = new ArrayList<Album>();
		sync.delete = Arrays.asList(1L);
		// Deleting album 1 removes it and photos 11 and 12, which point at it, while album 2 and
		// photo 21 stay.
		assertEquals("[2]", ids(MobilEyesManager.saveSync(db, new MobilEyesCallSettings(), Album.class, sync)));
		assertEquals("[21]", ids(db.selectContents(null, null, null, Photo.class)));
	}

	@Test
	public void insertAndUpdateSendTheChildrenUnderTheirParent() throws Exception {
		Album album = new Album();
		album.title = "Été";
		album.photos.add(new Photo("plage"));
		album.photos.add(new Photo("port"));
		album.tags.add("mer");
		// After the insert, album.id holds the id the service gave it, and each photo is linked to
		// that id.
		assertTrue(MobilEyesManager.insertContent(album, null, new MobilEyesCallSettings()));
		// item looks up the service's items under content definition 900, the IdContentDef of
		// Album.
		assertEquals("Été", item("900", album.id).getString("title"));
		assertEquals("[\"mer\"]", item("900", album.id).getJSONArray("tags").toString());
		for (Photo p : album.photos) {
			assertEquals(album.id, p.id_Album_photos);
			// On the service side each photo records its parent's content definition (900) and the
			// parent's id.
			assertEquals(900, item("901", p.id).getLong("idpd"));
			assertEquals(album.id, item("901", p.id).getLong("idpt"));
		}
		album.title = "Hiver";
		album.photos.get(1).title = "quai";
		// With no field list, the update sends the whole album, including the photo whose title
		// changed.
		assertTrue(MobilEyesManager.updateContent(album, null, null));
		assertEquals("Hiver", item("900", album.id).getString("title"));
		assertEquals("quai", item("901", album.photos.get(1).id).getString("title"));
	}

	@Test
	public void uploadSendsTheFileInChunksOfOneMiB() throws Exception {
		// 1 MiB plus 1000 bytes needs two chunks, one full and one of 1000 bytes; the fixed seed
		// makes the content the same on every run.
		byte[] bytes = new byte[1024 * 1024 + 1000];
		new Random(7).nextBytes(bytes);
		File file = new File(app().getFilesDir(), "carte.bin");
		Files.write(file.toPath(), bytes);
		Rubriques europe = new Rubriques();
		europe.id = 2;
		Steps steps = new Steps();
		assertTrue(MobilEyesManager.uploadFile(file.getPath(), europe, "icon", steps));
		assertEquals("[token?, token, 50, 100, done]", steps.toString());
		// The service joins the chunks into one file, which must equal the original byte for byte.
		assertArrayEquals(bytes, Files.readAllBytes(new File("target/standins/uploads/336_2_icon_carte.bin").toPath()));
	}

	@Test
	public void serverErrorsReachTheCaller() throws Exception {
		MobilEyesCallSettings s = settings();
		// The service refuses this filter and answers with an error, which downloadList rethrows.
		s.filters = "name ~ 'x'";
		try {
			MobilEyesManager.downloadList(app(), s, Rubriques.class);
			fail();
		} catch (Exception e) {
			// Both failures surface as exceptions whose message starts with "Exception".
			assertTrue(e.getMessage().startsWith("Exception"));
		}
		try {
			MobilEyesManager.downloadDetail(app(), detail(99), Rubriques.class);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Exception"));
		}
		Rubriques none = new Rubriques();
		none.id = 99;
		// Updating an id the service does not know returns false instead of throwing.
		assertFalse(MobilEyesManager.updateContent(none, null, "name"));
		File file = new File(app().getFilesDir(), "x.bin");
		Files.write(file.toPath(), new byte[10]);
		Steps steps = new Steps();
		assertFalse(MobilEyesManager.uploadFile(file.getPath(), none, "icon", steps));
		// The upload fails right after the token request, so no "token", progress or "done" step
		// is recorded.
		assertEquals("[token?, error]", steps.toString());
	}

	// ------------------------------------------------------------------ helpers

	private static MobilEyesCallSettings settings() {
		MobilEyesCallSettings s = new MobilEyesCallSettings();
		// Ordering by idx makes the list results come back in a fixed order that the id strings
		// can match.
		s.order = "idx";
		return s;
	}

	private static MobilEyesCallSettings detail(long id) {
		MobilEyesCallSettings s = new MobilEyesCallSettings();
		// idDetail picks the single object that downloadDetail, saveDetail and getDetail work on.
		s.idDetail = id;
		return s;
	}

	private static String ids(List<? extends Content> list) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		// The public id field is read by reflection, so the helper works for Rubriques, Album and
		// Photo alike.
		for (Content c : list) ids.add(c.getClass().getField("id").getLong(c));
		return ids.toString();
	}

	private static String lastCall() throws Exception {
		List<String> log = StandIns.log("mobileyes");
		// The last request the mobileyes service logged, URL-decoded so its query values can be
		// matched as plain text.
		return URLDecoder.decode(log.get(log.size() - 1), "UTF-8");
	}

	/** How many files of this process are open in dir (Linux lists them in /proc/self/fd). */
	private static int openFiles(File dir) throws Exception {
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath())) n++;
			} catch (IOException e) { // closed meanwhile
			}
		return n;
	}

	private static JSONObject item(String idcd, long id) throws Exception {
		// The service state keys its content by definition id, for example "900" for albums, each
		// with an items array.
		JSONArray items = StandIns.state("mobileyes").getJSONObject(idcd).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getLong("id") == id) return items.getJSONObject(i);
		throw new AssertionError("no item " + id + " in " + idcd);
	}

	private static class Steps extends ArrayList<String> implements MobilEyesManager.UploadListener {
		public void onUploadTokenRequested() { add("token?"); }
		public void onUploadTokenEstablished() { add("token"); }
		/**
		 * Each multiple of 50 above zero is kept once, so repeated or intermediate progress calls
		 * leave the expected list unchanged.
		 */
		public void onUploadProgress(int progress) { if (progress > 0 && progress % 50 == 0 && !contains("" + progress)) add("" + progress); }
		public void onUploadError(Exception error) { add("error"); }
		public void onUploadFinished() { add("done"); }
	}

	/** A model with children, as a caller defines one (the app's models have none). */
	public static class Album extends Row {
		/**
		 * IdContentDef 900 is the key item() uses for albums in the service state.
		 */
		public static final long IdContentDef = 900, IdClientApp = 711;
		public long id;
		public String title;
		public List<Photo> photos = new ArrayList<Photo>();
		public List<String> tags = new ArrayList<String>();
		/**
		 * Left null unless a test sets it; a JSONArray here makes serialization fail.
		 */
		public JSONArray credits;
		public Album() {}
		/**
		 * Columns are read in the order given by getDb_select_fields.
		 */
		public Album(Cursor c) { id = c.getLong(0); title = c.getString(1); }
		public String getTableName() { return "ALBUM"; }
		public String getDb_select_fields() { return "id,title"; }
	}

	public static class Photo extends Row {
		public static final long IdContentDef = 901, IdClientApp = 711;
		public long id, id_Album_photos;
		public String title;
		public Photo() {}
		Photo(String title) { this.title = title; }
		public Photo(Cursor c) { id = c.getLong(0); id_Album_photos = c.getLong(1); title = c.getString(2); }
		public String getTableName() { return "PHOTO"; }
		public String getDb_select_fields() { return "id,id_Album_photos,title"; }
	}

	/** What these tests leave to SQL of their own. */
	public abstract static class Row extends Content {
		/**
		 * Every SQL helper does nothing or returns null, so these models only work on tables the
		 * test creates itself.
		 */
		public void bind(DatabaseUtils.InsertHelper ih, int[] indexs) {}
		public android.content.ContentValues bind() { return null; }
		public String getDb_create_fields() { return null; }
		public String[] getDb_insert_fields() { return null; }
		public String[] getDb_indexs() { return null; }
		public int[] getBindIndexsForInsert(DatabaseUtils.InsertHelper ih) { return null; }
	}
}
