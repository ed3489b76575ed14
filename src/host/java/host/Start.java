package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as Android does: the Application of the manifest, then its launcher activity,
 * and follows the app's own flow until it rests; writes target/start.png and prints the screen.
 * Run by `mvn -B test -Dtest=Start` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = Host.launch(launcher);
		// the app rests once no other screen has come for 8 seconds
		long rested = 0;
		while (rested < 8000) {
			Activity now = Host.run(500);
			rested = (now == top) ? rested + 500 : 0;
			top = now;
		}
		Host.screenshot(top, "target/start.png");
		System.out.println("Reached " + top.getClass().getName() + " (screen in target/start.png)");
	}
}
