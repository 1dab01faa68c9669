package com.dorvarel.quransaadelghamidi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads service, which is not rebuilt here: it shows no ad, leaves the ad
 * container empty, and runs the action handed to runAfterAd at once.
 */
public class AdManager {
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void preload() {
	}

	public static void runAfterAd(Activity activity, StartActivityAction action) {
		action.run();
	}

	public static void onActivityStop(Activity activity) {
	}
}
