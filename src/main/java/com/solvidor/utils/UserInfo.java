/*
 * Serializable record of one user's account, contact, location and display data; counts such as
 * totalAdsPosted stay Strings, and showContact and isFromUserAds default to false.
 */
package com.solvidor.utils;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = -6444379059871566641L;

	public String name;
	public String userName;
	public String id;
	public String userCountryCode;
	public String userRegionId;
	public String address;
	public String phNo;
	public String accessLevel;
	public String actualName;
	public String imageUrl;
	public String totalAdsPosted;
	public String email;
	public String userRegionName;
	public String userCountryName;
	public boolean showContact;
	public String token;
	public boolean isFromUserAds;
}
