package fr.sysato.utils;

import android.util.Log;

/**
 * Journal de l'application, transmis à android.util.Log.
 */
public class RsLog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
