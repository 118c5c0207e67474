package com.telmezo.lib.formatters;

import android.content.Context;
import android.content.res.Resources;

import com.telmezo.lib.R;

public class DateTimeFormatter {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	/**
	 * How long ago timeMs was, in the largest whole unit: seconds under a minute, then minutes,
	 * hours, days (under 30), months (of 30 days, under a year of 365 days) and years. A time in
	 * the future counts as 0 seconds ago. The seconds string gets the count as its argument, the
	 * plurals get it as quantity and argument.
	 */
	public static String formatTimeAgo(Context context, long timeMs) {
		Resources res = context.getResources();
		long elapsed = Math.max(0, System.currentTimeMillis() - timeMs);

		if (elapsed < MINUTE) {
			return res.getString(R.string.dateformatter_ago_seconds, (int)(elapsed / SECOND));
		}
		else if (elapsed < HOUR) {
			return _plural(res, R.plurals.dateformatter_ago_minutes, elapsed / MINUTE);
		}
		else if (elapsed < DAY) {
			return _plural(res, R.plurals.dateformatter_ago_hours, elapsed / HOUR);
		}
		else if (elapsed < MONTH) {
			return _plural(res, R.plurals.dateformatter_ago_days, elapsed / DAY);
		}
		else if (elapsed < YEAR) {
			return _plural(res, R.plurals.dateformatter_ago_months, elapsed / MONTH);
		}
		else {
			return _plural(res, R.plurals.dateformatter_ago_years, elapsed / YEAR);
		}
	}

	private static String _plural(Resources res, int id, long count) {
		return res.getQuantityString(id, (int)count, (int)count);
	}
}
