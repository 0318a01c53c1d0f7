/*
 * Tests whether one string, or every string in an array, is null or whitespace-only.
 */
package com.miui.milk.util;

public class StringUtil {
	/**
	 * 判断字符串是否为空
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null ? true : str.trim().equals("");
	}

	/**
	 * 判断字符串字段是否全为空
	 * 
	 * @return 所有字段为空时，返回true，反之则返回false
	 */
	public static boolean isFieldEmpty(String[] allFields) {
		boolean isfieldEmpty = true;
		// An empty array yields true, while a null array throws NullPointerException.
		for (int i = 0; i < allFields.length; i++) {
			String str = allFields[i];
			if (!isNullOrEmpty(str)) {
				isfieldEmpty = false;
				// The first non-blank element settles the result, so the rest are not checked.
				break;
			}
		}

		return isfieldEmpty;
	}
}
