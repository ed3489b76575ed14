/*
 * Walks through logging in and out from the app's menus and the login screen. It checks the toasts
 * and dialogs shown, the saved Compte with its cookies, and the lines the StandIns "news" service
 * logs. login fills and submits the form, then waits for the loader to disappear, which happens
 * whether the login is accepted or refused. menu builds and prepares the options menu as the
 * window does, so item titles follow the current login state. logged checks that two log lines
 * came in order.
 */
package fr.sysato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fr.sysato.handlers.DataHandler;
import fr.sysato.models.Compte;
import host.Host;
import standins.StandIns;

/** A9: log in and log out from the menus (await is shared with SettingsTest and PushAndLinksTest). */
public class AccountTest extends AppCase {

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls the condition for up to 30 seconds and fails with "timed out".
		assertTrue("timed out", Host.waitFor(condition, 30000));
	}

	/** The options menu as the window builds and prepares it. */
	static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		// Preparing after creating, as the window does, makes the returned menu include any
		// changes the activity makes while preparing it.
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** The news stand-in logged the line "then" after the line "first". */
	static boolean logged(String first, String then) {
		String log = StandIns.log("news").toString();
		// The second line must appear after the start of the first. For example, in "A…B" with
		// first "A" and then "B", indexOf("B", 0) is greater than 0, while a B logged only before
		// A would give -1.
		return log.contains(first) && log.indexOf(then, log.indexOf(first)) > 0;
	}

	static Activity login(String email, String pass) throws Exception {
		// The activity on top, which must already be the login screen.
		final Activity conn = Host.run(0);
		((TextView) conn.findViewById(R.id.connexion_email)).setText(email);
		((TextView) conn.findViewById(R.id.connexion_pass)).setText(pass);
		conn.findViewById(R.id.connexion_submit).performClick();
		await(() -> conn.findViewById(R.id.loader).getVisibility() == View.GONE);
		return conn;
	}

	@Test
	public void logInThenOutFromTheMenus() throws Exception {
		MainActivity main = startApp();
		assertEquals("Se connecter", menu(main).findItem(R.id.action_deco).getTitle());
		shadowOf(main).clickMenuItem(R.id.action_deco);
		// While logged out, the same menu item opens the login screen.
		final Activity conn = login("abonne@news.example", "abonne2024");
		assertEquals("Vous êtes connecté.", ShadowToast.getTextOfLatestToast());
		// The login screen returns RESULT_OK to the activity that opened it.
		assertEquals(Activity.RESULT_OK, shadowOf(conn).getResultCode());
		main = waitForMain();
		Compte saved = new Compte(app());
		assertTrue(saved.isLoginValid);
		// The session cookie from the service is saved with the account.
		assertTrue(saved.cookies.containsKey("SESSnews"));
		assertTrue(logged("LOGIN\tabonne@news.example\taccepted", "FEED\tune\tsubscriber feed, payant"));
		assertFalse(main.findViewById(R.id.error_message).isShown());
		// with a second cookie stored, the session's still goes with the feed request
		DataHandler.getCompte(main).addCookie("has_js", new HashMap<String, String>(Collections.singletonMap("has_js", "1")));
		shadowOf(main).clickMenuItem(R.id.action_reload);
		main = waitForMain();
		assertTrue(MainActivityTest.lastNews().endsWith("FEED\tune\tsubscriber feed, payant"));
		assertEquals("Se déconnecter", menu(main).findItem(R.id.action_deco).getTitle());
		shadowOf(main).clickMenuItem(R.id.action_favorites);
		Activity favorites = Host.run(0);
		assertTrue(favorites instanceof FavoritesListActivity);
		assertEquals("Se déconnecter", menu(favorites).findItem(R.id.action_deco).getTitle());
		// Finishing the favorites list brings MainActivity back on top.
		favorites.finish();

		main = waitForMain();
		shadowOf(main).clickMenuItem(R.id.action_deco);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Voulez-vous vous déconnecter ?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The logout sends the saved session id, and the feed that follows is fetched as a
		// visitor.
		await(() -> logged("LOGOUT\t" + saved.sessionId + "\tclosed", "FEED\tune\tvisitor"));
		main = waitForMain();
		// Logging out deletes the stored cookies file.
		assertFalse(new File(app().getFilesDir(), "cookies").exists());
		assertEquals("Vous êtes déconnecté.", ShadowToast.getTextOfLatestToast());
		assertEquals("Se connecter", menu(main).findItem(R.id.action_deco).getTitle());
		shadowOf(main).clickMenuItem(R.id.action_favorites);
		assertEquals("Se connecter", menu(Host.run(0)).findItem(R.id.action_deco).getTitle());
	}

	@Test
	public void refusalsKeepTheVisitorOnTheLoginScreen() throws Exception {
		Host.launch(new Intent(app(), ConnexionActivity.class));
		// A wrong password only shows a toast and keeps the login screen open.
		Activity conn = login("abonne@news.example", "faux");
		assertEquals("Identifiant ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
		// Empty fields are refused with a toast and no dialog.
		login("", "");
		assertEquals("Veuillez saisir votre identifiant et votre mot de passe.", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// An account without access to subscriber content gets a dialog, and no cookies are saved.
		login("lecteur@news.example", "lecteur2024");
		assertEquals("Votre compte ne donne pas accès aux contenus abonnés.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(conn.isFinishing());
		assertFalse(new File(app().getFilesDir(), "cookies").exists());
	}
}
