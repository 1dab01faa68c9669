/*
 * Abstract ContentProvider base holding only a private per-thread Boolean.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
