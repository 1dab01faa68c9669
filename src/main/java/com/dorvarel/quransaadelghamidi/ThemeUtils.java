package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, which the screens use for the player's icons and text.
 */
public class ThemeUtils {
	/**
	 * The resource an attribute of the context's theme refers to, such as R.attr.toolbar_theme;
	 * 0 when the theme does not set it.
	 */
	public static int getThemeResId(Context context, int attrRes) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrRes, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context with the given theme laid over its own.
	 */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * The theme's primary text colour.
	 */
	public static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, 0xff000000);
	}

	/**
	 * The theme's tint for icons and controls, or fallbackColor when it sets none.
	 */
	public static int getTintColor(Context context, int fallbackColor) {
		return getColor(context, R.attr.colorControlNormal, fallbackColor);
	}

	private static int getColor(Context context, int attrRes, int fallbackColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attrRes});
		try {
			return values.getColor(0, fallbackColor);
		} finally {
			values.recycle();
		}
	}
}
