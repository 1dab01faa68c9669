/*
 * TextView that reports itself focused at all times and passes only focus-gain events to its
 * superclass.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	// always reports focus so the text keeps scrolling
	   public ScrollingTextView(Context context) {super(context);} 
	   public ScrollingTextView(Context context, AttributeSet attrs) {super(context, attrs);}
	   public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }
	   @Override
	   public boolean isFocused() { return true; }

	   @Override
	   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	      // Focus-loss events are dropped, so the superclass never handles losing view focus.
	      if (focused) {
	         super.onFocusChanged(focused, direction, previouslyFocusedRect);
	      }
	   }

	   @Override
	   public void onWindowFocusChanged(boolean focused) {
	      // Losing window focus is likewise dropped, so only gaining window focus reaches the
	      // superclass.
	      if (focused) {
	         super.onWindowFocusChanged(focused);
	      }
	   }
}
