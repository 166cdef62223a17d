package com.solvidor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Category;
import com.solvidor.utils.Field;
import com.solvidor.widget.ToolTipPopUp;
import com.solvidor.widget.adapters.CategorySpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the location field: one country spinner plus a chain of region spinners below it. A new
 * region spinner is added whenever the selected entry is not a last child. Children are read from
 * the database first, and fetched from the server and stored when the database has too few.
 */
public class CountryLevelSpinner {
	private Context context;
	private GeneralResponder responder;
	private DatabaseManager dbManager;

	// View for location field
	public View locationView;
	private LinearLayout layoutCountry, layoutRegions;

	// Error and ok indicator for this field
	private ImageView imgIndicatorInputOk, imgIndicatorInputError;

	// Default country code and name for location
	private String defaultCountryCode, defaultCountryName;
	private String defaultRegionName;
	private String defaultRegionId;

	// Last selected country and region code and name || used in accessing
	// database
	private String countryName, countryCode, regionName, regionId;

	// Country and region code and name from default value of the field
	private String defaultValue;

	// Boolean to disable country or region spinner
	private boolean enableCountry;
	private boolean enableRegion;

	// countriesList is list of Category or lists that need to be populated
	// selectedCategory is last selected category || used for determining
	// isLastChild
	private ArrayList<Category> countriesList;
	private Category defaultCategory, selectedCategory;

	// Validation indicators are only updated once the form has loaded
	private boolean isFormLoaded;
	private boolean isCountryListPopulated;

	// Adapter used to render country and regions
	private CategorySpinnerAdapter customSpinnerAdatper;

	// For fetching region category from server
	private AjaxCallback<JSONObject> categoryFetchCallback;
	private AqueryAsyncTask query;
	private String locationFetchUrl;

	// Pixel for 5 dpi
	private int intToDpi_5;

	// Country spinner
	private CustomIcsSpinner countrySpinner;

	// Tool tip for error showing help message
	public ToolTipPopUp toolTip;

