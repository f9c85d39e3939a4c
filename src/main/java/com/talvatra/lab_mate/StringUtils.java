/*
 * Reports true for a null or zero-length character sequence, otherwise false.
 */
package com.talvatra.lab_mate;

final class StringUtils {
	public static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}
}
