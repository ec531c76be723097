/*
 * Converts between Date values and text in one fixed pattern, using the default time zone.
 */
package com.lc.ibps.base.core.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化工具类，格式为 yyyy-MM-dd HH:mm:ss。
 *
 */
public class DateFormatUtil {

	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static Date parseDateTime(String value) throws ParseException {
		// A new SimpleDateFormat per call, because one shared instance holds mutable state and is
		// not thread-safe.
		return new SimpleDateFormat(DATETIME_PATTERN).parse(value);
	}

	public static String format(Date date) {
		return new SimpleDateFormat(DATETIME_PATTERN).format(date);
	}
}