	/**
	 * Creates a new country level spinners, one for country and others for
	 * regions, supports unlimited depth of country or region level.
	 * 
	 * @param context
	 *            context of parent
	 * @param dbManager
	 *            data base manager to handle country list and its children
	 * @param locationFetchUrl
	 *            url to fetch all children of selected location
	 */
	public CountryLevelSpinner(Context context, DatabaseManager dbManager,
			String locationFetchUrl) {
		this.context = context;
		// The context must implement GeneralResponder, otherwise this cast throws
		// ClassCastException.
		this.responder = (GeneralResponder) context;
		this.dbManager = dbManager;
		this.locationFetchUrl = locationFetchUrl;

		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		locationView = inflator.inflate(R.layout.runtime_location_layout, null);
		((TextView) locationView.findViewById(R.id.txt_field_title))
				.setText(R.string.location_);
		layoutCountry = (LinearLayout) locationView
				.findViewById(R.id.country_region_layout);
		layoutRegions = (LinearLayout) locationView
				.findViewById(R.id.regions_layout);

		// indicator
		imgIndicatorInputOk = (ImageView) locationView
				.findViewById(R.id.img_indicator_input_ok);

		imgIndicatorInputError = (ImageView) locationView
				.findViewById(R.id.img_indicator_input_error);

		imgIndicatorInputError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolTip = new ToolTipPopUp(CountryLevelSpinner.this.context,
						CountryLevelSpinner.this.context.getResources()
								.getString(R.string.select_location));
				toolTip.show(v);
			}
		});

		query = new AqueryAsyncTask(context);

		locationView.getViewTreeObserver()
				.addOnGlobalFocusChangeListener(
						new ViewTreeObserver.OnGlobalFocusChangeListener() {

							@Override
							public void onGlobalFocusChanged(View oldFocus,
									View newFocus) {
								if (toolTip != null && toolTip.isShowing()) {
									toolTip.dismiss();
								}
							}
						});

		// Five dp in pixels, truncated; for example, density 2.0 gives 10 and density 1.5 gives 7.
		intToDpi_5 = (int) (5 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Creates the country spinner and loads its regions.
	 * 
	 * @param countryField
	 *            Country field
	 * @param regionField
	 *            Region field
	 * @param defaultCountryCode
	 *            Default country code used to access regions and location
	 * @param defaultCountryName
	 *            Default country name
	 * @param defaultRegionId
	 *            Default region id
	 * @param defaultRegionName
	 *            Default region name
	 */
	public void createLocationField(Field countryField, Field regionField,
			String defaultCountryCode, String defaultCountryName,
			String defaultRegionId, String defaultRegionName) {
		this.defaultCountryCode = defaultCountryCode;
		this.defaultCountryName = defaultCountryName;
		this.defaultRegionName = defaultRegionName;
		this.defaultRegionId = defaultRegionId;

		// Order matters: if the country default cannot be parsed, initCountryField falls back to
		// setDefaultLocation and overwrites the region id and name set here. The shared
		// defaultValue ends up holding the country field's value.
		initRegionField(regionField);
		initCountryField(countryField);
		addCountrySpinner();
	}

	private void initRegionField(Field regionField) {
		if (regionField == null) {
			return;
		}

		// Only a displayInfo of exactly 1 enables the region spinners.
		if (regionField.displayInfo == 1) {
			this.enableRegion = true;
		}

		this.defaultValue = regionField.defaultValue;
		// The expected form is "id#name", so "12#North" gives id 12 and name North. "12#" splits
		// to a single part, so regionId becomes "0". Without a "#", regionId and regionName are
		// left as they were.
		if (this.defaultValue.contains("#")) {

			String values[] = this.defaultValue.split("#");
			if (values.length > 1) {
				regionId = values[0];
				regionName = values[1];
			} else {
				regionId = "0";
			}
		}

	}

	private void initCountryField(Field countryField) {
		if (countryField == null) {
			return;
		}

		if (countryField.displayInfo == 1) {
			this.enableCountry = true;
		}

		defaultValue = countryField.defaultValue;
		if (defaultValue.contains("#")) {

			String values[] = defaultValue.split("#");
			if (values.length > 1) {
				countryCode = values[0];
				countryName = values[1];
			} else {
				// This also replaces any region id and name taken from the region field with the
				// defaults.
				setDefaultLocation();
			}
		} else {
			setDefaultLocation();
		}

	}

	private void setDefaultLocation() {
		countryCode = this.defaultCountryCode;
		countryName = this.defaultCountryName;
		regionName = this.defaultRegionName;
		regionId = this.defaultRegionId;
	}

	private void addCountrySpinner() {
		countrySpinner = new CustomIcsSpinner(context);
		countrySpinner.setTag(DataHolder.TAG_COUNTRY_SPINNER);
		// The spinner stays disabled unless the country field's displayInfo is 1.
		countrySpinner.setEnabled(false);
		countriesList = new ArrayList<Category>();

		defaultCategory = new Category();
		// The first entry stands for the current location. Its parentId of "-1" marks it as top
		// level, so a server fetch for it sends no regionId.
		defaultCategory.id = regionId;
		// The label is the current_ string plus the country name, with ",region" appended when a
		// region name exists.
		defaultCategory.name = context.getString(R.string.current_)
				+ countryName;
		defaultCategory.parentId = "-1";
		defaultCategory.countryCode = countryCode;

		if (regionName != null && regionName.length() > 0) {
			defaultCategory.name = defaultCategory.name.concat(",").concat(
					regionName);
		}

		if (enableCountry) {
			countrySpinner.setEnabled(true);
		}

		// If region field is enabled, listen for selections to load regions
		if (enableRegion == true) {
			// Disable right arrow if country spinner is enable because country
			// already has right arrow
			if (countrySpinner.isEnabled()) {
				// A last child never loads children, so selecting this entry adds no region
				// spinner.
				defaultCategory.isLastChild = true;
			}
			countrySpinner.setOnItemSelectedListener(onLocationItemSelectedListener);
		}

		countriesList.add(defaultCategory);

		// Setting custom spinner adapter
		customSpinnerAdatper = new CategorySpinnerAdapter(this.context,
				R.id.txt_spinner_text, countriesList);
		countrySpinner.setAdapter(customSpinnerAdatper);

		layoutCountry.addView(countrySpinner, 0);
		// checkIfDataExists reads selectedCategory, so it must be set first.
		selectedCategory = defaultCategory;
		checkIfDataExists();

	}

	/**
	 * The first call only marks the form as loaded, so no indicator changes at startup. With a
	 * region-only field, the form counts as loaded only once an entry with an id other than "0" is
	 * selected.
	 */
	private void checkValidation() {
		if (isFormLoaded) {

			if (selectedCategory.isLastChild) {
				// Check for selection of _select_ in Countries
				if (selectedCategory.id.equals("0")) {
					// A "_select_" entry counts as valid only at position 0 of an enabled country
					// spinner. Any other case returns and leaves both indicators unchanged.
					if (countrySpinner.getSelectedItemPosition() != 0
							|| countrySpinner.isEnabled() == false) {
						return;
					}
				}

				imgIndicatorInputError.setVisibility(View.GONE);
				imgIndicatorInputOk.setVisibility(View.VISIBLE);

			} else {
				imgIndicatorInputError.setVisibility(View.VISIBLE);
				imgIndicatorInputOk.setVisibility(View.GONE);
			}

		} else {
			if (!enableCountry && enableRegion
					&& !selectedCategory.id.equals("0"))
				return;

			isFormLoaded = true;
		}

	}

	private void checkIfDataExists() {
		// Take the country code from the selected category
		countryCode = selectedCategory.countryCode;
		String parentId = selectedCategory.parentId;
		String id = selectedCategory.id;
		// Until the country list is filled, id and country code are blanked, so the query asks for
		// the top-level list instead of children.
		if (!isCountryListPopulated) {
			id = "";
			countryCode = "";
		}

		ArrayList<Category> categoryList = dbManager
				.fetchChildrenOfLocation(id, parentId, countryCode, true);

		// A result of one row or none is treated as missing and fetched from the server.
		if (categoryList.size() > 1) {
			populateList(categoryList);
		} else {
			this.fetchRegionsFromServer();
		}

	}

	private void populateList(ArrayList<Category> categoryList) {

		// The first list filled extends the country spinner. Every later list creates a new region
		// spinner.
		if (isCountryListPopulated) {
			addRegionSpinner(categoryList);
		} else {
			isCountryListPopulated = true;
			countriesList.addAll(categoryList);
			customSpinnerAdatper.setArrayList(countriesList);
			customSpinnerAdatper.notifyDataSetChanged();

			// For a region-only field, the regions of the default entry load immediately. This
			// call now goes down the region branch because isCountryListPopulated is already true.
			if (!enableCountry && enableRegion) {
				selectedCategory.isLastChild = false;
				checkIfDataExists();
			}
		}
	}

	private void addRegionSpinner(ArrayList<Category> regionsList) {
		Category category = new Category();
		category.name = context.getString(R.string._select_);
		category.id = "0";
		category.isLastChild = true;

		// This changes the caller's list. The "_select_" entry is a last child with id "0", so
		// choosing it loads nothing.
		regionsList.add(0, category);

		CustomIcsSpinner spinnerRegion = new CustomIcsSpinner(this.context);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = intToDpi_5;
		spinnerRegion.setLayoutParams(lp);

		layoutRegions.addView(spinnerRegion);

		// From here on, the shared adapter field points at the newest region adapter, so progress
		// display and listener updates act on it.
		customSpinnerAdatper = new CategorySpinnerAdapter(this.context,
				R.id.txt_spinner_text, regionsList);
		spinnerRegion.setAdapter(customSpinnerAdatper);
		spinnerRegion.setOnItemSelectedListener(onLocationItemSelectedListener);
	}

	private void fetchRegionsFromServer() {
		if (responder.isNetworkAvailable()) {

			customSpinnerAdatper.showHideProgressInformation(true);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("countryCode", countryCode);

			// Only entries below the top level send a regionId, and the selected id is kept in
			// regionId.
			if (!selectedCategory.parentId.equals("-1")) {
				regionId = selectedCategory.id;
				params.put("regionId", regionId);
			}

			// Cancel any pending fetching
			if (categoryFetchCallback != null) {
				categoryFetchCallback.abort();
			}
			categoryFetchCallback = getCallback();
			query.async_post(locationFetchUrl, params, categoryFetchCallback);
		} else {

			responder.showToast(context.getResources().getString(
					R.string.no_internet_connection));

		}

	}

	private AjaxCallback<JSONObject> getCallback() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject o, AjaxStatus status) {

				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != categoryFetchCallback)
					return;
				// Reset callback after completion
				categoryFetchCallback = null;
				customSpinnerAdatper.showHideProgressInformation(false);

				// A null result means the request failed.
				if (o != null) {
					showLocation(o.toString());
				} else {
					responder.showToast(context.getResources().getString(
							R.string.error_loading_page));
				}

			}
		};
		return cb;
	}

	private void showLocation(String json) {

		try {
			ArrayList<Category> categoryArrayList = LbJsonParser
					.parseLocationChildren(json);
			storeLocation(categoryArrayList);
		} catch (JSONException e) {

			// On a parse error no spinner is added, progress has already been hidden, and the
			// toast of a failed request shows.
			e.printStackTrace();
			responder.showToast(context.getResources().getString(R.string.error_loading_page));
		}

	}

	private void storeLocation(ArrayList<Category> categoryArrayList) {
		// Items are stored before display so that a later selection finds them in the database.
		for (Category category : categoryArrayList) {
			dbManager.storeLocationItem(category);
		}
		populateList(categoryArrayList);
	}

	// Listener for location country and region spinner
	private IcsAdapterView.OnItemSelectedListener onLocationItemSelectedListener = new IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view,
				int position, long id) {
			// Remove all views after current view
			removeViews(layoutRegions.indexOfChild(parent));

			// Set selected region
			selectedCategory = (Category) parent.getSelectedItem();

			if (!selectedCategory.isLastChild) {
				// set progress for current spinner
				customSpinnerAdatper.progress = (ProgressBar) parent
						.findViewById(R.id.progressBar);
				customSpinnerAdatper.txtLoading = (TextView) parent
						.findViewById(R.id.txt_loading);
				checkIfDataExists();
			}
			// Validation runs on every selection, including ones that start loading children.
			checkValidation();

		}

		@Override
		public void onNothingSelected(IcsAdapterView<?> parent) {

		}
	};

	// Removes all region spinners after the selected one, or all of them if
	// the selected spinner is not a region spinner
	private void removeViews(int index) {

		if (index < 0) {
			layoutRegions.removeAllViews();
		} else {
			// Remove all views after selected views
			int numberOfViewsToDelete = layoutRegions.getChildCount() - 1
					- index;
			layoutRegions.removeViews(index + 1, numberOfViewsToDelete);
		}
	}

}
