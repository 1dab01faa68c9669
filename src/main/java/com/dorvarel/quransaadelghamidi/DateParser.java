package com.dorvarel.quransaadelghamidi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of RSS feeds: RFC 822 (with or without the day name and seconds), ISO 8601 and a
 * bare year.
 */
public class DateParser {
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
		"yyyy"
	};

	/**
	 * The date the whole text stands for, or null when no pattern reads all of it.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
