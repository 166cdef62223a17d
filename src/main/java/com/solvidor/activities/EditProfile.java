/*
 * Loads a profile form from the server with the user's token, builds a view for each field and
 * posts the filled-in values back. Country and region fields are kept apart from the other fields
 * and passed together to one CountryLevelSpinner, whose location view is added after them. The
 * load and the save share one callback, and the loadFields flag decides whether a response is
 * treated as the form definition or as the save result. So it must be true before a load and false
 * once the fields are shown or an error is reported. Errors during the load replace the loading
 * panel with a retry panel; later errors appear as toasts.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Field;
import com.solvidor.utils.RuntimeFieldsValue;
import com.solvidor.views.CountryLevelSpinner;
import com.solvidor.views.RemovableImageView;
import com.solvidor.views.RuntimeUiFields;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfile extends ListbingoActivity implements GeneralResponder {

	private RuntimeUiFields runtimeUiFields;
	private AqueryAsyncTask mAQueryAsyncTask;
	private RemovableImageView profileImageView;

	private LinearLayout layoutDynamicFieldsDisplay, layoutLocation,
			layoutLoading, layoutErrorLoading;
	private TextView txtErrorLoading, txtErrorLoadingMessage;
	private ScrollView scrollViewFieldsLayout;
	private Button btnSaveProfile;

	private String requestUrl;
	private HashMap<String, Object> postFormFields, requestParams;
	private ArrayList<Field> fieldsArrayList;
	private RuntimeFieldsValue runtimeFieldsValue;

	/**
	 * loadFields is read by ajaxCallback to route responses and by showError to choose between the
	 * error panel and a toast.
	 */
	private boolean loadFields, enableCountry, enableRegion,
			serverPostDataStatus;
	private Field countryField, regionField;
	private String defaultCountryName, defaultRegionName, defaultCountryCode,
			defaultRegionId, locationFetchUrl, saveProfileUrl;
	private String serverMessage;

	private CountryLevelSpinner countryLevelSpinner;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_profile_layout);

		// initData must run first because fetchProfileData needs requestUrl, and initUi must run
		// before it because showError touches the loading and error layouts.
		initData();
		initUi();
		fetchProfileData();

	}

	private void initData() {
		mAQueryAsyncTask = new AqueryAsyncTask(this); // Aquery Object
		runtimeUiFields = new RuntimeUiFields(this, true);
		runtimeFieldsValue = new RuntimeFieldsValue(true);

		// Each URL is the shared base URL followed by the path the application returns for the
		// given key.
		requestUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("edit_profile");
		locationFetchUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("location_fetch");
		saveProfileUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("save_profile");

		// Only the exact setting value "1" enables a part; any other value disables it.
		// createAndLoadFields then forces that field's displayInfo to 0.
		enableCountry = lbApplication.getSettings("core_enable_country")
				.equals("1");
		enableRegion = (lbApplication.getSettings("core_enable_region")
				.equals("1")) ? true : false;

		// These stored user values are passed unchanged to createLocationField as the starting
		// country and region.
		defaultCountryName = (String) lbApplication
				.getUserInfo("u_countryName");
		defaultCountryCode = (String) lbApplication.getUserInfo("u_countryId");
		defaultRegionName = (String) lbApplication.getUserInfo("u_regionName");
		defaultRegionId = (String) lbApplication.getUserInfo("u_regionId");

	}

	private void initUi() {

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtErrorLoading = (TextView) findViewById(R.id.txt_error_loading);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		txtErrorLoadingMessage = (TextView) findViewById(R.id.txt_error_loading_message);

		btnSaveProfile = (Button) findViewById(R.id.btn_save_profile);
		btnSaveProfile.setOnClickListener(btnSaveProfileClickListener);

		layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) findViewById(R.id.layout_error_loading);
		layoutDynamicFieldsDisplay = (LinearLayout) findViewById(R.id.layout_dynamic_fields_display);

		scrollViewFieldsLayout = (ScrollView) findViewById(R.id.scrollview_fields_layout);
	}

	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Retry swaps the panels back and refetches; fetchProfileData sets loadFields again,
			// so the new response goes to displayFields.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);

			fetchProfileData();

		}
	};

	private View.OnClickListener btnSaveProfileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The map created here is replaced on the next step by the one getFormFields returns.
			// The location values and the token are then added on top of it.
			postFormFields = new HashMap<String, Object>();

			layoutLocation = (LinearLayout) layoutDynamicFieldsDisplay
					.findViewWithTag("location");

			runtimeFieldsValue.initPostFields();
			postFormFields = runtimeFieldsValue
					.getFormFields(layoutDynamicFieldsDisplay);
			postFormFields.putAll(runtimeFieldsValue
					.getLocation(layoutLocation));
			postFormFields.put("token", userToken);

			// postFieldsOk is read only after initPostFields, getFormFields and getLocation have
			// run; when it is false nothing is sent.
			if (runtimeFieldsValue.postFieldsOk)
				saveProfile();
		}
	};

	private void fetchProfileData() {

		// The flag is set before the network check so that a missing connection is shown in the
		// error panel rather than as a toast.
		loadFields = true;

		if (isNetworkAvailable()) {

			requestParams = new HashMap<String, Object>();
			requestParams.put("token", userToken);

			mAQueryAsyncTask.async_post(requestUrl, requestParams,
					ajaxCallback);
		} else {
			showError(getString(R.string.no_internet_connection));
		}

	}

	private void saveProfile() {
		if (isNetworkAvailable()) {

			// Only the save shows a progress dialog, but the callback hides the dialog on every
			// response, including the form load.
			showProgressDialog(getString(R.string.loading_));

			mAQueryAsyncTask.async_post(saveProfileUrl, postFormFields,
					ajaxCallback);

		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>() {

		@Override
		public void callback(String url, JSONObject jsonObject, AjaxStatus status) {

			hideProgressDialog();

			// A null JSON object means no usable response. showError then uses the panel or a
			// toast depending on which request was pending.
			if (jsonObject == null) {
				showError(getString(R.string.error_loading_page));
				return;
			} else if (loadFields) {

				displayFields(jsonObject);

			} else {

				updateProfile(jsonObject);

			}

		}

	};

	@Override
	public void showActionbarProgress(boolean showActionbarProgress) {

	}

	private void displayFields(JSONObject jsonObject) {

		layoutLoading.setVisibility(View.GONE);
		scrollViewFieldsLayout.setVisibility(View.VISIBLE);

		try {

			fieldsArrayList = LbJsonParser.parseFormFields(jsonObject);
			createAndLoadFields();

		} catch (JSONException e) {
			e.printStackTrace();

			showError(getString(R.string.error_loading_page));
		}

		// Clearing the flag here sends every later response to updateProfile; after a parse error
		// showError has already cleared it.
		loadFields = false;
	}

	private void updateProfile(JSONObject jsonObject) {

		try {

			// obtain the status and message
			serverPostDataStatus = jsonObject.getBoolean("status");
			// A missing status, message, image or username key throws JSONException and is
			// reported as an update error toast, since loadFields is false by now.
			serverMessage = jsonObject.getString("message");

			showToast(serverMessage);

			if (serverPostDataStatus) {

				// getting user updated image and name
				String userImage = jsonObject.getString("image");
				String userName = jsonObject.getString("username");

				// storing user updated image and name
				lbApplication.storeUserInformation("userImage", userImage);
				lbApplication.storeUserInformation("actualname", userName);

				// profileImageView is set only when the form contained an image field. A non-empty
				// returned image resets both tags to an empty string, while an empty one sets the
				// inner image view's tag to null.
				if (profileImageView == null) {
					// the form has no image field, so there are no tags to reset
				} else if (userImage.length() > 0) {
					// Cancelling former selected tags
					profileImageView.setTag("");
					profileImageView.getImageView().setTag("");

				} else {
					profileImageView.getImageView().setTag(null);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.an_error_has_occurred_while_updating));
		}
	}

	private void createAndLoadFields() {

		for (Field mField : fieldsArrayList) {
			// Country and region are not built as ordinary views. If several fields of one type
			// appear, the last one is kept, and a type that never appears stays null.
			if (mField.type.equals("country")) {// Location fields country field

				if (!enableCountry || mField.displayInfo == 0)
					mField.displayInfo = 0;
				countryField = mField;

			} else if (mField.type.equals("region")) {// Location fields region
														// field

				if (!enableRegion || mField.displayInfo == 0)
					mField.displayInfo = 0;
				regionField = mField;

			} else {
				// getRuntimeView may return null, and such fields are skipped. For an image field
				// the RemovableImageView is looked up inside the returned LinearLayout.
				View mView = runtimeUiFields.getRuntimeView(mField);

				if (mView != null) {
					layoutDynamicFieldsDisplay.addView(mView);

					if (mField.type.equals("image")) {
						profileImageView = (RemovableImageView) ((LinearLayout) mView)
								.findViewById(R.id.removable_imageview);
					}
				}
			}
		}

		// Creating the location field View
		countryLevelSpinner = new CountryLevelSpinner(this,
				dbManager, locationFetchUrl);
		// The spinner is created even when both location fields are null; its view is added only
		// if locationView is non-null, with a 10-pixel top margin and the edit box background.
		countryLevelSpinner.createLocationField(countryField, regionField,
				defaultCountryCode, defaultCountryName, defaultRegionId,
				defaultRegionName);

		View mView = countryLevelSpinner.locationView;
		if (mView != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lp.topMargin = 10;

			mView.setLayoutParams(lp);

			mView.setBackgroundResource(R.drawable.editbox_background);

			layoutDynamicFieldsDisplay.addView(mView);
		}
	}

	private void showError(String errMsg) {
		if (loadFields) {

			// Negating a flag known to be true sets it to false, so a second error after this one
			// becomes a toast.
			loadFields = !loadFields;

			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);

			txtErrorLoadingMessage.setText(errMsg);

		} else {
			showToast(errMsg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is forwarded without checking the request code.
		runtimeUiFields.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button finishes the activity; the superclass is still called for every
			// item.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onProgressDialogCancel() {
		super.onProgressDialogCancel();
	}

}
