/*
 * Plain holder for one message's sender, title, status and text fields.
 */
package com.solvidor.utils;

public class MessageItem {
	public String id;
	public String received;
	public String from;
	public boolean isSelected;
	public String title;
	public String status;
	public String message;

}
