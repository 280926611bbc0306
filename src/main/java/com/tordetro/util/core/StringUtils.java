package com.tordetro.util.core;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

	private StringUtils() {
		// Private constructor to prevent instantiation
	}

	public static boolean isNullOrEmpty(String str) {
		// The text "null" in any letter case counts as empty. Whitespace-only strings do not.
		return str == null || "".equals(str) || "null".equalsIgnoreCase(str);
	}

	public static boolean isNotNullOrEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	public static boolean isNullOrEmptyTrimmed(String str) {
		// Whitespace-only strings count as empty here. "null" matches only in lower case and only
		// without surrounding spaces.
		return str == null || "".equals(str.trim()) || "null".equals(str);
	}

	public static boolean isNumberNullOrEmpty(String date) {
		return date == null || "".equals(date.trim()) || "null".equals(date.trim());
	}

	/**
	 * Joins the non-empty values of the list with the separator
	 * 
	 * @param strings
	 * @param separator
	 * @return
	 */
	public static String concate(List<? extends Object> strings, String separator) {
		if (strings == null) {
			return "";
		}
		return concate(strings.toArray(), separator);
	}

	/**
	 * Joins the non-null, non-empty values of the array with the separator
	 * 
	 * @param strings
	 * @param separator
	 * @return
	 */
	public static String concate(Object[] strings, String separator) {
		if (strings == null) {
			return ""; // If strings is null, return an empty string
		}
		StringBuilder concatenatedString = new StringBuilder();
		for (Object object : strings) {
			if (object != null) { // Check if the object is not null
				String string = object.toString(); // Convert the object to a string using toString()
				// Values that are blank or exactly "null" are skipped. A separator is added only
				// between kept values, so ["a", "", "b"] with "," gives "a,b".
				if (!isNullOrEmptyTrimmed(string)) {
					if (concatenatedString.length() > 0) {
						concatenatedString.append(separator);
					}
					concatenatedString.append(string);
				}
			}
		}
		return concatenatedString.toString();
	}

	public static String[] split(String str, String separator) {
		if (isNullOrEmpty(str) || isNullOrEmpty(separator)) {
			return new String[] {};
		}
		// The separator is treated as a regular expression, so "." or "|" must be escaped.
		// Trailing empty strings are dropped from the result.
		return str.split(separator);
	}

	public static String getFileExtension(String fileName) {
		if (isNullOrEmptyTrimmed(fileName)) {
			return null;
		}

		int mid = fileName.lastIndexOf(".");
		if (mid < 0) {
			return null;
		}

		// Takes the text after the last dot: "a.tar.gz" gives "gz" and "name." gives "".
		String ext = fileName.substring(mid + 1, fileName.length());

		return ext;
	}

	// remove extra spaces
	public static String getFormatString(String queryKeyword) {
		if (isNullOrEmptyTrimmed(queryKeyword)) {
			return null;
		}

		String[] strs = queryKeyword.split(" ");
		StringBuilder formatted = new StringBuilder();
		for (String s : strs) {
			// Runs of spaces produce empty tokens, which are skipped here. A token that is exactly
			// "null" is skipped as well.
			if (isNullOrEmptyTrimmed(s)) {
				continue;
			}

			if (formatted.length() > 0) {
				formatted.append(' ');
			}
			formatted.append(s);
		}

		return formatted.toString();
	}

	/**
	 * queryKeyword must not be null. Every space becomes '+', so "a  b" gives "a++b".
	 */
	public static String formatStringForUrlQuery(String queryKeyword) {
		StringBuilder urlQuery = new StringBuilder();
		// Split into words
		String[] strs = queryKeyword.split(" ");
		// Append words separated by +
		for (int i = 0; i < strs.length; i++) {
			urlQuery.append(strs[i]);
			if (i < strs.length - 1) {
				urlQuery.append('+');
			}
		}

		return urlQuery.toString();
	}

	/**
	 * splits a large string into multiple batches with a character limit,
	 * preferring to cut after a \r\n line break within the limit.
	 */

	public static List<String> splitStringIntoBatches(String content, int charLimitInBatch) {
		List<String> splitStrings = new ArrayList<>();

		// Null content or a limit of zero or less returns an empty list.
		if (content == null || charLimitInBatch <= 0) {
			return splitStrings;
		}

		String remaining = content;
		while (remaining.length() > charLimitInBatch) {
			// Find the last string break (\r\n) within the limit
			int endIndex = remaining.lastIndexOf("\r\n", charLimitInBatch);

			// If no string break is found within the limit, just cut at the limit
			if (endIndex <= 0) {
				// The chunk then ends exactly at the limit, which is at least 1, so each pass shortens
				// the remaining text and the loop ends.
				endIndex = charLimitInBatch - 2;
			}

			// Move past the \r\n sequence if found
			int chunkEnd = Math.min(endIndex + 2, remaining.length());
			// Example with limit 6: "ab\r\ncdefghij" finds "\r\n" at index 2, so chunkEnd is 4 and
			// the chunk is "ab\r\n".
			String chunk = remaining.substring(0, chunkEnd);
			splitStrings.add(chunk);
			// When the next chunk would start with '\r', or nothing is left, the rest is trimmed
			// so it does not begin with the line break.
			if (chunkEnd < remaining.length() && remaining.charAt(chunkEnd) != '\r') {
				remaining = remaining.substring(chunkEnd);
			} else {
				remaining = remaining.substring(chunkEnd).trim(); // Prepare for next iteration
			}
		}

		// Add the remaining part as the last chunk
		if (!remaining.isEmpty()) {
			splitStrings.add(remaining);
		}

		return splitStrings;
	}

}
