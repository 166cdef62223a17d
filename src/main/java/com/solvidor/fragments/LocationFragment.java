/*
 * Lets the user pick a location by walking a country and region tree one level at a time, then
 * hands the final pick to the host activity. onCreate builds the root category from the flags
 * passed through newInstance. Each level's children are looked up in the local database first and
 * fetched from the server only when none are stored; fetched children are saved so the next visit
 * is local. Both paths meet in addDataToBrowseList, which refreshes the list and appends a
 * breadcrumb button for the current category. Tapping a list item descends or finishes, tapping a
 * breadcrumb trims the trail back to it and reloads that level, and selectedCategory, countryCode
 * and regionId are the state every step reads and updates.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.graphics.Typeface;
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
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.ListbingoIntroduction;
import com.solvidor.activities.LocationBrowse;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Category;
import com.solvidor.utils.UserInfo;
import com.solvidor.widget.adapters.CategoryListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationFragment extends SherlockFragment {

	/**
	 * The host activity; onCreate also casts it to GeneralResponder, so the host must implement
	 * that interface.
	 */
	private Context context;
	/**
	 * Kept from onCreateView so breadcrumb buttons can be inflated later against the breadcrumb
	 * layout.
	 */
	LayoutInflater mInflater;
	private View fragmentView;

	// =============================================================
	// UI controls
	// =============================================================
	private LinearLayout layoutLoading, layoutErrorLoading,
			layoutCategoryBreadCrumb, layoutCategoryList;
	private ListView categoryListView;
	private TextView txtErrorLoading, txtErrorLoadingMessage;

	// =============================================================
	// Nullables
	// =============================================================
	private GeneralResponder categoryBrowseresponder;
	private DatabaseManager dbManager;
	/**
	 * The category whose children are shown, or the leaf just picked; its id, parentId and
	 * countryCode key both the database lookup and the server request, and it is the tag of its
	 * breadcrumb button.
	 */
	private Category selectedCategory;
	private CategoryListAdapter mCategoryListAdapter;
	/**
	 * The only request whose reply is accepted; a new fetch aborts and replaces it, and it is
	 * cleared once its reply arrives.
	 */
	private AjaxCallback<JSONObject> categoryFetchCallback;
	private AqueryAsyncTask query;

	// =============================================================
	// Primitive Type
	// =============================================================
	private int intToDpi_12, intToDpi_8;
	/**
	 * True until the first list is displayed; while true, errors fill the screen with the retry
	 * panel, afterwards they appear as a toast over the existing list.
	 */
	private boolean isFirstFetch;

	// =============================================================
	// Strings
	// =============================================================
	private String requestUrl, enableCountry, enableRegion, countryName;
	/**
	 * regionId is sent with every non-root request and reported as the user's region; onCreate
	 * starts it at "0".
	 */
	private String regionId, regionName, countryCode;

	// =============================================================
	// Arrays and lists
	// =============================================================
	private ArrayList<Category> categoryList;

	/**
	 * Packs the settings into the bundle that onCreate reads back; the two flags are expected as
	 * "1" or "0".
	 */
	public static LocationFragment newInstance(String requestUrl,
			String enableCountry, String enableRegion, String countryCode,
			String countryName) {

		LocationFragment fragment = new LocationFragment();

		Bundle args = new Bundle();
		args.putString("request_url", requestUrl);
		args.putString("core_enable_country", enableCountry);
		args.putString("core_enable_region", enableRegion);
		args.putString("countryCode", countryCode);
		args.putString("country_name", countryName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.isFirstFetch = true;
		this.context = getSherlockActivity();
		this.dbManager = DatabaseManager.getInstance(getActivity());

		Bundle args = getArguments();

		if (args != null) {
			// The arguments must be present: without them the flags stay null and the comparisons
			// below throw.
			this.regionId = "0";
			this.requestUrl = args.getString("request_url");
			this.enableCountry = args.getString("core_enable_country");
			this.enableRegion = args.getString("core_enable_region");
			this.countryCode = args.getString("countryCode");
			this.countryName = args.getString("country_name");
		}

		this.categoryBrowseresponder = (GeneralResponder) context;
		this.query = new AqueryAsyncTask(context);

		this.categoryList = new ArrayList<Category>();
		this.selectedCategory = new Category();

		// With both levels enabled the root is named "Country"; countryCode is cleared first, so
		// the root's code is empty, as in the country-only case. With regions only, the root takes
		// the passed country's name and code so the first lookup lists that country's regions.
		if (enableCountry.equals("1") && enableRegion.equals("1")) {

			this.countryCode = "";

			selectedCategory.id = "0";
			selectedCategory.parentId = "-1";
			selectedCategory.countryCode = countryCode;
			selectedCategory.name = "Country";

		} else if (enableCountry.equals("1") && enableRegion.equals("0")) {

			selectedCategory.id = "0";
			selectedCategory.parentId = "-1";
			selectedCategory.countryCode = "";
			selectedCategory.name = "Country";

		} else if (enableCountry.equals("0") && enableRegion.equals("1")) {

			selectedCategory.id = "0";
			selectedCategory.parentId = "-1";
			selectedCategory.countryCode = countryCode;
			selectedCategory.name = countryName;

		}

		// The adapter is created over this list, which holds only the root until the first lookup
		// replaces it.
		this.categoryList.add(selectedCategory);

		// =============================================================
		// Convert Int to DPI
		// =============================================================
		intToDpi_12 = (int) (12 * getResources().getDisplayMetrics().density);
		intToDpi_8 = (int) (8 * getResources().getDisplayMetrics().density);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.mInflater = inflater;
		this.fragmentView = inflater.inflate(
				R.layout.location_browse_fragment_layout, container, false);

		// =============================================================
		// Get layouts
		// =============================================================
		layoutLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading_message);
		layoutCategoryList = (LinearLayout) fragmentView
				.findViewById(R.id.layout_category_list);
		// =============================================================
		// Category list view
		// =============================================================
		categoryListView = (ListView) fragmentView
				.findViewById(R.id.category_display_listview);
		// =============================================================
		// BreadCrumb layout container
		// =============================================================
		layoutCategoryBreadCrumb = (LinearLayout) fragmentView
				.findViewById(R.id.layout_breadcrumb);

		// ================================================
		// Set the onclick and on item click listener
		// ================================================
		categoryListView.setOnItemClickListener(onCategoryItemClickListener);
		// The error text doubles as a retry button.
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		return fragmentView;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the list view and breadcrumb layout exist before
		// checkIfDataExists fills them.
		mCategoryListAdapter = new CategoryListAdapter(getActivity(),
				R.id.txt_category_name, categoryList, "0");
		mCategoryListAdapter.isLocationList();
		categoryListView.setAdapter(mCategoryListAdapter);

		checkIfDataExists();
	}

	private void checkIfDataExists() {

		// Children are looked up by the current id as parent and its parentId as grandparent
		// within its country code; an empty result means this level was never stored, so it is
		// fetched instead.
		ArrayList<Category> categoryList = dbManager
				.fetchChildrenOfLocation(
						selectedCategory.id
						/* parent id */, selectedCategory.parentId
						/* grand parent id */, selectedCategory.countryCode, true);

		// ==============================================================================
		// If data is present, then insert them to list, else fetch from server
		// ==============================================================================
		if (categoryList.size() > 0) {
			addDataToBrowseList(categoryList);
		} else {
			fetchCategoryFromServer();
		}
	}

	/**
	 * Common end point of the database and server paths.
	 */
	private void addDataToBrowseList(ArrayList<Category> categoryList) {

		// ================================================
		// Update the view and notify the adapter
		// ================================================
		layoutLoading.setVisibility(View.GONE);
		layoutCategoryList.setVisibility(View.VISIBLE);
		categoryBrowseresponder.showActionbarProgress(false);

		addBreadCrumbButtons();
		mCategoryListAdapter.setArrayList(categoryList);
		mCategoryListAdapter.notifyDataSetChanged();

		// isFirstFetch is true here, so the expression sets it to false; later failures then show
		// a toast instead of the full error panel.
		if (isFirstFetch) {
			// ================================================
			// Update the state to false for secondary fetch
			// ================================================
			isFirstFetch = !isFirstFetch ? true : false;
		}
	}

	// ==============================================================================
	// Add bread crumb buttons
	// ==============================================================================
	private void addBreadCrumbButtons() {

		Button activeTextView = null;

		// A crumb is added only when none is tagged with the current category yet, so returning to
		// a level through its breadcrumb adds no duplicate.
		if ((selectedCategory != null)
				&& (layoutCategoryBreadCrumb.findViewWithTag(selectedCategory) == null)) {
			// ================================================
			// Button created
			// ================================================
			activeTextView = createBreadCrumbButton();
			activeTextView.setText(selectedCategory.name);
			activeTextView.setTag(selectedCategory);

			// ================================================
			// If first item added
			// ================================================
		} else if (layoutCategoryBreadCrumb.getChildCount() == 0) {

			activeTextView = createBreadCrumbButton();
			activeTextView
					.setBackgroundResource(R.drawable.btn_crumb_root_category_selector);
			activeTextView.setText(selectedCategory.name);
			activeTextView.setTag(selectedCategory);
		}

		// ================================================
		// If not null, then add the view to layout
		// ================================================
		if (activeTextView != null) {

			layoutCategoryBreadCrumb.addView(activeTextView);

			// A non-root crumb becomes the disabled, bold current step and is pulled 12dp left to
			// overlap the crumb before it; the root gets the root background instead.
			if (!selectedCategory.id.equals("0")) {

				enableDisableButtonView(activeTextView);
				LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) activeTextView
						.getLayoutParams();
				buttonLayoutParams.leftMargin = -intToDpi_12;

			} else {
				activeTextView
						.setBackgroundResource(R.drawable.btn_crumb_root_category_selector);
			}

			// ================================================
			// Add the onclick listener and the padding property
			// ================================================
			activeTextView.setOnClickListener(breadButtonClickListener);
			// Horizontal padding is twice 8dp, for example 32 pixels at density 2.0.
			activeTextView.setPadding(intToDpi_8 * 2, 0, intToDpi_8 * 2, 0);
		}
	}

	/**
	 * Creates the button that is to be added to the bread crumb layout at
	 * runtime
	 * 
	 * @return the newly created button
	 **/
	private Button createBreadCrumbButton() {

		// Inflated with the breadcrumb layout as parent but not attached, so it gets LinearLayout
		// parameters whose margin can be changed after addView.
		return (Button) mInflater.inflate(
				R.layout.runtime_breadcrumb_button, layoutCategoryBreadCrumb,
				false);
	}

	/**
	 * Disables and bolds the newly added bread crumb button and re-enables
	 * the button before it
	 * 
	 * @param view
	 *            the newly added button
	 **/
	private void enableDisableButtonView(View view) {

		// ================================================
		// Disable the newly added button
		// ================================================
		view.setEnabled(false);
		((Button) view).setTypeface(null, Typeface.BOLD);

		// ================================================
		// Enable the (-2) child textview
		// ================================================
		View previousTextView = layoutCategoryBreadCrumb
				.getChildAt(layoutCategoryBreadCrumb.getChildCount() - 2);
		if (previousTextView != null) {
			previousTextView.setEnabled(true);
			((Button) previousTextView).setTypeface(null, Typeface.NORMAL);
		}

	}

	private void removeBreadButtons(View button) {
		// The clicked crumb becomes the current step and is disabled, and every later crumb is
		// removed.
		button.setEnabled(false);
		// ================================================
		// Remove every button after the clicked one
		// ================================================
		int indexInLayout = layoutCategoryBreadCrumb.indexOfChild(button) + 1;
		int countToRemove = layoutCategoryBreadCrumb.getChildCount()
				- indexInLayout;
		layoutCategoryBreadCrumb.removeViews(indexInLayout, countToRemove);
	}

	private void fetchCategoryFromServer() {

		if (this.categoryBrowseresponder.isNetworkAvailable()) {

			this.categoryBrowseresponder.showActionbarProgress(true);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("countryCode", selectedCategory.countryCode);

			// Only non-root requests carry regionId; at the root the country code alone selects
			// what the server lists.
			if (!selectedCategory.parentId.equals("-1")) {
				params.put("regionId", regionId);
			}

			if (this.categoryFetchCallback != null) {
				this.categoryFetchCallback.abort();
			}

			// Assigned before posting so the reply's identity check in the callback matches this
			// request.
			this.categoryFetchCallback = getCallback();
			this.query.async_post(requestUrl, params, categoryFetchCallback);

		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {

			@Override
			public void callback(final String url, final JSONObject json,
					AjaxStatus status) {

				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != categoryFetchCallback)
					return;
				// Cleared so the next fetch has nothing to abort.
				categoryFetchCallback = null;

				if (json != null) {
					showLocation(json.toString());
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void showLocation(String locationString) {
		try {
			// A response that fails to parse is shown as an error.
			storeLocation(LbJsonParser.parseLocationChildren(locationString));
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}

	private void storeLocation(ArrayList<Category> arrayList) {

		// Every parsed child is stored before display.
		for (Category childCategory : arrayList) {
			// ==============================================================================
			// If region should not be accessible
			// ==============================================================================
			if (enableRegion.equals("0")) {
				/**
				 * Set the cell item style to last child cell type, so that all
				 * clicked events will be considered as final selection
				 **/
				childCategory.isLastChild = true;
			}

			// Storing each child lets the next checkIfDataExists for this parent find it locally
			// instead of asking the server.
			dbManager.storeLocationItem(childCategory);
		}

		addDataToBrowseList(arrayList);
	}

	private void showError(String what) {
		if (isFirstFetch) {
			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(what);
		} else {
			// After the first display the list stays visible and the error is only a toast.
			categoryBrowseresponder.showToast(what);
		}

		// The action-bar progress started by fetchCategoryFromServer is stopped on either error
		// path.
		categoryBrowseresponder.showActionbarProgress(false);
	}

	private AdapterView.OnItemClickListener onCategoryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The tapped row becomes the current category; its code and id are what a later fetch
			// or the final pick uses.
			selectedCategory = (Category) parent.getAdapter().getItem(position);
			countryCode = selectedCategory.countryCode;
			regionId = selectedCategory.id;

			// Rows not marked as last child open the next level through the same
			// database-or-server lookup.
			if (!selectedCategory.isLastChild) {

				checkIfDataExists();

			} else {
				UserInfo currentInfo = new UserInfo();
				currentInfo.userCountryCode = countryCode;

				// If countries are enabled and the breadcrumb holds only the root, the tapped item is
				// a country, so the region is reset to "0" and an empty name.
				if (enableCountry.equals("1") && layoutCategoryBreadCrumb.getChildAt(1) == null) {
					currentInfo.userCountryName = selectedCategory.name;
					regionId = "0";
					regionName = "";
				} else {
					// Otherwise crumb 1 is the chosen country when countries are enabled, since
					// crumb 0 is the "Country" root; with regions only, crumb 0 is the root named
					// after the country.
					currentInfo.userCountryName = enableCountry.equals("1") ? ((Category) layoutCategoryBreadCrumb
							.getChildAt(1).getTag()).name : ((Category) layoutCategoryBreadCrumb
							.getChildAt(0).getTag()).name;
					regionName = selectedCategory.name;

				}

				currentInfo.userRegionId = regionId;
				currentInfo.userRegionName = regionName;

				// Exact class match: any host other than LocationBrowse is cast to
				// ListbingoIntroduction, so the fragment only works inside those two activities.
				if (context.getClass().equals(LocationBrowse.class)) {

					((LocationBrowse) context).storeUserLocation(currentInfo);

				} else {
					((ListbingoIntroduction) context)
							.storeUserLocation(currentInfo);

				}
			}
		}
	};

	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Swaps the error panel for the loading panel and retries the same request.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchCategoryFromServer();
		}

	};

	private View.OnClickListener breadButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			removeBreadButtons(v);

			selectedCategory = (Category) v.getTag();
			countryCode = selectedCategory.countryCode;
			// A crumb whose parent is "0" sits directly under the root, so regionId becomes "0";
			// deeper crumbs use their own id.
			regionId = selectedCategory.parentId.equals("0") ? "0"
					: selectedCategory.id;

			// The crumb is still tagged with this category, so the lookup refreshes the list
			// without adding another crumb.
			checkIfDataExists();
		}

	};
}
