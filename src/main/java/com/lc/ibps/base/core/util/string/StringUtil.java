package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具类
 *
 */
public class StringUtil {

	/**
	 * Joins the parts into one string, e.g. build("每:", 30, "分钟执行!") gives "每:30分钟执行!".
	 */
	public static String build(Object... parts) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			// A null part is appended as the text null.
			builder.append(part);
		}
		return builder.toString();
	}
}
