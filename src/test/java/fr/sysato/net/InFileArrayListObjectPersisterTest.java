/*
 * Checks that InFileArrayListObjectPersister saves an ArrayList of strings under a cache key and
 * reads back an equal list. The load uses DurationInMillis.ALWAYS_RETURNED, so the entry's age
 * cannot make it miss.
 */
package fr.sysato.net;

import static org.junit.Assert.assertEquals;

import com.octo.android.robospice.persistence.DurationInMillis;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InFileArrayListObjectPersisterTest {

	@Test
	public void savesAnArrayListAndReadsItBack() throws Exception {
		InFileArrayListObjectPersister persister = new InFileArrayListObjectPersister(RuntimeEnvironment.getApplication());
		// An accented name is included so the round trip also covers non-ASCII text.
		ArrayList<String> rubriques = new ArrayList<String>(Arrays.asList("Europe", "Économie"));

		persister.saveDataToCacheAndReturnData(rubriques, "rubriques");

		assertEquals(rubriques, persister.loadDataFromCache("rubriques", DurationInMillis.ALWAYS_RETURNED));
	}
}
