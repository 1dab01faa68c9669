package com.dorvarel.quransaadelghamidi;

import android.view.ContextMenu;

/**
 * The callbacks a screen hands to its track list (EpisodeAdapter): a tap on a row, and the context
 * menu a long press on a row opens.
 */
public class ClickListenerHost {
	public interface ItemClickListener {
		/**
		 * A row was tapped; position is its index in the playlist, or -1 when the row is gone.
		 */
		void onItemClick(int position);
	}

	public interface ItemLongClickListener {
		/**
		 * Fills the context menu of the row at position.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}
}
