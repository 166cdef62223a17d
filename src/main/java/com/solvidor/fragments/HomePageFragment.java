/*
 * Shows a category tree one level at a time, with a breadcrumb of the path taken and a panel for
 * changing the user's country and region. The children of the selected category come from the JSON
 * passed in the arguments the first time, then from the local database, and otherwise from a POST
 * to the request URL. Every source ends in addDataToBrowseList, which refreshes the list and the
 * breadcrumb. Picking an inner category drills down, picking a leaf or the appended "show all" row
 * hands off to the host activity, and a breadcrumb tap cuts the path back to that level. The host
 * must be a LocationBrowse that also implements GeneralResponder, since both casts are made on it.
 * A GPS location change and a category fetch share one pending-request field, so starting either
 * aborts the other.
 */
package com.solvidor.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.LocationBrowse;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Category;
import com.solvidor.utils.GPSTracker;
import com.solvidor.utils.GeneralUtil;
import com.solvidor.utils.UserInfo;
import com.solvidor.widget.adapters.CategoryListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends SherlockFragment {
	private String requestUrl;
	/**
	 * The category whose children are listed; the root has id "0", and that id is what marks it as
	 * root throughout the class.
	 */
	private Category selectedCategory;
	private ArrayList<Category> categoryList;
	/**
	 * Holds breadcrumb buttons detached from the layout when the user leaves to change location,
	 * so onActivityCreated can put them back, in order, into the rebuilt view.
	 */
	private ArrayList<View> breadCrumbButtonViewsList;

	private CategoryListAdapter mCategoryListAdapter;

	private Context context;
	private LayoutInflater mInflater;

	private AqueryAsyncTask query;
	/**
	 * The single in-flight request, either a category fetch or a GPS location change; each new
	 * request aborts it, and each callback compares itself with it to drop replies that are no
	 * longer current.
	 */
	private AjaxCallback<JSONObject> categoryFetchCallback;
	private GeneralResponder categoryBrowseresponder;
	private DatabaseManager dbManager;

	private View fragmentView;
	private LinearLayout layoutCategoryList, layoutCategoryBreadCrumb;
	private LinearLayout layoutLoading, layoutErrorLoading, locationLayout,
			layoutChangeLocationBtns;
	private TextView txtErrorLoading, txtErrorLoadingMessage, currentLocation,
			changeLocation, textChangeVia;
	private TextView changeLocationViaGps;
	private ListView categoryListView;
	/**
	 * True until the first list is shown; while true, errors swap the loading panel for a retry
	 * panel instead of showing a toast.
	 */
	private boolean isFirstFetch;

	/**
	 * The three enable flags count as off when equal to "0"; jsonResponse holds the first level's
	 * data and is consumed once.
	 */
	private String enableCountry, enableRegion, enableGPS, jsonResponse,
			showCount, userLocation, locationViaGpsUrl;
	private String countryCode, regionId;

	private int intToDpi_12, intToDpi_8;

	/**
	 * Puts every value into the argument bundle so that a recreated fragment reads them back in
	 * onCreate; note that locationViaGpsUrl is stored under "gpsLocation" and the ids under "u_"
	 * keys.
	 */
	public static HomePageFragment newInstance(String url, String userLocation,
			String countryId, String regionId, String locationViaGpsUrl,
			String enableCountry, String enableRegion, String enableGPS,
			String jsonString, String showCount) {
		HomePageFragment mHomepageFragment = new HomePageFragment();

		Bundle args = new Bundle();
		args.putString("request_url", url);
		args.putString("userLocation", userLocation);
		args.putString("gpsLocation", locationViaGpsUrl);
		args.putString("core_enable_country", enableCountry);
		args.putString("core_enable_region", enableRegion);
		args.putString("core_auto_detect_location", enableGPS);
		args.putString("u_countryId", countryId);
		args.putString("u_regionId", regionId);
		args.putString("jsonResponse", jsonString);
		args.putString("showCount", showCount);

		mHomepageFragment.setArguments(args);

		return mHomepageFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		isFirstFetch = true;
		// context is set in onAttach, which runs before onCreate, so the task gets the host
		// activity here.
		query = new AqueryAsyncTask(context);

		categoryList = new ArrayList<Category>();

		selectedCategory = new Category();
		selectedCategory.id = "0";
		selectedCategory.name = getSherlockActivity()
				.getString(R.string.categories);

		dbManager = DatabaseManager.getInstance(getActivity());

		categoryBrowseresponder = (GeneralResponder) context;

		// The root placeholder gives the adapter one row before any data has loaded.
		categoryList.add(selectedCategory);
		Bundle args = getArguments();
		if (args != null) {
			requestUrl = args.getString("request_url");
			userLocation = args.getString("userLocation");
			locationViaGpsUrl = args.getString("gpsLocation");
			enableCountry = args.getString("core_enable_country");
			enableRegion = args.getString("core_enable_region");
			enableGPS = args.getString("core_auto_detect_location");
			jsonResponse = args.getString("jsonResponse");
			showCount = args.getString("showCount");
			countryCode = args.getString("u_countryId");
			regionId = args.getString("u_regionId");
		}

		// Converts dp to pixels with truncation; at density 1.5 these are 18 and 12, at 2.0 they
		// are 24 and 16.
		intToDpi_12 = (int) (12 * getResources().getDisplayMetrics().density);
		intToDpi_8 = (int) (8 * getResources().getDisplayMetrics().density);

		breadCrumbButtonViewsList = new ArrayList<View>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInflater = inflater;
		fragmentView = inflater.inflate(R.layout.location_browse_fragment_layout, container, false);

		layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);
		locationLayout = (LinearLayout) fragmentView.findViewById(R.id.layout_location);
		layoutChangeLocationBtns = (LinearLayout) fragmentView.findViewById(R.id.layout_change_location_btn);
		layoutErrorLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView.findViewById(R.id.txt_error_loading_message);
		currentLocation = (TextView) fragmentView.findViewById(R.id.txt_current_location);
		textChangeVia = (TextView) fragmentView.findViewById(R.id.txt_change_via);
		currentLocation.setText(userLocation);

		changeLocation = (TextView) fragmentView.findViewById(R.id.txt_change_location);
		changeLocationViaGps = (TextView) fragmentView.findViewById(R.id.txt_change_location_via_gps);
		changeLocation.setOnClickListener(changeLocationClickListener);
		// The text link is hidden when both country and region changes are off, and the GPS link
		// when auto-detection is off; if both end up hidden, the "change via" label and the button
		// row go too.
		if (enableCountry.equals("0") && enableRegion.equals("0"))
			changeLocation.setVisibility(View.GONE);
		if (enableGPS.equals("0")) changeLocationViaGps.setVisibility(View.GONE);
		if (changeLocation.getVisibility() == View.GONE && changeLocationViaGps.getVisibility() == View.GONE) {
				textChangeVia.setVisibility(View.GONE);
				layoutChangeLocationBtns.setVisibility(View.GONE);
		}
		changeLocationViaGps.setOnClickListener(changeLocationViaGpsClickListener);

		layoutCategoryList = (LinearLayout) fragmentView.findViewById(R.id.layout_category_list);
		categoryListView = (ListView) fragmentView.findViewById(R.id.category_display_listview);
		layoutCategoryBreadCrumb = (LinearLayout) fragmentView.findViewById(R.id.layout_breadcrumb);

		categoryListView.setOnItemClickListener(onCategoryItemClickListener);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mCategoryListAdapter = new CategoryListAdapter(getActivity(), R.id.txt_category_name, categoryList, showCount);
		categoryListView.setAdapter(mCategoryListAdapter);

		// Restores the crumbs kept by changeLocationClickListener; taking index 0 each time keeps
		// their original left-to-right order.
		while (breadCrumbButtonViewsList.size() > 0) {
			layoutCategoryBreadCrumb.addView(breadCrumbButtonViewsList.get(0));
			breadCrumbButtonViewsList.remove(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("curChoice", 1);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.category_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case R.id.action_location:
			// the location button does nothing until the first fetch has completed
			if (!isFirstFetch) location();
		 	break;
		 }
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the location browser, so the list is
		// always reloaded for the current selection.
		checkIfDataExists();
	}

	/**
	 * Only stores the ids sent with the next server fetch; nothing is reloaded here.
	 */
	public void setCountryIdAndRegionId(String countryId, String regionId) {
		countryCode = countryId;
		this.regionId = regionId;
	}

	public void checkIfDataExists() {
		// The argument JSON is used while longer than one character; storeCategory clears it, so
		// later calls look in the database first.
		if (jsonResponse.length() > 1) showCategory(jsonResponse);
		else {
			// checking if category data exists in database
			ArrayList<Category> dbCategoryList = ((LocationBrowse) context).dbManager
					.fetchChildrenOfCategory(selectedCategory.id);
			// An empty result means this level has not been cached yet, so it is requested from
			// the server.
			if (dbCategoryList.size() > 0) addDataToBrowseList(dbCategoryList);
			else fetchCategoryFromServer();
		}
	}

	private AdapterView.OnItemClickListener onCategoryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			hideLocation();
			Category currentCategory = (Category) parent.getAdapter()
					.getItem(position);

			// An inner category becomes the selection and loads through the same sources; a leaf
			// opens item browsing in the host activity.
			if (!currentCategory.isLastChild) {
				selectedCategory = currentCategory;
				checkIfDataExists();
			} else {
				categoryBrowseresponder.showActionbarProgress(false);

				String categoryName = currentCategory.name;
				// The last row is always the synthetic "show all" entry appended by
				// addDataToBrowseList, whose name carries a prefix, so the title is rebuilt from
				// actualName; for a selected "Cars" the row reads "show all ads of Cars" but the
				// title passed is "Cars", and at the root it is the "ads of" text plus the "all
				// categories" text.
				if (position == parent.getAdapter()
						.getCount() - 1) {
					if (currentCategory.id.equals("0"))
						categoryName = getSherlockActivity().getString(R.string.ads_of_) + currentCategory.actualName;
					else
						categoryName = currentCategory.actualName;
				}

				((LocationBrowse) context).loadItemBrowse(currentCategory.id,
						categoryName);
			}
		}
	};

	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retry swaps the error panel for the loading panel, then requests the selected
			// category again.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchCategoryFromServer();
		}
	};

	private View.OnClickListener changeLocationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideLocation();
			// Keeps the last crumb, which is the current category: the rebuilt layout gets only
			// the stored crumbs, and addBreadCrumbButtons then recreates the current one because
			// no crumb carries its tag. For Root > Cars > Sedans, Root and Cars are stored.
			while (layoutCategoryBreadCrumb.getChildCount() > 1) {
				breadCrumbButtonViewsList.add(layoutCategoryBreadCrumb
						.getChildAt(0));
				layoutCategoryBreadCrumb.removeViewAt(0);
			}
			((LocationBrowse) context).loadLocationBrowseFragment();
		}
	};

	private View.OnClickListener changeLocationViaGpsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideLocation();
			changeLocationViaGps();
		}
	};

	private void changeLocationViaGps() {
		// Geocoder is asked for at most one address for the tracker's coordinates; it throws
		// IOException when the lookup cannot be made, which the catch below reports as a toast.
		GPSTracker gps = new GPSTracker(context);
		double longitude = gps.getLongitude();
		double latitude = gps.getLatitude();
		try {
			Geocoder gcd = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);

			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0);
				String country = addr.getCountryName();
				String state = addr.getSubAdminArea();
				String city = addr.getLocality();
				// Joins city, sub-admin area and country with commas, for example
				// "Springfield,Greene,United States", sent as the "gpsLocation" parameter.
				String location = city + "," + state + "," + country;
				changeLocationViaGpsServerRequset(location);
			} else categoryBrowseresponder.showToast(getSherlockActivity().getString(R.string.service_not_available));
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			categoryBrowseresponder.showToast(getSherlockActivity()
					.getString(R.string.location_not_set_from_gps));
		} catch (IOException e) {
			e.printStackTrace();
			categoryBrowseresponder.showToast(getSherlockActivity()
					.getString(R.string.location_not_set_from_gps));
		}

	}

	private View.OnClickListener breadButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each crumb carries its Category as the tag; that category becomes current, later
			// crumbs are removed, and since a crumb with this tag still exists, the reload adds no
			// new one.
			selectedCategory = (Category) v.getTag();
			removeBreadButtons(v);
			hideLocation();
			checkIfDataExists();
		}
	};

	private void addDataToBrowseList(ArrayList<Category> mCategoryList) {
		layoutLoading.setVisibility(View.GONE);
		layoutCategoryList.setVisibility(View.VISIBLE);
		categoryBrowseresponder.showActionbarProgress(false);
		addBreadCrumbButtons();
		// Appends a synthetic leaf row for the current level so that the user can browse every
		// item in it; its count is the home count at the root and the selected category's total
		// count otherwise, and isLastChild routes its click to item browsing.
		Category category = new Category();
		category.actualName = selectedCategory.name;
		if (selectedCategory.id.equals("0")) {
			category.totalItems = dbManager.getCategoryHomeCount();
			category.actualName = getSherlockActivity().getString(R.string.all_categories);
		} else category.totalItems = dbManager.getCategoryTotalCount(selectedCategory.id);
		category.name = getSherlockActivity().getString(R.string.show_all_ads_of_) + category.actualName;
		category.id = selectedCategory.id;
		category.isLastChild = true;
		// The row is added to the list passed in, which then replaces the adapter's contents.
		mCategoryList.add(category);
		mCategoryListAdapter.setArrayList(mCategoryList);
		mCategoryListAdapter.notifyDataSetChanged();
		if (isFirstFetch) isFirstFetch = false;
	}

	private void addBreadCrumbButtons() {
		Button btnCategory = null;
		// A crumb is added only when none carries the selected category, so returning to a level
		// through a crumb or a reload does not duplicate it.
		if (selectedCategory != null
				&& layoutCategoryBreadCrumb.findViewWithTag(selectedCategory) == null) {
			btnCategory = createBreadCrumbButton();
			btnCategory.setText(selectedCategory.name);
			btnCategory.setTag(selectedCategory);
		} else if (layoutCategoryBreadCrumb.getChildCount() == 0) {
			btnCategory = createBreadCrumbButton();
			btnCategory.setBackgroundResource(R.drawable.btn_crumb_root_category_selector);
			btnCategory.setText(selectedCategory.name);
			btnCategory.setTag(selectedCategory);
		}

		if (btnCategory != null) {
			layoutCategoryBreadCrumb.addView(btnCategory);
			// A non-root crumb becomes the disabled, bold current one and re-enables the previous
			// crumb; its negative left margin of 12dp makes it overlap that previous crumb.
			if (!selectedCategory.id.equals("0")) {

				enableDisableButtonView(btnCategory);

				LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) btnCategory
						.getLayoutParams();
				buttonLayoutParams.leftMargin = -intToDpi_12;
			} else {
				btnCategory.setBackgroundResource(R.drawable.btn_crumb_root_category_selector);
			}
			btnCategory.setOnClickListener(breadButtonClickListener);
			// The horizontal padding is twice intToDpi_8 on each side.
			btnCategory.setPadding(intToDpi_8 * 2, 0, intToDpi_8 * 2, 0);
		}
	}

	private Button createBreadCrumbButton() {
		return (Button) mInflater.inflate(R.layout.runtime_breadcrumb_button, layoutCategoryBreadCrumb, false);
	}

	private void enableDisableButtonView(View v) {
		v.setEnabled(false);
		((Button) v).setTypeface(null, Typeface.BOLD);
		// The second-to-last child is the crumb that was current before the new one was added; it
		// is null when the new crumb is the only child.
		View btnView = layoutCategoryBreadCrumb.getChildAt(layoutCategoryBreadCrumb.getChildCount() - 2);
		if (btnView != null) {
			btnView.setEnabled(true);
			((Button) btnView).setTypeface(null, Typeface.NORMAL);
		}
	}

	private void removeBreadButtons(View v) {
		// The root crumb stays enabled; every view after v is then removed, so with four crumbs
		// and v at index 1, startIndex is 2 and count is 2.
		if (!selectedCategory.id.equals("0")) v.setEnabled(false);
		int startIndex = layoutCategoryBreadCrumb.indexOfChild(v) + 1;
		int count = layoutCategoryBreadCrumb.getChildCount() - startIndex;
		layoutCategoryBreadCrumb.removeViews(startIndex, count);
	}

	private void changeLocationViaGpsServerRequset(String location) {
		if (categoryBrowseresponder.isNetworkAvailable()) {
			categoryBrowseresponder.showActionbarProgress(true);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("gpsLocation", location);
			// Aborting here also cancels a pending category fetch, because both kinds of request
			// share this field.
			if (categoryFetchCallback != null) categoryFetchCallback.abort();
			categoryFetchCallback = setLocationCallback();
			query.async_post(locationViaGpsUrl, params, categoryFetchCallback);
		} else showError(getString(R.string.no_internet_connection));
	}

	private void fetchCategoryFromServer() {
		if (categoryBrowseresponder.isNetworkAvailable()) {
			categoryBrowseresponder.showActionbarProgress(true);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("catId", selectedCategory.id);
			params.put("regionId", regionId);
			params.put("countryId", countryCode);
			if (categoryFetchCallback != null) categoryFetchCallback.abort();
			categoryFetchCallback = getCallback();
			query.async_post(requestUrl, params, categoryFetchCallback);
		} else showError(getString(R.string.no_internet_connection));
	}

	/*******
	 * Set Location callback
	 *******/
	private AjaxCallback<JSONObject> setLocationCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != categoryFetchCallback) return;
				// Cleared so that the next request does not abort a callback that has already
				// finished.
				categoryFetchCallback = null;
				if (json != null) {
					try {
						categoryBrowseresponder.showActionbarProgress(false);
						// Status "1" means the location was resolved; country and region are
						// expected as "id,name" pairs, so "12,North" gives the id "12" and the
						// name "North", and a value without a comma leaves both empty.
						if (json.getString("status").equals("1")) {
							String countryName = "";
							countryCode = "";
							String regionName = "";
							regionId = "";
							String country = json.getString("country");
							String region = json.getString("region");
							if (country.contains(",")) {
								String[] defaultLocationInfos = country.split(",");
								countryCode = defaultLocationInfos[0];
								countryName = defaultLocationInfos[1];
							}
							if (region.contains(",")) {
								String[] defaultLocationInfos = region.split(",");
								regionId = defaultLocationInfos[0];
								regionName = defaultLocationInfos[1];
							}
							UserInfo userInfo = new UserInfo();
							userInfo.userCountryCode = countryCode;
							userInfo.userCountryName = countryName;
							userInfo.userRegionId = regionId;
							userInfo.userRegionName = regionName;
							((LocationBrowse) context).lbApplication.setUserLocation(userInfo);
							currentLocation.setText(countryName + ", " + regionName);
							// Cached categories are dropped before the new response is stored,
							// because category requests are made per country and region. The
							// breadcrumb goes back to its root, whose children the response holds.
							dbManager.deleteCategoryTable();
							// Child 0 is the root crumb, so its tag is the root category and every
							// later crumb is removed.
							selectedCategory = (Category) layoutCategoryBreadCrumb.getChildAt(0).getTag();
							removeBreadButtons(layoutCategoryBreadCrumb.getChildAt(0));
							showCategory(json.toString());
						} else categoryBrowseresponder.showToast(getSherlockActivity()
										.getString(R.string.location_not_set_from_gps));
					} catch (JSONException e) {
						e.printStackTrace();
						showError(getString(R.string.error_loading_page));
					}
				} else showError(getString(R.string.error_loading_page));
			}
		};
	}

	/*******
	 * Category callback
	 *******/
	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != categoryFetchCallback) return;
				categoryFetchCallback = null;
				categoryBrowseresponder.showActionbarProgress(false);
				// A null JSON object is what a failed or aborted request delivers, so it is shown
				// as a loading error.
				if (json != null) showCategory(json.toString());
				else showError(getString(R.string.error_loading_page));
			}
		};
	}

	private void showCategory(String jsonresponse) {
		try {
			ArrayList<Category> categoryList = LbJsonParser
					.parseLocationChildren(jsonresponse);
			storeCategory(categoryList);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}

	private void storeCategory(ArrayList<Category> mCategoryList) {
		// Each category is saved before display; if one category's extra fields cannot be
		// serialized, the error is only logged and the loop goes on.
		for (Category category : mCategoryList) {
			dbManager.storeCategoryItem(category);
			if (category.extraFieldsMap.size() > 0) {
				try {
					dbManager.storeExtraFieldsArrayList(category.id,
							GeneralUtil.convertObjectToByteArray(category.extraFieldsMap));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Clearing the argument JSON sends later checkIfDataExists calls to the database or the
		// server.
		jsonResponse = "";
		addDataToBrowseList(mCategoryList);
	}

	/*****
	 * Common Errorloading message update
	 ******/
	private void showError(String errMsg) {
		// After the first successful load the list stays visible, and errors appear only as
		// toasts.
		if (isFirstFetch) {
			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(errMsg);
		} else categoryBrowseresponder.showToast(errMsg);
		categoryBrowseresponder.showActionbarProgress(false);
	}

	/*Animate Location button clicks*/
	public void location() {
		// Toggles the location panel, collapsing it when visible and expanding it otherwise.
		if (locationLayout.getVisibility() == View.VISIBLE) GeneralUtil.collapse(locationLayout);
		else GeneralUtil.expand(locationLayout);
	}

	/*Hide Location View*/
	public void hideLocation() {
		if (locationLayout.getVisibility() == View.VISIBLE) GeneralUtil.collapse(locationLayout);
	}
}
