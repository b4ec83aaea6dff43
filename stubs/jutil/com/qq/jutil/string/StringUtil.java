// Stand-in for Tencent's jutil StringUtil, which no registry serves.
package com.qq.jutil.string;

import java.util.regex.Pattern;

public class StringUtil {
	public static String[] split(String str, String separator) {
		return str.split(Pattern.quote(separator), -1);
	}

	public static int convertInt(String str, int defaultValue) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
