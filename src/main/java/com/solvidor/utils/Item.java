/*
 * Generic id, title, value and type record; isChecked starts false, not null.
 */
package com.solvidor.utils;

public class Item {
	public String id;
	public String title;
	public String value;
	public String type;
	public Boolean isChecked = false;
}
