/*
 * Process-wide static state left after login: the user, a debug flag, and an ordered list of
 * socket URLs with a cursor that only moves forward.
 */
package com.symeza.symeza.cn_wh_10015;

import com.symeza.symeza.cn_wh_10015.model.UserModel;

/**
 * What the login leaves behind for the rest of the app: the user and the socket URLs.
 */
public class SymeZaUtil {
	public static boolean isDebug = false;
	public static UserModel userModel = null;
	public static String socketUrl = null;
	private static String[] socketUrls = {};
	private static int socketUrlIndex = 0;

	/**
	 * Called by the login with the socket URLs that it hands over. The first one becomes
	 * socketUrl, the others are tried in order by changeSocketUrl.
	 */
	public static void setSocketUrls(String... urls) {
		socketUrls = urls;
		socketUrlIndex = 0;
		// An empty call throws ArrayIndexOutOfBoundsException; the passed array itself is kept,
		// not copied.
		socketUrl = urls[0];
	}

	public static boolean couldChangeSocketUrl() {
		// With two URLs this gives true at index 0, and false once a change has moved the index to
		// 1.
		return socketUrlIndex + 1 < socketUrls.length;
	}

	public static void changeSocketUrl() {
		// Call only after couldChangeSocketUrl gave true, or the index runs past the end and
		// throws.
		socketUrl = socketUrls[++socketUrlIndex];
	}

	public static double stringToDouble(String s) {
		return Double.parseDouble(s);
	}
}
