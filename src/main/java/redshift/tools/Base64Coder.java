package redshift.tools;

import android.util.Base64;

/**
 * Base64 without line breaks, as the Cam protocol, the mails and the Basic authorization send it.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return new String(Base64.encode(in, Base64.NO_WRAP)).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
