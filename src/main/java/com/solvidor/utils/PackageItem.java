/*
 * Plain record of one package; counts, dates and flags such as enabled, expired and isfree are
 * kept as Strings. Features and the badge list are created when the object is built, so both start
 * non-null and the list starts empty.
 */
package com.solvidor.utils;

import java.util.ArrayList;

public class PackageItem {
	public String id;
	public String heading;
	public String description;
	public String price;
	public String url;
	public String duration;
	public String enabled;
	public String numberOfAds;
	public String numberOfImages;
	public Features features = new Features();
	public String boughtDate;
	public String expiryDate;
	public String user_id;
	public String package_id;
	public String expired;
	public String valid_days;
	public String currency;
	public String currency_symbol;
	public boolean showContact;
	public String isfree;
	public ArrayList<BadgeInfo> badgesList = new ArrayList<BadgeInfo>();

	public String validPackage, usedPackage;
}
