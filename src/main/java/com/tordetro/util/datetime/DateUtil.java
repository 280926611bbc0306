package com.tordetro.util.datetime;

import com.tordetro.logger.CustomLogger;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DateUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(DateUtil.class);

	// yyyy-MM-dd or yyyy/MM/dd, then an optional time; fractions and zones after it are ignored.
	private static final Pattern YEAR_FIRST = Pattern.compile("^(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
	// MM/dd/yyyy (the form ResultSetJsonMapper writes), then an optional time.
	private static final Pattern MONTH_FIRST = Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{4})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

	private DateUtil() {
	}

	/** Null for a null date. */
	public static String getFormattedStr(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	public static String getCurrentTimeInTwentyFourHourFormate() {
		return getFormattedStr(new Date(), "HH:mm");
	}

	public static String getFormattedCurrentDateTime(String pattern) {
		return getFormattedStr(new Date(), pattern);
	}

	public static long getCurrentEpochTimeInMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Whole days from min to max, two date or timestamp texts as a database gives them. Text that
	 * is not a date gives 0.
	 */
	public static long getDifferenceDays(String min, String max) {
		LocalDateTime from = parseDbDate(min);
		LocalDateTime to = parseDbDate(max);
		if (from == null || to == null) {
			logger.warn("Cannot read dates for the day difference:", min, max);
			return 0;
		}
		return ChronoUnit.DAYS.between(from, to);
	}

	private static LocalDateTime parseDbDate(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		Matcher m = YEAR_FIRST.matcher(value);
		int y = 1, mo = 2, d = 3;
		if (!m.find()) {
			m = MONTH_FIRST.matcher(value);
			if (!m.find()) {
				return null;
			}
			y = 3; mo = 1; d = 2;
		}
		try {
			return LocalDateTime.of(Integer.parseInt(m.group(y)), Integer.parseInt(m.group(mo)), Integer.parseInt(m.group(d)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
		} catch (java.time.DateTimeException e) {
			return null;
		}
	}
}
