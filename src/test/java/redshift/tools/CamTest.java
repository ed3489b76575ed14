package redshift.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.sysato.R;
import host.Host;
import redshift.service.CamHandlerService;
import redshift.tools.Cam.REGISTERING_TYPE;
import redshift.tools.Cam.Status;
import redshift.tools.objects.Attachment;
import redshift.tools.objects.CamException;
import redshift.tools.objects.Event;
import redshift.tools.objects.InvalidElementException;
import redshift.tools.objects.Mail;
import redshift.tools.objects.Mailing;
import redshift.tools.objects.PushRequestId;
import redshift.tools.objects.WebRequest;
import standins.CamServer;
import standins.StandIns;

/**
 * The Cam library (redshift) as a caller app uses it, against the Cam stand-in: jobs L8 to L13 of
 * JOBS.md, then the rules and error paths they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CamTest {
	private static final String PHONE = "02:00:00:00:00:00";
	private Thread.UncaughtExceptionHandler handler;
	private Application app;

	@Before
	public void setUp() throws Exception {
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Host.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		Field cam = CamHandlerService.class.getDeclaredField("cam");
		cam.setAccessible(true);
		cam.set(null, null);
		CamHandlerService.setCamListener(null);
		Thread.setDefaultUncaughtExceptionHandler(handler); // each Cam installs its own
	}

	/** A caller's listener: its public methods are the commands a notification may name. */
	public static class Listener extends Cam.CamListener {
		volatile String config;
		final List<String[]> rubriques = new CopyOnWriteArrayList<String[]>();
		volatile int refreshed;

		public Listener(Context c) {
			super(c);
		}

		@Override
		public void OnConfigurationChanged(String newConfig) {
			config = newConfig;
		}

		public void openRubrique(String[] rubrique) {
			rubriques.add(rubrique);
		}

		public void refresh() {
			refreshed++;
		}
	}

	private Cam newCam() throws Exception {
		return new Cam(app.getResources().getInteger(R.integer.cam_application_id), app.getString(R.string.cam_application_key), app);
	}

	/** Lets the 5 s that Cam waits before opening its session pass, and waits for the session. */
	private static String open(final Cam cam) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Host.waitFor(() -> !cam.get_sessionId().isEmpty(), 15000));
		return cam.get_sessionId();
	}

	private static boolean closed(String session) throws Exception {
		JSONObject s = StandIns.state("cam").getJSONObject("sessions").optJSONObject(session);
		return s != null && s.has("closed");
	}

	/** The stand-in's records of one kind (events, exceptions, navigation, mails) that hold the text. */
	private static List<JSONObject> records(String kind, String text) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = StandIns.state("cam").getJSONArray(kind);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).toString().contains(text)) found.add(all.getJSONObject(i));
		return found;
	}

	// L8: built from the app's resources and bundled config.xml; the session brings the server's newer
	// config (saved for the next start) and the queued popup and command notifications; release closes it.
	@Test
	public void sessionBringsConfigAndNotifications() throws Exception {
		final Listener listener = new Listener(Robolectric.buildActivity(Activity.class).setup().get());
		CamHandlerService.setCamListener(listener);
		CamServer.queueNotification("<notification level=\"1\" format=\"popup\"><title>Bienvenue</title>"
				+ "<message>Merci d'utiliser l'application</message><button>OK</button></notification>");
		CamServer.queueNotification("<notification level=\"1\" format=\"command\"><command>openRubrique</command>"
				+ "<parameter name=\"rubrique\">2</parameter></notification>");
		Cam cam = CamHandlerService.getCamInstance(app);
		assertEquals("2014-01-01 00:00:00", cam.get_lastConfig());
		assertEquals("7", cam.get("id_mailing_notifications", null));
		assertArrayEquals(new String[] { "#EC8133" }, cam.getArray("default_color", null));
		assertFalse(cam.get("mentions", "").contains("juin 2024"));

		String session = open(cam);
		assertTrue(Host.waitFor(() -> listener.config != null && !listener.rubriques.isEmpty()
				&& ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		assertTrue(listener.config.contains("juin 2024"));
		assertTrue(cam.get("mentions", "").contains("juin 2024"));
		assertEquals("[rubrique, 2]", Arrays.toString(listener.rubriques.get(0)));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bienvenue", shadowOf(popup).getTitle().toString());
		assertEquals("Merci d'utiliser l'application", shadowOf(popup).getMessage().toString());
		assertEquals("OK", popup.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("2024-06-01 00:00:00", newCam().get_lastConfig());

		cam.release();
		assertTrue(Host.waitFor(() -> closed(session), 10000));

		// a saved config cut short (the app stopped while writing it): the Cam starts, its session brings the config again
		xmltools.WriteFile("config.xml", "<config date=\"2024-06-01 00:00:00\"><var name=\"mentions\">Mentions", app);
		Cam restarted = newCam();
		open(restarted);
		assertTrue(Host.waitFor(() -> restarted.get("mentions", "").contains("juin 2024"), 10000));
	}

	// L8: a command notification without parameters calls the listener's method without arguments.
	@Test
	public void commandWithoutParameters() throws Exception {
		Listener listener = new Listener(app);
		CamHandlerService.setCamListener(listener);
		CamServer.queueNotification("<notification level=\"1\" format=\"command\"><command>refresh</command></notification>");
		open(newCam());
		assertTrue(Host.waitFor(() -> listener.refreshed == 1 && listener.config != null, 10000));
	}

	// L8, L11: a close or an event that cannot reach the server is kept, with the navigation, and sent
	// with the next session.
	@Test
	public void whatFailedGoesWithTheNextSession() throws Exception {
		Cam cam = newCam();
		String session = open(cam);
		cam.addPage(cam.getNewPage("Accueil", ""));
		StandIns.stop();
		try {
			cam.fireEvent(new Event(21));
			cam.release();
			File files = app.getFilesDir();
			assertTrue(Host.waitFor(() -> new File(files, "resdhift.cam.sessions.unclosed").exists()
					&& new File(files, "resdhift.cam.nav.pages").exists(), 10000));
		} finally {
			StandIns.start();
		}
		open(newCam());
		assertTrue(closed(session));
		assertEquals(1, records("events", "\"id\":\"21\"").size());
		assertEquals(session, records("navigation", "Accueil").get(0).getString("session"));
	}

	// L9
	@Test
	public void registersForNotifications() throws Exception {
		int id = app.getResources().getInteger(R.integer.cam_application_id);
		String key = app.getString(R.string.cam_application_key), phone = Cam.generateIdPhone(app), mid = app.getPackageName();
		assertTrue(Cam.registerForNotifications("token-1", REGISTERING_TYPE.REGISTER, phone, id, mid, key));
		assertEquals("token-1", CamServer.pushToken(phone));
		assertTrue(Cam.registerForNotifications("token-1", REGISTERING_TYPE.UNREGISTER, phone, id, mid, key));
		assertEquals(null, CamServer.pushToken(phone));
		assertFalse(Cam.registerForNotifications("token-2", REGISTERING_TYPE.REGISTER, phone, id, mid, "NotOurs1"));
		assertEquals(null, CamServer.pushToken(phone));
	}

	// L10
	@Test
	public void mailings() throws Exception {
		Cam cam = newCam();
		assertTrue(cam.registerForMailling("notifications", REGISTERING_TYPE.REGISTER, Arrays.asList("k1", "k2")));
		assertTrue(CamServer.mailingKeys(PHONE).containsAll(Arrays.asList("k1", "k2")));
		assertTrue(cam.registerForMailling("notifications", REGISTERING_TYPE.UNREGISTER, Arrays.asList("k1")));
		assertFalse(CamServer.mailingKeys(PHONE).contains("k1"));
		Mailing mailing = cam.getNewMailing("notifications", "k3");
		cam.sendMailing(mailing, REGISTERING_TYPE.REGISTER);
		assertEquals(Status.SUCCESS, mailing.status);
		assertTrue(CamServer.mailingKeys(PHONE).containsAll(Arrays.asList("k2", "k3")));
		assertTrue(cam.registerForMailling("notifications", REGISTERING_TYPE.UNREGISTER));
		assertEquals(Collections.emptyList(), CamServer.mailingKeys(PHONE));
	}

	// L10: a mailing the configuration does not name is refused before any request; one the server
	// refuses throws (the settings screen reverts its switch on that).
	@Test
	public void refusedMailings() throws Exception {
		Cam cam = newCam();
		try {
			cam.registerForMailling("newsletter", REGISTERING_TYPE.REGISTER);
			fail();
		} catch (InvalidElementException expected) {
		}
		cam.put("id_mailing_newsletter", "99");
		try {
			cam.registerForMailling("newsletter", REGISTERING_TYPE.REGISTER);
			fail();
		} catch (InvalidElementException e) {
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("status=\"error\""));
		}
	}

	// L11: events fired and flushed, pages, a push opened, exceptions, all recorded against the session, once.
	@Test
	public void statistics() throws Exception {
		Cam cam = newCam();
		cam.addEvent(new Event(13));
		cam.flushEvents(); // no session yet: the stored event goes with the OPEN
		String session = open(cam);
		Event fired = new Event(11, "une");
		cam.fireEvent(fired);
		assertEquals(Status.SUCCESS, fired.status);
		cam.addEvent(new Event(12));
		cam.flushEvents();
		cam.addPage(cam.getNewPage("Article", "Accueil"));
		cam.addPushRequestId(new PushRequestId(5), app);
		for (int i = 1; i <= 15; i++)
			cam.addPage(cam.getNewPage("Page " + i, "Article")); // past 15 pages they are sent at once
		assertTrue(Host.waitFor(() -> !cam.hasPage(), 10000));
		assertTrue(cam.fireExceptions(Collections.singletonList(
				new CamException("e1", 1, null, "java.lang.Error: test", "at here", "1.0", session))));
		cam.release();
		assertTrue(Host.waitFor(() -> closed(session), 10000));
		assertEquals("une", records("events", "\"id\":\"11\"").get(0).getString("cle"));
		assertEquals(session, records("events", "\"id\":\"12\"").get(0).getString("session"));
		assertEquals(1, records("events", "\"id\":\"13\"").size());
		assertEquals(1, records("navigation", "Article").size()); // not again with the close
		assertEquals(session, records("navigation", "Article").get(0).getString("session"));
		assertEquals(1, StandIns.state("cam").getJSONArray("push_opens").length());
		assertEquals(session, records("exceptions", "java.lang.Error: test").get(0).getString("idsession"));
	}

	// L11: CamExceptionHandler sends an uncaught exception to the server; one it cannot send goes with the close.
	@Test
	public void uncaughtException() throws Exception {
		Cam cam = newCam();
		String session = open(cam);
		crash("boom");
		assertTrue(Host.waitFor(() -> records("exceptions", session).toString().contains("IllegalStateException: boom"), 10000));
		assertTrue(Host.waitFor(() -> !new File(app.getFilesDir(), "resdhift.cam.exceptions").exists(), 10000)); // sent, deleted
		StandIns.stop();
		try {
			crash("offline");
			Host.run(2000); // its upload fails
		} finally {
			StandIns.start();
		}
		cam.release();
		assertTrue(Host.waitFor(() -> records("exceptions", session).toString().contains("IllegalStateException: offline"), 10000));
	}

	private static void crash(String message) throws InterruptedException {
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		crashing.start();
		crashing.join();
	}

	// L12: a mail with its attachment, plain and through postSocket with a progress dialog.
	@Test
	public void mails() throws Exception {
		Cam cam = newCam();
		byte[] photo = new byte[20000];
		new java.util.Random(7).nextBytes(photo);
		Mail plain = new Mail("3", "contact");
		plain.addParams("email", "lecteur@news.example");
		plain.addAttachement(new Attachment("note.txt", "text/plain", "Bonjour".getBytes("UTF-8")));
		cam.sendMail(plain);
		assertEquals(Status.SUCCESS, plain.status);
		Mail withDialog = new Mail("3", "contact");
		withDialog.addParams("email", "abonne@news.example");
		withDialog.addAttachement(new Attachment("photo.png", "image/png", photo));
		ProgressDialog dialog = new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
		cam.sendMail(withDialog, dialog);
		assertEquals(Status.SUCCESS, withDialog.status);
		assertEquals(100, dialog.getProgress());

		JSONObject sent = records("mails", "lecteur@news.example").get(0).getJSONArray("attachments").getJSONObject(0);
		assertEquals("Bonjour", new String(Files.readAllBytes(new File("target/standins", sent.getString("file")).toPath()), "UTF-8"));
		sent = records("mails", "abonne@news.example").get(0).getJSONArray("attachments").getJSONObject(0);
		assertArrayEquals(photo, Files.readAllBytes(new File("target/standins", sent.getString("file")).toPath()));
	}

	// L13: a kept web request is cached; asked again, the server answers no-change and the cache gives it back.
	@Test
	public void webRequestCache() throws Exception {
		Cam cam = newCam();
		WebRequest first = new WebRequest("2", "article", null, true);
		cam.sendWebrequest(first); // no session yet: it goes with the OPEN
		assertEquals(Status.SUCCESS, first.status);
		assertTrue(first.content.contains("<article id=\"1099\""));
		WebRequest again = new WebRequest("2", "article", null, true);
		cam.sendWebrequest(again);
		assertEquals(Status.NOCHANGE, again.status);
		assertEquals(first.content, again.content);
	}
}
