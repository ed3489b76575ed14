package redshift.tools;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders web request cache entries (file name, lastModified) oldest first.
 */
public class WR_FileComparator implements Comparator<Map.Entry<String, Long>> {

	@Override
	public int compare(Map.Entry<String, Long> e1, Map.Entry<String, Long> e2) {
		return e1.getValue().compareTo(e2.getValue());
	}
}
