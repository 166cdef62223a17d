/*
 * A ViewGroup with two children. The menu sits at index 0 and is drawn first; the content is drawn
 * over it. The open state is the content shifted right by getBehindWidth, and the closed state is
 * a shift of 0. showMenu and showContent set the target state and animate towards it through
 * setOffset, which also shows or hides the menu. Touch handling starts a drag on horizontal
 * movement, makes the content follow the finger within 0 to the behind width, and settles on
 * release. drawChild paints the fade and the shadow just before the content.
 */
package com.solvidor.lib.slidingmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the menu (behind) view and the content (above) view. The content covers the whole width
 * and slides right to uncover the menu, which then fills the width less the behind offset.
 */
public class SlidingMenu extends ViewGroup {

	/**
	 * A horizontal swipe anywhere on the content opens the menu. Until this mode is set, the
	 * closed menu opens only through showMenu or toggle.
	 */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	/**
	 * The target state, set at the start of an animation rather than when it ends.
	 */
	private boolean mMenuShowing;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private final Paint mFadePaint = new Paint();
	/**
	 * At most one animation runs at a time: each new slide or drag cancels the current one, so two
	 * animations never both set the translation.
	 */
	private ValueAnimator mAnimator;
	private final int mTouchSlop;
	private boolean mDragging;
	/**
	 * mDownX and mDownY hold the touch-down point for the drag test; mLastX holds the x already
	 * applied, so each move adds only the new distance.
	 */
	private float mDownX, mDownY, mLastX;

	public SlidingMenu(Context context) {
		super(context);
		mFadePaint.setColor(Color.BLACK);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Sets the content view, replacing any earlier one.
	 */
	public void setContent(View view) {
		if (mContent != null) removeView(mContent);
		mContent = view;
		addView(mContent);
	}

	/**
	 * Sets the menu view, replacing any earlier one. It stays invisible while the content covers
	 * it, so touches on the content never reach it.
	 */
	public void setMenu(View view) {
		if (mMenu != null) removeView(mMenu);
		mMenu = view;
		// Index 0 places the menu below the content in drawing order.
		addView(mMenu, 0);
		// Visible only if the content is already shifted right, for example when the menu is
		// replaced while open.
		mMenu.setVisibility(mContent != null && mContent.getTranslationX() > 0 ? VISIBLE : INVISIBLE);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * The width of the content that stays visible when the menu is open.
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/**
	 * How much the menu is darkened while the content covers it: 0 none, 1 fully black.
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		// The width is taken at call time. For example, a width of 480 with an offset of 60 opens
		// the menu to 420.
		slideTo(getBehindWidth());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	public void toggle() {
		if (isMenuShowing()) showContent();
		else showMenu();
	}

	private int getBehindWidth() {
		// Clamped at 0, so an offset wider than the view never gives a negative open position.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(float offset) {
		if (mAnimator != null) mAnimator.cancel();
		if (mContent == null) return;
		// The animation starts from the current translation, so reversing mid-slide continues
		// smoothly, and it lasts 250 ms.
		mAnimator = ValueAnimator.ofFloat(mContent.getTranslationX(), offset);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	/**
	 * Moves the content to offset pixels from the left edge.
	 */
	private void setOffset(float offset) {
		mContent.setTranslationX(offset);
		// At offset 0 the menu is fully covered, so making it invisible keeps touches from
		// reaching it.
		if (mMenu != null) mMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size from the spec for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mMenu != null)
			mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
		if (mContent != null)
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The content is always laid out at 0,0 at full size and moved only by its translation, so
		// sliding never needs a new layout.
		if (mMenu != null) mMenu.layout(0, 0, mMenu.getMeasuredWidth(), b - t);
		if (mContent != null) mContent.layout(0, 0, r - l, b - t);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mContent) {
			// The uncovered part of the menu is darkened less the further the content has moved,
			// and the shadow lies along the content's left edge.
			int left = (int) mContent.getX();
			if (left > 0 && getBehindWidth() > 0) {
				// Example: fade degree 0.35, behind width 420, content left at 210 gives 255 ×
				// 0.35 × 0.5 = 44.6, cast to 44. Fully open (left 420) gives 0, so no darkening.
				mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - (float) left / getBehindWidth())));
				canvas.drawRect(0, 0, left, getHeight(), mFadePaint);
			}
			if (mShadowDrawable != null) {
				// The shadow lies just left of the content's edge and mShadowWidth wide; at left 0
				// it is off-screen.
				mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
				mShadowDrawable.draw(canvas);
			}
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	private boolean isSlidingAllowed() {
		// Dragging is always allowed while the menu is open, so it can be closed; when closed,
		// dragging needs TOUCHMODE_FULLSCREEN.
		return mContent != null && (mMenuShowing || mTouchModeAbove == TOUCHMODE_FULLSCREEN);
	}

	/**
	 * Starts a drag once the finger has moved further sideways than the touch slop and more
	 * sideways than up or down.
	 */
	private boolean startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// Example with a slop of 16: dx 20 and dy 25 is not a drag, while dx 20 and dy 5 is.
		// mLastX starts at the current x, so the content does not jump by the slop.
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			// Any running slide stops, so the finger takes over from the current position.
			if (mAnimator != null) mAnimator.cancel();
			mDragging = true;
			mLastX = ev.getX();
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isSlidingAllowed()) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			// While the menu is open, the strip of content still showing only closes the menu.
			return mMenuShowing && ev.getX() >= mContent.getX();
		case MotionEvent.ACTION_MOVE:
			// Once a horizontal drag starts, the event is taken from the children and the rest of
			// the gesture comes to onTouchEvent.
			return startDragIfHorizontal(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false lets the event go on to the parent.
		if (!isSlidingAllowed()) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startDragIfHorizontal(ev)) {
				// Clamped to 0 through the behind width. Example: behind 420, translation 400 and
				// a move of +40 gives 440, which is clamped to 420.
				setOffset(Math.max(0, Math.min(getBehindWidth(), mContent.getTranslationX() + ev.getX() - mLastX)));
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A drag settles on the nearer side; a tap on the content strip closes the menu.
			if (mDragging) {
				// Integer halving: with a behind width of 420, a translation of 211 opens the menu
				// and 210 closes it.
				if (mContent.getTranslationX() > getBehindWidth() / 2) showMenu();
				else showContent();
			} else if (mMenuShowing && ev.getX() >= mContent.getX()) {
				showContent();
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled drag returns to the state it had before the drag began.
				if (mMenuShowing) showMenu();
				else showContent();
			}
			mDragging = false;
			break;
		}
		// Claiming every event keeps the rest of the gesture coming here.
		return true;
	}
}
