package com.solvidor.lib.slidingmenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.solvidor.lib.slidingmenu.SlidingMenu;

/**
 * Contract for an activity that hosts a SlidingMenu: setting the behind view, exposing the menu,
 * and showing, hiding or toggling it.
 */
public interface SlidingActivityBase {

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showBehind();

	public void showAbove();
}
