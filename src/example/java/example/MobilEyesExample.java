package example;

import android.content.Context;

import com.zenrevan.mobileyes.DBManager;
import com.zenrevan.mobileyes.MobilEyesManager;
import com.zenrevan.mobileyes.objects.MobilEyesCallSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.sysato.models.Rubriques;
import host.Host;

/** README example: the MobilEyes library as a caller app uses it (mvn -B test -Dtest=MobilEyesExample). */
@RunWith(RobolectricTestRunner.class)
public class MobilEyesExample {

	@Test
	public void rubriques() throws Exception {
		Host.setUp(); // the stand-in back ends
		Context context = RuntimeEnvironment.getApplication();

		DBManager db = new DBManager(context); // tables of res/values "contents"
		MobilEyesCallSettings settings = new MobilEyesCallSettings();
		settings.order = "idx";
		List<Rubriques> downloaded = MobilEyesManager.downloadList(db, settings, Rubriques.class);
		MobilEyesManager.saveList(db, settings, downloaded);
		System.out.println("downloaded " + downloaded.size() + " rubriques, status " + settings.getStatus()
				+ ", date " + settings.getDate());
		for (Rubriques r : MobilEyesManager.getList(db, settings, Rubriques.class))
			System.out.println(r.idx + ". " + r.name + " <" + r.url_non_abonne + ">");
		// the saved date goes with the next call: nothing changed since
		System.out.println("again: " + MobilEyesManager.downloadList(db, settings, Rubriques.class).size()
				+ " rubriques, status " + settings.getStatus());
		db.close();
	}
}
