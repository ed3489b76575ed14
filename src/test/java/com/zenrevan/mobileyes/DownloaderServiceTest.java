/*
 * Drives DownloaderService the way a caller would: downloads go through the static queue with add
 * or start at once with executeNow. Each download reports to a DownloadListener, here Events,
 * which records completions, finishes, errors, interruptions and only the 100% progress step as
 * strings. The test methods poll those strings with await, and the exact order in the queue test
 * holds only because setUp limits the service to one worker. The first test feeds saved MobilEyes
 * lists into downloadContents for both the DBManager store and the file store. The other tests
 * hold that single worker inside an overridden isInterrupted, so the queue can be changed while
 * nothing else runs.
 */
package com.zenrevan.mobileyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrevan.mobileyes.objects.Download;
import com.zenrevan.mobileyes.objects.MobilEyesCallSettings;
import com.zenrevan.mobileyes.service.DownloaderService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.sysato.models.Rubriques;
import host.Host;

/** L6: file downloads through DownloaderService's static queue, as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

	private File dir;

	@Before
	public void setUp() {
		Host.setUp();
		// A single worker also lets the queue test block it on one download while the others wait
		// behind it.
		DownloaderService.setNbThread(1); // so that the queue order shows
		dir = app().getFilesDir();
	}

	@Test
	public void downloadContentsFetchesTheUrlsOfASavedList() throws Exception {
		DBManager db = new DBManager(app());
		MobilEyesCallSettings s = new MobilEyesCallSettings();
		// The list has to be saved before downloadContents, which fetches the url_non_abonne field
		// of each saved row into the given folder.
		MobilEyesManager.saveList(db, s, MobilEyesManager.downloadList(db, s, Rubriques.class));
		// Both target folders are created up front.
		new File(dir, "db").mkdirs();
		new File(dir, "files").mkdirs();
		Events group = new Events();
		MobilEyesManager.downloadContents(db, s, Rubriques.class, "url_non_abonne", group, new File(dir, "db").getPath());
		// These are the same steps with the Application as the store, so the list lives in files
		// rather than in the database.
		MobilEyesManager.saveList(app(), s, MobilEyesManager.downloadList(app(), s, Rubriques.class));
		Events files = new Events();
		MobilEyesManager.downloadContents(app(), s, Rubriques.class, "url_non_abonne", files, new File(dir, "files").getPath());
		await(group, "finished");
		await(files, "finished");
		assertEquals(7, group.size()); // 5 completed, progress 100 once, finished
		assertTrue(group.contains("progress 100"));
		db.close();
		// Each file is named by the row id followed by the field name, for example
		// db/1url_non_abonne for row 1, and must hold an article page.
		for (String folder : new String[] { "db", "files" })
			for (int id = 1; id <= 5; id++)
				assertTrue(new String(Files.readAllBytes(new File(dir, folder + "/" + id + "url_non_abonne").toPath()), "UTF-8")
						.contains("<article "));
	}

	@Test
	public void executeNowDownloadsAtOnceAndErrorsReachTheListener() throws Exception {
		Events events = new Events();
		// orange.png starts through executeNow, while absent.png goes through the queue; each
		// reports to the same Events.
		DownloaderService.executeNow(image("orange.png", events), true);
		DownloaderService.add(image("absent.png", events));
		await(events, "completed orange.png");
		// A 404 reaches onDownloadError with the status in the exception message, and no file is
		// left behind.
		await(events, "error absent.png HTTP Response :404");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/news/images/orange.png").toPath()),
				Files.readAllBytes(new File(dir, "orange.png").toPath()));
		assertFalse(new File(dir, "absent.png").exists());
	}

	@Test
	public void theQueueFollowsMovesAndInterruptions() throws Exception {
		// taken signals that the worker has entered the first download; gate keeps it there so
		// every queue change below happens while nothing else can start.
		final CountDownLatch taken = new CountDownLatch(1), gate = new CountDownLatch(1);
		Events events = new Events();
		Download running = new Download(url("gris.png"), "gris.png", dir.getPath(), events) {
			@Override
			public boolean isInterrupted() { // holds the worker on its first download
				taken.countDown();
				try { gate.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				return super.isInterrupted();
			}
		};
		// The finally opens the gate even if an assertion fails, so the worker is never left
		// blocked.
		try {
			DownloaderService.add(running);
			assertTrue(taken.await(20, TimeUnit.SECONDS));
			Download blue = image("bleu.png", events), green = image("vert.png", events), violet = image("violet.png", events);
			DownloaderService.add(blue);
			DownloaderService.add(green);
			DownloaderService.add(image("rouge.png", events));
			DownloaderService.add(violet);
			// The expected order violet, rouge, bleu follows if moveUp sends violet to the head
			// and moveDown sends blue to the tail. Bleu, vert, rouge, violet becomes violet, bleu,
			// vert, rouge and then violet, vert, rouge, bleu. Dropping vert leaves violet, rouge,
			// bleu.
			assertTrue(DownloaderService.moveUp(violet));
			assertTrue(DownloaderService.moveDown(blue));
			DownloaderService.interrupt(green); // queued: dropped
			// Once the gate opens, super.isInterrupted reports true, so gris.png ends as
			// interrupted and never reports 100% or writes a file.
			DownloaderService.interrupt(running); // running: stops at its next check
		} finally {
			gate.countDown();
		}
		await(events, "completed bleu.png");
		assertEquals("[interrupted gris.png, progress 100, completed violet.png, progress 100, completed rouge.png, progress 100, completed bleu.png]", events.toString());
		assertFalse(new File(dir, "vert.png").exists());
		assertFalse(new File(dir, "gris.png").exists());

		// interruptAll while a worker runs: a download added at once still goes through
		final CountDownLatch held = new CountDownLatch(1);
		Events after = new Events();
		// This download waits on a latch that is never counted down, so only a thread interrupt,
		// here from interruptAll, lets the worker go on.
		DownloaderService.add(new Download(url("gris.png"), "gris.png", dir.getPath(), after) {
			@Override
			public boolean isInterrupted() { // holds the worker until its thread is interrupted
				held.countDown();
				try { new CountDownLatch(1).await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				return super.isInterrupted();
			}
		});
		assertTrue(held.await(20, TimeUnit.SECONDS));
		DownloaderService.interruptAll();
		DownloaderService.add(image("orange.png", after));
		// The two outcomes are awaited separately because either may be recorded first.
		await(after, "completed orange.png");
		await(after, "interrupted gris.png");
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String url(String name) {
		return "http://www.news.example/images/" + name;
	}

	private Download image(String name, Events events) {
		return new Download(url(name), name, dir.getPath(), events);
	}

	/**
	 * Polls for up to 20 seconds; on failure the message lists everything recorded so far.
	 */
	private static void await(final Events events, final String event) throws Exception {
		assertTrue(events + " lacks " + event, Host.waitFor(() -> events.contains(event), 20000));
	}

	/** The outcomes a DownloadListener hears, on the main thread. */
	private static class Events extends ArrayList<String> implements DownloaderService.DownloadListener {
		public void onDownloadStarted(Download d) {}
		public void onDownloadEstablished(Download d) {}
		public void onDownloadCompleted(Download d) { add("completed " + d.filename); }
		public void onDownloadFinished(Download d) { add("finished"); }
		/**
		 * Only the 100% step is kept, so the expected lists do not depend on how many intermediate
		 * progress calls a download makes.
		 */
		public void onDownloadProgress(Download d, int progress) { if (progress == 100) add("progress 100"); }
		public void onDownloadError(Download d, Exception e) { add("error " + d.filename + " " + e.getMessage()); }
		public void onDownloadInterrupted(Download d) { add("interrupted " + d.filename); }
	}
}
