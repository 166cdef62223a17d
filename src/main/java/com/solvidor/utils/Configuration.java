/*
 * Holds the application settings loaded at run time. The lists and maps start empty, so callers
 * can add to them without null checks. The string fields and the Boolean extraFieldSearch stay
 * null until they are assigned.
 */
package com.solvidor.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class Configuration {
	public String defaultLocId;
	public String defaultLocName;
	public String defaultCountryId;
	public String defaultCountryName;
	public String imageLocation;
	public String locationParentId;
	public String categoryParentId;
	public String coreFieldsId;
	public String bookmarkIds;
	public String userAdsId;
	public String radiusSearch;
	public Boolean extraFieldSearch;
	public ArrayList<Addon> addonArrayList = new ArrayList<Addon>();
	public ArrayList<Category> categoryArrayList = new ArrayList<Category>();
	public ArrayList<Item> notificationInfoList = new ArrayList<Item>();
	public HashMap<String, String> settingsValueHolder = new HashMap<String, String>();
	public HashMap<String, String> requestUrls = new HashMap<String, String>();
	public ArrayList<MenuItems> menuItems = new ArrayList<MenuItems>();
}
