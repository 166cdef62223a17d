/*
 * Landing screen that posts the user token and country code to the main configuration URL, then
 * saves the result and moves on to ListbingoIntroduction. onCreate builds the request parameters
 * from fields the base class has already loaded, finds the loading and error views, and starts the
 * fetch. The response callback parses the JSON and hands it to storeConfiguration, which writes
 * request URLs, settings, addon rows, default locations, bookmarks and menu items, then opens the
 * next screen and finishes. No network, a null response or a parse error replaces the loading view
 * with the error view, and tapping that view runs the fetch again.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseHelper;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Addon;
import com.solvidor.utils.Configuration;
import com.solvidor.utils.GeneralUtil;
import com.solvidor.utils.SharedPrefsValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Listbingo extends ListbingoActivity {
	private LinearLayout layoutLoading;
	private LinearLayout layoutErrorLoading;
	private TextView txtErrorLoading;
	private AqueryAsyncTask mAqueryAsyncTask;
	private Intent nextActivity;
	private String mainConfigurationFetchUrl;
	private AjaxCallback<JSONObject> mainConfigFetchCallback;
	private Map<String, Object> requestParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_layout);
		// Must run after super.onCreate, because userToken and countryCode are filled in by the
		// base class's setup. It must also run before fetchConfiguration, which posts
		// requestParams.
		initData();
		initUi();
		setUpListeners();
		fetchConfiguration();
	}

	private void initData() {
		mainConfigurationFetchUrl = DataHolder.mainConfigFetchUrl;
		requestParams = new HashMap<String, Object>();
		// userToken is "0" when no token is stored, but countryCode may be null on first run.
		requestParams.put("token", userToken);
		requestParams.put("countryCode", countryCode);
	}

	private void initUi() {
		layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) findViewById(R.id.txt_error_loading);
	}

	private void setUpListeners() {
		// The listener is on the whole error layout, so a tap anywhere on it retries, not just a
		// tap on the text.
		layoutErrorLoading.setOnClickListener(txtErrorLoadingClickListener);
	}
	
	/**
	 * As a field initializer this is assigned before onCreate runs, so it already exists when
	 * setUpListeners attaches it.
	 */
	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fetchConfiguration();
		}
	};
	
	private void showErrorLayout(String msg) {
		layoutLoading.setVisibility(View.GONE);
		txtErrorLoading.setText(msg);
		layoutErrorLoading.setVisibility(View.VISIBLE);
	}

	private void showLoadingLayout() {
		layoutLoading.setVisibility(View.VISIBLE);
		layoutErrorLoading.setVisibility(View.GONE);
	}

	private AjaxCallback<JSONObject> getMainConfigurationFetchCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null json is treated as a failed request and shows the same error message as a
				// parse failure.
				if (json != null) {
					try {
						storeConfiguration(LbJsonParser.parseConfigJson(json.toString()));
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorLayout(getString(R.string.error_loading_page));
					}
				} else {
					showErrorLayout(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void fetchConfiguration() {
		showLoadingLayout();
		if(isNetworkAvailable()) {
			// Each attempt creates a new task and callback. mainConfigFetchCallback keeps only the
			// latest one, so onBackPressed can abort it.
			mAqueryAsyncTask = new AqueryAsyncTask(this);
			mainConfigFetchCallback = getMainConfigurationFetchCallback();
			mAqueryAsyncTask.async_post(mainConfigurationFetchUrl, requestParams, mainConfigFetchCallback);
		} else {
			showErrorLayout(getString(R.string.no_internet_connection));
		}
	}

	private void storeConfiguration(Configuration configuration) {
		lbApplication.storeRequestUrlsOrSettingsInfo(configuration.requestUrls, "typeRequestUrl");
		lbApplication.storeRequestUrlsOrSettingsInfo(configuration.settingsValueHolder, "settingsInfo");
		
		// The addon table is dropped and recreated, so rows from an earlier configuration do not
		// remain. An addon whose params fail to serialize is only logged and skipped, and the
		// remaining addons are still stored.
		dbManager.deleteAndCreateTable(DatabaseHelper.ADDONS_TABLE_NAME, DatabaseHelper.CREATE_ADDON_TABLE);
		for (Addon addon : configuration.addonArrayList) {
			try {
				dbManager.storeAddonValue(addon.id, addon.addonName, addon.enableState, GeneralUtil.convertHashMapToByteArray(addon.params));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The user's chosen country is replaced by the server default only when none is stored
		// (null or empty). The default keys below are rewritten on every run. For example, a
		// stored countryCode of "12" is kept, while defaultCountryCode still takes the new value.
		if(countryCode == null || countryCode.equals("")) {
			lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "u_countryId", configuration.defaultCountryId, 0));
			lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "u_countryName", configuration.defaultCountryName, 0));
		}
		lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "defaultCountryCode", configuration.defaultCountryId, 0));
		lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "defaultCountryName", configuration.defaultCountryName, 0));
		
		if(regionId == null || regionId.equals("")) {
			lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "u_regionId", configuration.defaultLocId, 0));
			lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "u_regionName", configuration.defaultLocName, 0));
		}
		lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "defaultRegionId", configuration.defaultLocId, 0));
		lbApplication.storeDataToSharedPrefs(new SharedPrefsValue(true, "defaultRegionName", configuration.defaultLocName, 0));

		// Bookmarks are written only when the response has non-blank ids, so a blank value leaves
		// previously stored ids as they were.
		if(configuration.bookmarkIds != null && configuration.bookmarkIds.trim().length() > 0) {
			lbApplication.storeUserInformation(new SharedPrefsValue(true, "bookmark_ids", configuration.bookmarkIds, 0));
		}
		
		// An empty menu list leaves any stored menu untouched.
		if(configuration.menuItems.size() > 0)
			lbApplication.storeMenuList(configuration.menuItems);

		nextActivity = new Intent(this, ListbingoIntroduction.class);
		startActivity(nextActivity);
		// Finishing removes the landing screen, so pressing back from the introduction does not
		// return here.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Aborting the pending request keeps a late response from storing the configuration and
		// opening the next screen after the user has left.
		if (mainConfigFetchCallback != null) {
			mainConfigFetchCallback.abort();
		}
	}

}
