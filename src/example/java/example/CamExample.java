package example;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.Event;
import standins.StandIns;

/**
 * README example of the Cam library (redshift) as a caller app uses it, against the Cam stand-in.
 * Run by `mvn -B test -Dtest=CamExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class CamExample {

	@Test
	public void useCam() throws Exception {
		Host.setUp(); // the stand-in back ends
		Context context = RuntimeEnvironment.getApplication();

		// built from res cam_application_id / cam_application_key and the bundled assets/config.xml
		final Cam cam = CamHandlerService.getCamInstance(context);
		final String bundled = cam.get_lastConfig();
		System.out.println("bundled config of " + bundled + ", splash_timeout=" + cam.get("splash_timeout", "?"));

		// Cam opens its session 5 s after it is built, and the server sends its newer config
		Host.waitFor(() -> !cam.get_lastConfig().equals(bundled), 15000);
		System.out.println("session " + cam.get_sessionId() + ", config now of " + cam.get_lastConfig());

		boolean subscribed = cam.registerForMailling("notifications", Cam.REGISTERING_TYPE.REGISTER, Arrays.asList("2"));
		System.out.println("mailing \"notifications\", key 2: " + subscribed);

		Event event = new Event(1, "example");
		cam.fireEvent(event);
		System.out.println("event 1: " + event.status);

		cam.release();
		Host.waitFor(() -> StandIns.log("cam").toString().contains("CLOSE"), 15000);
		System.out.println("what reached the Cam stand-in (target/standins/cam.log):");
		for (String line : StandIns.log("cam")) System.out.println("  " + line);
	}
}
