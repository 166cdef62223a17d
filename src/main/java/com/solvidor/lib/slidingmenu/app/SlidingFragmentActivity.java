/*
 * Makes a SlidingMenu the window's whole content in onCreate. The overridden setContentView and
 * the setBehindContentView methods then put views into its content and menu slots. Because
 * mSlidingMenu is created in onCreate, subclasses must call super.onCreate before either setter.
 * toggle, showBehind and showAbove forward to the menu.
 */
package com.solvidor.lib.slidingmenu.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solvidor.lib.slidingmenu.SlidingMenu;

/**
 * Activity whose window content is a SlidingMenu: setContentView fills the content (above) view
 * and setBehindContentView the menu (behind) view. Both are in the window from onCreate on, so
 * findViewById and fragment transactions reach views in either. Window features must be requested
 * before super.onCreate.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// super.setContentView is called, not the override, which would try to insert the
		// SlidingMenu into itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated against the SlidingMenu so the layout's parameters are resolved, but not
		// attached; setContent adds it, in place of any earlier content.
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showBehind() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showAbove() {
		mSlidingMenu.showContent();
	}
}
