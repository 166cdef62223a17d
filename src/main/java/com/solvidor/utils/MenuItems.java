/*
 * Plain holder for one menu entry's name, value, image and account fields.
 */
package com.solvidor.utils;

public class MenuItems {

	public String menuName;
	public String menuValue;
	public boolean isEnabled;
	public int imageResource;
	public String imageUrl;
	public String username;
	public String email;
}
