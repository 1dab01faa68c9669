/*
 * RelativeLayout that paints a scrim drawable over the edge strips covered by system window
 * insets. initAttributes reads the drawable, and fitSystemWindows stores the insets and turns
 * drawing on only if a drawable exists. draw then paints the four bands on top of the children.
 */
package com.dorvarel.quransaadelghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrimDrawable;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public interface OnInsetsCallback {
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Reuses the ScrimInsetsFrameLayout styleable and reads its first attribute as the scrim.
	 * Drawing stays off until fitSystemWindows supplies insets.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

		if (styledAttributes == null) {
			return;
		}

		scrimDrawable = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
		
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			// The translation keeps the bands fixed to the visible edges when the content is
			// scrolled, and restoreToCount undoes it.
			int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied, so the caller's Rect can change without affecting the bands.
		// Super is not called, so the insets are not turned into padding.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets the drawable invalidate this view while it is attached; clearing
			// it on detach drops the reference.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
