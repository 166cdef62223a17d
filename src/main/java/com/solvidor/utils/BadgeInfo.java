package com.solvidor.utils;

/**
 * A plain holder for badge data; every value is kept as text.
 */
public class BadgeInfo {
	public String id;
	public String title;
	public String price;
	public String image;
	public String priority;
	public String noOfValidDays;
	public String no_free_badges;
}
