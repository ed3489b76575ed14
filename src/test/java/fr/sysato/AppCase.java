package fr.sysato;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.sysato.handlers.DataHandler;
import host.Host;
import redshift.service.CamHandlerService;

/**
 * Base of the app's tests: each test is a new process for the app (its static state cleared), on
 * the host and stand-ins of host.Host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	private Set<Thread> threads;
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void newProcess() throws Exception {
		clear();
		threads = Thread.getAllStackTraces().keySet();
		handler = Thread.getDefaultUncaughtExceptionHandler(); // each Cam installs its own
		Host.setUp();
	}

	/** The app's worker threads end with its process, so that none reaches into the next test. */
	@After
	public void endProcess() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!threads.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-")) {
				t.interrupt();
				t.join(5000);
			}
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		clear();
	}

	private static void clear() throws Exception {
		set(DataHandler.class, "sDbManager", null);
		set(DataHandler.class, "sCompte", null);
		set(DataHandler.class, "sCurrentRubrique", 0);
		set(CamHandlerService.class, "cam", null);
		set(CamHandlerService.class, "camListener", null);
		fr.sysato.utils.Stats.attag = null;
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as Android does and follows the app until MainActivity shows its list. */
	protected static MainActivity startApp() throws Exception {
		Host.launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		return waitForMain();
	}

	/** Runs the app until MainActivity is on top with its progress view gone. */
	protected static MainActivity waitForMain() throws Exception {
		final Activity[] top = new Activity[1];
		boolean shown = Host.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				top[0] = Host.run(0);
				return top[0] instanceof MainActivity && top[0].findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		}, 30000);
		if (!shown) throw new AssertionError("MainActivity did not show its list");
		return (MainActivity) top[0];
	}
}
