/*
 * The constructor picks the direction from the view's current visibility, records the start margin
 * and makes the view visible so it takes part in layout during the run. applyTransformation then
 * moves the bottom margin towards the target and lays the view out again on each frame. When
 * closing, the view is hidden at the end.
 */
package com.solvidor.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens or closes a view by sliding its bottom margin: a hidden view is shown and its margin runs
 * up to 0; a shown view's margin runs down to minus its height, and the view is then hidden.
 */
public class ExpandAnimation extends Animation {
	private View view;
	private ViewGroup.MarginLayoutParams params;
	private int fromMargin;
	private int toMargin;
	private boolean closing;

	public ExpandAnimation(View view, int duration) {
		this.view = view;
		// The cast requires the view's parent to give it MarginLayoutParams.
		params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		// INVISIBLE and GONE both count as hidden, so either one leads to opening.
		closing = view.getVisibility() == View.VISIBLE;
		fromMargin = params.bottomMargin;
		// The height is read here, once. Example: a view of height 120 with margin 0 closes to a
		// margin of -120.
		toMargin = closing ? -view.getHeight() : 0;
		setDuration(duration);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example, opening from -120 to 0: at time 0.5 the margin is round(-120 + 120 × 0.5) =
		// -60.
		params.bottomMargin = Math.round(fromMargin + (toMargin - fromMargin) * interpolatedTime);
		view.requestLayout();
		// Hidden only on the final frame, when the interpolated time reaches 1.0.
		if (closing && interpolatedTime == 1.0f) {
			view.setVisibility(View.GONE);
		}
	}
}
