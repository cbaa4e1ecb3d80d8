/*
 * True for null or a zero-length string; a string holding only spaces gives false.
 */
package com.symeza.symeza.cn_wh_10015;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
