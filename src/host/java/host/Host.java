package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standins.StandIns;

/**
 * The host's part, as Android does it and Robolectric or the JVM do not: BouncyCastle first (it takes
 * the Cam's DES key spec), the main looper's clock follows the real one, started services run,
 * started activities are launched on top of the others (a running singleTask one comes back to the
 * top with the intent), finished ones destroyed and their results handed back. Bound services are
 * created by Robolectric itself (robolectric.bindRealServices). The stand-in back ends are started
 * here too.
 */
public class Host {
	private static final List<Screen> activities = new ArrayList<Screen>();
	private static long clock;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode;
	}

	public static void setUp() {
		Provider bc = Security.getProvider("BC");
		if (bc != null && Security.getProviders()[0] != bc) {
			Security.removeProvider("BC");
			Security.insertProviderAt(bc, 1);
		}
		activities.clear();
		clock = System.currentTimeMillis();
		StandIns.start();
	}

	/**
	 * Launches the activity an intent names, as Android does for startActivity: the one below is
	 * paused and stopped, and gets the result when the new one finishes if it asked for one. An
	 * activity the manifest declares singleTask that is already on the stack is not created again:
	 * the ones above it finish and it gets the intent through onNewIntent.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		for (int i = 0; info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < activities.size(); i++) {
			Screen task = activities.get(i);
			if (task.controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
				while (activities.size() > i + 1) {
					Screen above = activities.remove(activities.size() - 1);
					above.controller.get().finish();
					above.controller.pause().stop().destroy();
				}
				task.controller.restart().newIntent(intent).resume();
				return (T) task.controller.get();
			}
		}
		Screen below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		Screen screen = new Screen();
		IntentForResult forResult = below == null ? null : shadowOf(below.controller.get()).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent)) {
			shadowOf(below.controller.get()).getNextStartedActivityForResult();
			screen.caller = below;
			screen.requestCode = forResult.requestCode;
		}
		if (below != null && !below.controller.get().isFinishing()) {
			below.controller.pause().stop();
		}
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		screen.controller = Robolectric.buildActivity(c, intent).setup();
		activities.add(screen);
		return (T) screen.controller.get();
	}

	/**
	 * Runs the main looper and the started services for ms milliseconds, launching what the app
	 * starts and destroying what it finishes; returns the activity on top.
	 */
	public static Activity run(long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		do {
			// the main looper's clock follows the real one, as on a device
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
			clock = now;
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				launch(next);
			}
			for (Screen screen : new ArrayList<Screen>(activities)) {
				Activity activity = screen.controller.get();
				if (activity.isFinishing()) {
					boolean top = screen == activities.get(activities.size() - 1);
					screen.controller.pause().stop().destroy();
					activities.remove(screen);
					if (top && !activities.isEmpty()) {
						Screen below = activities.get(activities.size() - 1);
						below.controller.restart();
						if (screen.caller == below) {
							shadowOf(below.controller.get()).callOnActivityResult(screen.requestCode,
									shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
						}
						below.controller.resume();
					}
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle(); // lays out what was launched or resumed last
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
	}

	/** Runs as run() does until the condition holds, for at most ms milliseconds. */
	public static boolean waitFor(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) return false;
			run(50);
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(c, intent).create().startCommand(0, 1);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
