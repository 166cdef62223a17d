/*
 * Pager whose swiping can be switched off: while paging is disabled, both touch hooks return false
 * without calling the pager, so it neither intercepts nor consumes touches.
 */
package com.solvidor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

	private boolean isPagingEnabled;
	
	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Paging starts enabled.
		this.isPagingEnabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.isPagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return this.isPagingEnabled ? super.onInterceptTouchEvent(event) :
				false;
	}
	/**
	 * Applies from the next touch event; pages can still be changed from code.
	 */
	public void setPagingEnabled(boolean enabled) {
		this.isPagingEnabled = enabled;
	}
	
}
