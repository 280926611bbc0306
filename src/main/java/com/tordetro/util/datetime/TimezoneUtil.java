package com.tordetro.util.datetime;

import com.tordetro.logger.CustomLogger;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class TimezoneUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(TimezoneUtil.class);

	private TimezoneUtil() {
		// Private constructor to prevent instantiation
	}

	/**
	 * Retrieves the current time zone information of the local system.
	 * 
	 * This method obtains the local system's default time zone ID and its offset
	 * from UTC. The time zone ID is the system default ZoneId, and the UTC offset
	 * is represented in the format `[+-]HH:mm` (e.g., "+01:00", "-02:00").
	 *
	 * @return an array containing:
	 *         <ul>
	 *         <li><strong>Index 0:</strong> The local timezone ID (e.g.,
	 *         "US/Eastern").
	 *         <li><strong>Index 1:</strong> The UTC offset in the format
	 *         `[+-]HH:mm` (e.g., "+01:00").
	 *         </ul>
	 *         Returns `{"Unknown", "Unknown"}` if an exception occurs during
	 *         retrieval.
	 */
	public static String[] getLocalTimeZone() {
		try {
			// Get system default ZoneId
			ZoneId zone = ZoneId.systemDefault();
			// The offset is taken at the current instant, so it reflects daylight saving time as
			// it is now.
			ZoneOffset offset = zone.getRules().getOffset(Instant.now());

			// Extract UTC offset hours and minutes manually
			int hours = Math.abs(offset.getTotalSeconds()) / 3600;
			// Signs are handled separately. For -05:30, total seconds are -19800: 19800 / 3600 = 5
			// hours, and |-19800 % 3600| / 60 = 30 minutes, giving "-05:30".
			int minutes = Math.abs(offset.getTotalSeconds() % 3600) / 60;
			String symbol = offset.getTotalSeconds() >= 0 ? "+" : "-";

			// Format timezone details
			String zoneId = zone.getId();
			String offsetFromUTC = String.format("%s%02d:%02d", symbol, hours, minutes);

			// Log the timezone details
			logger.info("Gateway Local Time Zone ID: " + zoneId);
			logger.info("Gateway Local Time Zone Offset from UTC: " + offsetFromUTC);

			// Return timezone ID and offset
			return new String[] { zoneId, offsetFromUTC };

		} catch (Exception e) {
			// Log any error that occurs during time zone retrieval
			logger.error("Error occurred while retrieving time zone information: " + e.getMessage(), e);
			// Callers get exactly two elements on both the success and failure paths.
			return new String[] { "Unknown", "Unknown" };
		}
	}

}
