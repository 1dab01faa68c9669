package com.dorvarel.quransaadelghamidi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Display names of the top-level screens listed in R.array.activity_000_classes.
 */
public class ActivityNames {
	/**
	 * The label of the screen at the given index of the list, its class name when it has no label,
	 * or "" for an index outside the list.
	 */
	public static String getName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return String.valueOf(packageManager.getActivityInfo(component, 0).loadLabel(packageManager));
		} catch (PackageManager.NameNotFoundException e) {
			return classes[index];
		}
	}
}
