package com.solvidor.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands or collapses a view by animating its bottom margin. A hidden view is shown and its
 * margin goes from the current (negative) value to 0; a shown view's margin goes from 0 to minus
 * its height, and the view is hidden (GONE) at the end.
 */
public class ExpandAnimation extends Animation {
	private View animatedView;
	private ViewGroup.MarginLayoutParams viewLayoutParams;
	private int marginStart, marginEnd;
	private boolean isVisibleBefore;
	private boolean isEnded;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		animatedView = view;
		viewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		isVisibleBefore = view.getVisibility() == View.VISIBLE;
		marginStart = viewLayoutParams.bottomMargin;
		marginEnd = isVisibleBefore ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			viewLayoutParams.bottomMargin = marginStart
					+ (int) ((marginEnd - marginStart) * interpolatedTime);
			animatedView.requestLayout();
		} else if (!isEnded) {
			viewLayoutParams.bottomMargin = marginEnd;
			animatedView.requestLayout();
			if (isVisibleBefore) {
				animatedView.setVisibility(View.GONE);
			}
			isEnded = true;
		}
	}
}
