package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats player times as m:ss and download sizes for the status line.
 */
public class TimeFormatter {
	/**
	 * Milliseconds as m:ss, for example 65000 gives "1:05". Negative values give "0:00".
	 */
	public static String formatTime(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
	}

	/**
	 * A duration in seconds as m:ss.
	 */
	public static String formatDuration(int seconds) {
		return formatTime(seconds * 1000);
	}

	/**
	 * Fills a format with two arguments, the bytes read and the total, as short file sizes.
	 */
	public static String formatDownloadProgress(Context context, long bytesRead, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytesRead), Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * Fills a format with one argument, the bytes read, as a short file size.
	 */
	public static String formatDownloadProgress(Context context, long bytesRead, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytesRead));
	}

	public static int toKilobytes(long bytes) {
		return (int) (bytes / 1024);
	}
}
