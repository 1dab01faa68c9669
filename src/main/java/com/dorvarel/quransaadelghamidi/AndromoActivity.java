package com.dorvarel.quransaadelghamidi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), makes the
 * layout's Toolbar (R.id.toolbar) the action bar when the screen wants one, and shows Up when the
 * screen has a parent to go back to. With no colour swatch for the toolbar, onToolbarSwatchReady
 * gets -1 for both colours once the screen is created, which means "use the toolbar theme".
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen's parent, named in the manifest, can be reached.
	 */
	public static class ParentHelper {
		/**
		 * True when the activity names a parent in the manifest and, for an AndromoActivity, that
		 * parent is one of its parent class names. mode is the navigation style, which in this
		 * app is always "material": Up from a screen to its parent.
		 */
		public boolean isReachable(Activity activity, String mode) {
			String parentName = NavUtils.getParentActivityName(activity);
			if (parentName == null) {
				return false;
			}
			if (activity instanceof AndromoActivity) {
				String simpleName = parentName.substring(parentName.lastIndexOf('.') + 1);
				return Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray()).contains(simpleName);
			}
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityChecker.init(this);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && (isDetailActivity() || isParentReachable())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/**
	 * Up goes back to the parent screen, the one already open when there is one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && (isDetailActivity() || isParentReachable())) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (upIntent != null) {
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(upIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finishes a screen's options menu. With tintIcons the action icons take the toolbar theme's
	 * tint, so dark icons show on a dark toolbar.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintIcons && toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			int tint = ThemeUtils.getTintColor(toolbarContext, ThemeUtils.getTextColor(toolbarContext));
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					icon.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int stringRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(stringRes);
		} else {
			setTitle(stringRes);
		}
	}

	/**
	 * Called when an ad whose loading was put off may load now. The ads service is a stand-in that
	 * never puts one off, so nothing calls it yet.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's colour and its text colour; -1 means there is no swatch colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
	}

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * True for a screen that shows one item of its parent's list.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Simple class names of the screens that can be this one's parent.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * True when the screen colours its window itself. No screen here does, and the base leaves the
	 * window to the theme.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The screen's title and type as analytics would report them; the app sends no analytics.
	 */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
