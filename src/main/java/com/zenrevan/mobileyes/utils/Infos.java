/*
 * Version constants for the SDK and its API, held as static fields.
 */
package com.zenrevan.mobileyes.utils;

public class Infos {
	public static final String SDK_VERSION = "1.0";
	public static final int SDK_VERSION_CODE = 1;
	public static final String API_VERSION = "1.1";
}
