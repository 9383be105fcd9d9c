/*
 * Stand-in for the ShareSDK sharing / sign-in service, which can't be had here: it only keeps the
 * settings the app gives it and shares nothing.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static Context sContext;
	private static int sConnTimeout;
	private static int sReadTimeout;

	public static void initSDK(Context context) {
		sContext = context;
	}

	public static void setConnTimeout(int timeout) {
		sConnTimeout = timeout;
	}

	public static void setReadTimeout(int timeout) {
		sReadTimeout = timeout;
	}
}
