package com.dorvarel.quransaadelghamidi;

import android.content.Context;

/**
 * The station the screens share when nothing is playing: the app itself, named by its label.
 */
public class StationHelper {
	/**
	 * The string resource of the app's label, which is the station's name.
	 */
	public static int getStationId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The name for a station id from getStationId; the app's label for any other value.
	 */
	public static String getStationName(Context context, int stationId) {
		if (stationId > 0) {
			return context.getString(stationId);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
