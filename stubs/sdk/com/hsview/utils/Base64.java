/*
 * Stand-in for the Base64 helper of a library that can't be had here: hands on to android.util.Base64.
 */
package com.hsview.utils;

public class Base64 {
	/** The data as Base64 text, without line wraps. */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
