package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.StandIns;

/**
 * The host's part, as Android does it and Robolectric or the JVM do not: BouncyCastle first (it takes
 * the Cam's DES key spec), started services run, started activities are launched and finished ones
 * destroyed. Bound services are created by Robolectric
 * itself (robolectric.bindRealServices). The stand-in back ends are started here too.
 */
public class Host {
	private static final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();

	public static void setUp() {
		Provider bc = Security.getProvider("BC");
		if (bc != null && Security.getProviders()[0] != bc) {
			Security.removeProvider("BC");
			Security.insertProviderAt(bc, 1);
		}
		activities.clear();
		StandIns.start();
	}

	/** Launches the activity an intent names, as Android does for startActivity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/**
	 * Runs the main looper and the started services for ms milliseconds, launching what the app
	 * starts and destroying what it finishes; returns the activity on top.
	 */
	public static Activity run(long ms) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
			}
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				launch(next);
			}
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
				if (c.get().isFinishing()) {
					c.pause().stop().destroy();
					activities.remove(c);
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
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
