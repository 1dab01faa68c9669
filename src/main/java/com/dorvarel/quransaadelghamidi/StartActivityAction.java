package com.dorvarel.quransaadelghamidi;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent it holds from its activity when run.
 */
public class StartActivityAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public StartActivityAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
