/*
 * Receives sliding-menu actions: a search given as name-value parameters, or a chosen menu entry.
 */
package com.solvidor.interfaces;

import com.solvidor.utils.MenuItems;

import java.util.HashMap;

public interface SlidingMenuItemResponder {
	public void search(HashMap<String, String> searchParams);
	public void startMenuActivity(MenuItems menuItem); 
}
