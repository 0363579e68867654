/*
 * Formats the current time, and turns two timestamps in yyyy-MM-dd HH:mm:ss into a short Chinese
 * relative time.
 */
package com.ralrelix.pdm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String newDate(String format) {
		// The pattern comes from the caller, and an invalid pattern throws
		// IllegalArgumentException.
		return new SimpleDateFormat(format, Locale.CHINA).format(new Date());
	}

	/**
	 * Relative time of then seen from now: 刚刚, N分钟前, N小时前, N天前, or the date itself
	 * from 30 days on (or when either can't be read).
	 */
	public static String countTimeByMin(String now, String then) {
		SimpleDateFormat f = new SimpleDateFormat(FORMAT, Locale.CHINA);
		try {
			// Counts whole minutes, truncated, so 90 seconds gives 1. A then later than now gives
			// a negative count, which also falls under the first case.
			long min = (f.parse(now).getTime() - f.parse(then).getTime()) / 60000;
			if (min < 1) return "刚刚";
			if (min < 60) return min + "分钟前";
			// Integer division: 150 minutes gives 2 hours.
			if (min < 24 * 60) return min / 60 + "小时前";
			if (min < 30 * 24 * 60) return min / (24 * 60) + "天前";
		} catch (ParseException e) {
			return then;
		}
		// From 43200 minutes on, returns the first ten characters, which is the date part.
		return then.length() >= 10 ? then.substring(0, 10) : then;
	}
}
