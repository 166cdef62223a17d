/*
 * Keeps the app's persisted state in five private SharedPreferences files, opened once in
 * onCreate, and offers typed read and write helpers over them. Login state lives in the user-info
 * file: storeUserInformation writes the user keys, isUserLoggedIn and getUserInfo read them, and
 * logOutUser removes them. Request URLs and settings are replaced wholesale by
 * storeRequestUrlsOrSettingsInfo and read back one key at a time, while clearApplicationData wipes
 * every file except user info. Every helper assumes onCreate has already run, since all five
 * fields stay null until then.
 */
package com.solvidor.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.androidquery.callback.BitmapAjaxCallback;
import com.solvidor.data.DataHolder;
import com.solvidor.utils.MenuItems;
import com.solvidor.utils.SharedPrefsValue;
import com.solvidor.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListbingoApplication extends Application {

	public SharedPreferences appSharedPreferences;
	public SharedPreferences requestUrlsPreferences;
	public SharedPreferences settingsPreferences;
	public SharedPreferences userInfoSharedPrefrences;
	public SharedPreferences menuItemSharedPreferences;

	@Override
	public void onCreate() {

		super.onCreate();
		// limits the pixels kept in memory for image processing
		BitmapAjaxCallback.setMaxPixelLimit(5000000);

		// Each file name comes from DataHolder, so renaming one there leaves data already saved
		// under the old name unread.
		appSharedPreferences = getSharedPreferences(DataHolder.PREF_NAME,
				this.MODE_PRIVATE);
		requestUrlsPreferences = getSharedPreferences(
				DataHolder.REQUEST_URLS, this.MODE_PRIVATE);
		settingsPreferences = getSharedPreferences(DataHolder.SETTINGS,
				this.MODE_PRIVATE);
		userInfoSharedPrefrences = getSharedPreferences(DataHolder.USER_INFO,
				this.MODE_PRIVATE);
		menuItemSharedPreferences = getSharedPreferences(DataHolder.MENU_ITEM,
				this.MODE_PRIVATE);
	}

	/*
	 * this methods stores the request urls, settings and user info in the
	 * shared preference based on the function flag value
	 */
	public void storeRequestUrlsOrSettingsInfo(HashMap<String, String> values,
			String functionFlag) {

		SharedPreferences.Editor editor = null;

		// functionFlag must be one of the three DataHolder TYPE_ flags, the only values that pick
		// a file here.
		if (functionFlag.equals(DataHolder.TYPE_REQUEST_URL)) {
			editor = requestUrlsPreferences.edit();
		} else if (functionFlag.equals(DataHolder.TYPE_SETTINGS_INFO)) {
			editor = settingsPreferences.edit();
		} else if (functionFlag.equals(DataHolder.TYPE_USER_INFO)) {
			editor = userInfoSharedPrefrences.edit();
		}
		// On commit, clear is applied before the puts whatever the call order, so the chosen file
		// ends up holding exactly the entries of values; a settings file with keys a and b, given
		// only {b}, keeps b alone.
		editor.clear();

		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		editor.commit();
	}

	public Object getUserInfo(String key) {
		return userInfoSharedPrefrences.getString(key, null);
	}

	public void logOutUser() {

		SharedPreferences.Editor editor = userInfoSharedPrefrences.edit();
		// In Android, putString with a null value removes the key, so afterwards isUserLoggedIn
		// falls back to its default "0" and returns false.
		editor.putString(DataHolder.USER_ID, null);
		editor.putString(DataHolder.USER_EMAIL, null);
		editor.putString(DataHolder.ACTUAL_NAME, null);
		editor.putString(DataHolder.USER_TOKEN, null);
		editor.putString(DataHolder.ACCESS_LEVEL, null);
		editor.commit();
	}

	/*
	 * stores menu list in the shared preference
	 */
	public void storeMenuList(ArrayList<MenuItems> menuList) {

		SharedPreferences.Editor editor = menuItemSharedPreferences.edit();
		// the keys of a longer list stored before go, as getMenuList counts every key
		editor.clear();
		// Keys run from menu0 to menu(n-1) in list order, and getMenuList relies on this
		// numbering.
		for (int i = 0; i < menuList.size(); i++) {
			editor.putString("menu" + i, menuList.get(i).menuName);
		}
		editor.commit();
	}

	/*
	 * retrieves and return menu list from shared preference
	 */
	public ArrayList<MenuItems> getMenuList() {

		ArrayList<MenuItems> menuList = new ArrayList<MenuItems>();
		Map<String, ?> map = menuItemSharedPreferences.getAll();
		MenuItems menuItem;
		// map.size() is the entry count, so three stored items give i = 0, 1, 2 and keys menu0,
		// menu1 and menu2, rebuilding the list in its stored order.
		for (int i = 0; i < map.size(); i++) {
			menuItem = new MenuItems();
			menuItem.menuName = (String) map.get("menu" + i);
			menuItem.isEnabled = true;
			// menuValue gets the same stored name as menuName, because only the name is persisted.
			menuItem.menuValue = (String) map.get("menu" + i);
			menuList.add(menuItem);
		}
		return menuList;
	}

	public Object getAppSharedPreferencesValue(String key) {

		// Returns "0" for a missing key, and the key must hold a string, as getString throws
		// ClassCastException for a value written through the putInt branch of
		// storeDataToSharedPrefs.
		return appSharedPreferences.getString(key, "0");
	}

	public void storeDataToSharedPrefs(SharedPrefsValue obj) {

		SharedPreferences.Editor editor = appSharedPreferences.edit();

		// isString picks which of the two value fields is written, and the other is ignored.
		if (obj.isString) {
			editor.putString(obj.keyWord, obj.stringValue);
		} else
			editor.putInt(obj.keyWord, obj.integerValue);

		editor.commit();
	}

	public void storeUserInformation(UserInfo userinfo) {
		SharedPreferences.Editor editor = userInfoSharedPrefrences.edit();
		// Adds to the existing user-info entries without clearing them, and a null field removes
		// its key.
		editor.putString(DataHolder.USER_ID, userinfo.id);
		editor.putString(DataHolder.USER_EMAIL, userinfo.email);
		editor.putString(DataHolder.ACTUAL_NAME, userinfo.actualName);
		editor.putString(DataHolder.USER_TOKEN, userinfo.token);
		editor.putString(DataHolder.ACCESS_LEVEL, userinfo.accessLevel);
		editor.putString(DataHolder.USER_IMAGE, userinfo.imageUrl);
		editor.commit();
	}

	public void storeUserInformation(String key, String value) {
		SharedPreferences.Editor editor = userInfoSharedPrefrences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/*
	 * store location information for the user that he set
	 */
	public void setUserLocation(UserInfo userinfo) {
		SharedPreferences.Editor editor = userInfoSharedPrefrences.edit();
		editor.putString(DataHolder.USER_SET_COUNTRY_CODE,
				userinfo.userCountryCode);
		editor.putString(DataHolder.USER_SET_COUNTRY_NAME,
				userinfo.userCountryName);
		editor.putString(DataHolder.USER_SET_REGION_ID,
				userinfo.userRegionId);
		editor.putString(DataHolder.USER_SET_REGION_NAME,
				userinfo.userRegionName);
		editor.commit();
	}

	/*
	 * checks if the user has set the location values
	 */
	public boolean isLocationSet() {
		// A missing country code reads as "0" and counts as not set, and so does a stored code of
		// "0".
		return userInfoSharedPrefrences.getString(
				DataHolder.USER_SET_COUNTRY_CODE, "0").equals("0") ? false
				: true;
	}

	public void storeUserInformation(SharedPrefsValue obj) {
		SharedPreferences.Editor editor = userInfoSharedPrefrences.edit();

		if (obj.isString) {
			editor.putString(obj.keyWord, obj.stringValue);
		} else
			editor.putInt(obj.keyWord, obj.integerValue);

		editor.commit();
	}

	public String getRequestUrl(String key) {
		return requestUrlsPreferences.getString(key, null);
	}

	public boolean isUserLoggedIn() {
		// The literal equals DataHolder.USER_ID, so both name the same key, and a missing id or
		// "0" means logged out.
		return userInfoSharedPrefrences.getString("userid", "0").equals("0") ? false
				: true;
	}

	/*
	 * removes all data from all shared prefrences except the user info
	 */
	public void clearApplicationData() {

		// Each file gets its own editor and commit, and user info is left untouched, so a
		// logged-in user stays logged in.
		SharedPreferences.Editor editor = requestUrlsPreferences.edit();
		editor.clear();
		editor.commit();

		editor = appSharedPreferences.edit();
		editor.clear();
		editor.commit();

		editor = settingsPreferences.edit();
		editor.clear();
		editor.commit();

		editor = menuItemSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	public String getSettings(String configInfo) {
		return settingsPreferences.getString(configInfo, null);
	}
}
