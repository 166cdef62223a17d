package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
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
import com.solvidor.utils.PackageItem;
import com.solvidor.utils.RuntimeFieldsValue;
import com.solvidor.views.CategoryLevelSpinner;
import com.solvidor.views.CountryLevelSpinner;
import com.solvidor.views.CustomIcsSpinner;
import com.solvidor.views.PackageFieldManager;
import com.solvidor.views.RuntimeUiFields;
import com.solvidor.widget.ToolTipPopUp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This activity is used for creating as well as editing ads.
 * 
 * It fetches the form fields from the server and displays them.
 * Displays packages selection to the user if posting scheme is set to pay per package
 * 
 * lbFields => custom dynamic fields loaded from server.
 * 
 * 
 */
public class PostAd extends ListbingoActivity implements GeneralResponder{

	private ToolTipPopUp displayedErrorToolTip;
	private Button btnPostAd;
	private CategoryLevelSpinner categoryLevelSpinner;
	private CountryLevelSpinner countryLevelSpinner;
	
	private LinearLayout layoutLoading;
	private LinearLayout layoutErrorLoading;
	private LinearLayout layoutDynamicFieldsDisplay;
	private LinearLayout layoutExtraFieldsDisplay;
	private LinearLayout layoutLocation;
	private LinearLayout layoutPackage;
	private LinearLayout layoutCategories;
	private LinearLayout layoutPrice;
	
	private TextView txtErrorLoading;
	private TextView txtErrorLoadingMessage;

	/**
	 * The height difference between a views height and it's root view gives us the height of the softkeyboard
	 */
	private int heightDiff;
	private String adId;
	private String postAdUrl;
	private String requestPostFieldsUrl;
	private String numOfImagesPerPost;
	private String categoryFetchUrl;
	private String locationFetchUrl;
	private String defaultCountryName;
	private String defaultRegionName;
	
	private boolean loadPostForm;
	private boolean enableCountry;
	private boolean enableRegion;
	
	/**
	 * Variables for storing posting scheme related info
	 * from the server
	 */
	private int postingScheme;
	private ArrayList<PackageItem> packagesInfoList;
	
	/**
	 * Variables for storing category/extra fields states
	 * evaluated from the server
	 */
	private boolean showExtraFields;
	private boolean showCondition;
	private boolean showAdType;
	
	private Field countryField;
	private Field regionField;
	private Field categoryField;
	private ArrayList<Field> fieldsArrayList;
	private HashMap<String, ArrayList<Field>> editExtraFieldsMap;
	
	private RuntimeUiFields runtimeUiFields;
	private RuntimeFieldsValue runtimeFieldsValue; 
	private AqueryAsyncTask mAQueryAsyncTask;
	
	/**
	 * The post form fields
	 */
	private HashMap<String, Object> postFormFields;
	private HashMap<String, Object> requestParams;
	
	private ScrollView scrollViewFieldsLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_ad_layout);

		initData();
		initUi();
		setUpListeners();
		
		fetchPostFormData();
		initSoftKeyboardState();
	}

	/**
	 * Resolves the request URLs, settings and user defaults once, and normalises a missing "adId"
	 * extra to "0". Everywhere else "0" means posting a new ad and any other value means editing.
	 */
	private void initData(){
		requestPostFieldsUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("post_ad_form"); 
		postAdUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("save_post_form");
		locationFetchUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("location_fetch");
		categoryFetchUrl = DataHolder.MAIN_REQUEST_URL + lbApplication.getRequestUrl("category_fetch");
		// Compares with "1", so any other setting value, including an empty one, disables the
		// country field.
		enableCountry = lbApplication.getSettings("core_enable_country").equals("1");
		enableRegion = lbApplication.getSettings("core_enable_region").equals("1");
		defaultCountryName = (String)lbApplication.getUserInfo("u_countryName");
		defaultRegionName = (String)lbApplication.getUserInfo("u_regionName");
		adId = getIntent().getStringExtra("adId");

		if (adId == null) {
			adId = "0";
		}
		
		runtimeUiFields = new RuntimeUiFields(this, true);
		runtimeFieldsValue = new RuntimeFieldsValue(true);
		mAQueryAsyncTask = new AqueryAsyncTask(this);
	}
	
	private void initUi(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		layoutLoading = (LinearLayout)findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout)findViewById(R.id.layout_error_loading);
		layoutDynamicFieldsDisplay = (LinearLayout)findViewById(R.id.layout_dynamic_fields_display);
		layoutExtraFieldsDisplay = (LinearLayout)findViewById(R.id.layout_extra_fields_diplay);
		txtErrorLoading = (TextView)findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView)findViewById(R.id.txt_error_loading_message);
		btnPostAd = (Button)findViewById(R.id.btn_post_ad);
		scrollViewFieldsLayout = (ScrollView)findViewById(R.id.scrollview_fields_layout);
	}

	private void setUpListeners(){
		
		txtErrorLoading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutLoading.setVisibility(View.VISIBLE);
				layoutErrorLoading.setVisibility(View.GONE);
				fetchPostFormData();
			}
		});
		
		btnPostAd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//setting up post fields to send back to the server
				runtimeFieldsValue.initPostFields();
				// Later putAll calls overwrite earlier keys. A form field named "id" or "token"
				// would replace the values put here, and extra fields win over dynamic fields with
				// the same key.
				postFormFields = new HashMap<String, Object>();
				postFormFields.put("id", adId);
				postFormFields.put("token", userToken);
				postFormFields.putAll(runtimeFieldsValue.getFormFields(layoutDynamicFieldsDisplay));
				postFormFields.putAll(runtimeFieldsValue.getFormFields(layoutExtraFieldsDisplay));
					
				// These layouts are found by tag only after the form has loaded, so each stays
				// null when its section was never built.
				if (layoutLocation != null) {
					postFormFields.putAll(runtimeFieldsValue.getLocation(layoutLocation));
				}
				if (layoutPackage != null) {
					postFormFields.putAll(runtimeFieldsValue.getSelectedPackageInfo(layoutPackage));
				}
					
				if (layoutCategories!= null) {
					postFormFields.putAll(runtimeFieldsValue.getCategory(layoutCategories));
				}
				// isShown() also checks ancestors, so a price hidden through showHidePriceField or
				// a hidden parent is left out of the post.
				if (layoutPrice != null && layoutPrice.isShown()) {
					postFormFields.putAll(runtimeFieldsValue.getPrice(layoutPrice));
				}
			
				// Read only after every getter above has run on this pass, so it reflects all
				// collected sections.
				if (runtimeFieldsValue.postFieldsOk) {
					showProgressDialog(getString(R.string.saving_ad_));
					mAQueryAsyncTask.async_post(postAdUrl, postFormFields, postAjaxCallback);
				}else {
					showToast(getString(R.string.some_of_the_form_fields_are_missing_or_incorrect));
				}
			}
		});
	}
	
	private void fetchPostFormData(){
		// The callback below serves both the form fetch and the save request, and this flag
		// decides which one a response belongs to. It must be set before the request starts.
		loadPostForm = true;
		
		if (isNetworkAvailable()) {
			requestParams = new HashMap<String, Object>();
			requestParams.put("token", userToken);
			requestParams.put("adId", adId);
			
			mAQueryAsyncTask.async_post(requestPostFieldsUrl, requestParams, postAjaxCallback);
		}else {
			showError(getString(R.string.no_internet_connection));
		}
	}
	
	private void initSoftKeyboardState() {

		scrollViewFieldsLayout.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {

			@Override
			public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				
				dismissToolTipIfOpen();
			}
		}); 
		
		((View)scrollViewFieldsLayout.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				
				// Subtracts the scroll view's height from the root view's height. When the
				// keyboard covers the lower part of the window, the scroll view shrinks and the
				// difference grows. For example, a 1920 px root with a 1100 px scroll view gives
				// 820.
				heightDiff = ((View) scrollViewFieldsLayout.getParent()).getRootView().getHeight()- scrollViewFieldsLayout.getHeight();
				
				// 100 is a raw pixel threshold, so small differences from the action bar and other
				// fixed views are ignored.
				if (heightDiff > 100) {
					//a large height difference means the soft keyboard is shown, hide tooltip if open
					dismissToolTipIfOpen();
				}

			}
		});
	}
	
	/**
	 * The server will return an answer containing following parameters
	 * <ul>
	 * <li>status: 1 if ad successfully posted or edited, 2 payment is expected
	 * for package posting accounts, 3 to indicate ad posted but will be approved after payment
	 * <li>message  : the message to be displayed 
	 * <li>cartDetails:details about payment to be made. They will be passed to the payment activity
	 * @param serverAnswer
	 */
	private void adPostStatus(JSONObject serverAnswer) {

		// If "status" is missing or not an int, parsing stops there and message stays empty. The
		// status then stays 0, and no branch below matches, so the activity stays open after an
		// empty toast.
		int postStatus = 0;
		String message = "",cartDetails = "";
		try {
			postStatus = serverAnswer.getInt("status");
			message = serverAnswer.getString("message");
			if (serverAnswer.has("cartDetails")) {
				cartDetails = serverAnswer.getString("cartDetails");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

		showToast(message);
		if (postStatus == 1) {
			// An edit returns RESULT_OK to the caller, a new ad opens MyAds, and a user who is not
			// logged in is sent to ItemBrowse. All three then finish.
			if(lbApplication.isUserLoggedIn()){
				if (!adId.equals("0")) {
					setResult(RESULT_OK);
				}else {
					startActivity(new Intent(this, MyAds.class));
				}
			}else{
				startActivity(new Intent(this,ItemBrowse.class));
			}
			finish();
		}else if (postStatus == 2){
			//payment is expected. open the payment activity
			Intent paymentIntent = new Intent(this, AvailablePackages.class);
			// The value 2 for "from" and the cart details are passed through for AvailablePackages
			// to read.
			paymentIntent.putExtra("from", 2);
			paymentIntent.putExtra("cartDetails", cartDetails);
			startActivity(paymentIntent);
			finish();
		}
		//post status 3, means the ad has been posted. it will only be viewable after payment
		else if (postStatus == 3) {
			//just close
			finish();
		}
	}
	
	private AjaxCallback<JSONObject> postAjaxCallback = new AjaxCallback<JSONObject>() {
		
		@Override
		public void callback(String url, JSONObject response,
				AjaxStatus status) {
			// Runs for both request types, so the progress dialog is hidden even when it was never
			// shown for the form fetch.
			hideProgressDialog();
			
			// A null response covers network and parse failures. showError picks between the full
			// error screen and a toast depending on loadPostForm.
			if (response == null) {
				showError(getString(R.string.error_loading_page));
			}else {
				if(loadPostForm){
					//All form fields are fetched and parsed here
					displayFields(response);
				}else{
					//a post was made indicate this to the user
					adPostStatus(response);
				}
			}
		}
	};
	
	/**
	 * Parses the form definition from the server and inflates the lbFields
	 *
	 * @param fieldDefs
	 */
	private void displayFields(JSONObject fieldDefs){
		layoutLoading.setVisibility(View.GONE);

		try {
			// A response without "authorised" is treated as a failed load. An explicit false
			// closes the screen with an access-denied toast.
			if (fieldDefs.has("authorised")) {
				if (fieldDefs.optBoolean("authorised", false)) {
					postingScheme = fieldDefs.getInt("postingScheme");
					showAdType = fieldDefs.optBoolean("showAdtype", false);
					showCondition = fieldDefs.optBoolean("showCondition", false);
					showExtraFields = fieldDefs.optBoolean("showExtrafield", false);
					
					// Package selection applies only to new ads. Edits keep the image count from
					// the form's image field.
					if (postingScheme == DataHolder.SCHEME_SUBSCRIPTION_BASED && adId.equals("0")) {
						//this is a package posting menu, load packages
						//load package selection UI
						//check that there are packages the user can choose from
						packagesInfoList = LbJsonParser.parseUserPackagesList(fieldDefs);
						
						// With no usable package, the form cannot be filled, so the user is sent
						// to the package purchase screen instead.
						if (packagesInfoList.size() == 0) {
							//go to payment page
							showToast(getString(R.string.you_don_t_have_a_valid_package));
							startActivity(new Intent(this, AvailablePackages.class));
							finish();
							return;
						}
						
						//the number of images is taken from the first package
						numOfImagesPerPost = packagesInfoList.get(0).numberOfImages;
						loadPackageSelectionField();
					}
					
					fieldsArrayList = LbJsonParser.parseFormFields(fieldDefs);
					editExtraFieldsMap = LbJsonParser.parseExtraFields(fieldDefs);
					
					// Must run after loadPackageSelectionField, because the location and category
					// views are inserted at indexes that depend on whether layoutPackage is set.
					createAndLoadFields();
					//mark the form fields as loaded after a delay
					layoutLoading.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							runtimeUiFields.isFormFieldLoaded = true;
						}
					}, 1000);
					
					scrollViewFieldsLayout.setVisibility(View.VISIBLE);
					// Cleared only after a successful build, so the next response through the
					// shared callback is handled as a save result.
					loadPostForm = false;
				}else {
					postAccessDenied();
				}
			}else {
				showError(getString(R.string.error_loading_page));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}
	
	/**
	 * Creating the view and adding it to parent layouts
	 */
	private void createAndLoadFields(){
		
		View mView;
		
		// Country, region and category are collected here but not inflated. They are built
		// afterwards by their own spinner classes.
		for(Field mField : fieldsArrayList){

			//the status of the country and region fields are controlled
			//within the countrylevelspinner class
			if (mField.type.equals("country")) {
				// Forces the field hidden when the global setting disables it. A server value of 0
				// is kept as it is.
				if (!enableCountry || mField.displayInfo == 0) {
					mField.displayInfo = 0;
				}

				countryField = mField;
				continue;
			}else if (mField.type.equals("region")) {
				if (!enableRegion || mField.displayInfo == 0) {
					mField.displayInfo = 0;
				}

				regionField = mField;
				continue;
			}else if (mField.type.equals("category")) {
				categoryField = mField;
				continue;
			}else if (mField.type.equals("image")) {
				//if posting scheme is pay per package and the posting request
				//is a save(post ad) request(not edit ad)
				if (postingScheme == DataHolder.SCHEME_SUBSCRIPTION_BASED && adId.equals("0")) {
					//number of images for posting will be taken from the selected package info, not the post form fields
				} else {
					// number_of_images_per_post is read from the image field's description. For a
					// new ad under the package scheme, the count set from the first package is
					// kept instead.
					numOfImagesPerPost = mField.fieldDescription.get("number_of_images_per_post");
				}

				//initialise the image fields if any for editing
				runtimeUiFields.initPostFormImageData(numOfImagesPerPost);
			}
			
			if (mField.fieldId.equals("show_contact")) {
				// contact_access must be a numeric string, since Integer.valueOf throws otherwise.
				// The field is skipped for users whose access level is below it.
				int contactShowAccess = Integer.valueOf((String) mField.fieldParams.get("contact_access"));
				if (contactShowAccess > userAccessLevel) {
					//dont show this
					continue;
				}
			}
			
			mView = runtimeUiFields.getRuntimeView(mField);

			if (mView != null) {
				layoutDynamicFieldsDisplay.addView(mView);
			}
		}
		//now that all lbFields except extra fields have been loaded, initialise location spinner
		countryLevelSpinner = new CountryLevelSpinner(this, dbManager, locationFetchUrl);
		countryLevelSpinner.createLocationField(countryField, regionField, countryCode,
				defaultCountryName, regionId, defaultRegionName);
		mView = countryLevelSpinner.locationView;

		if (mView != null) {
			if (layoutPackage != null) {
				// The package view, when present, is the first child, so location goes at index 1
				// and otherwise at index 0.
				layoutDynamicFieldsDisplay.addView(mView, 1);//just below the package view if its defined
			}else {
				layoutDynamicFieldsDisplay.addView(mView, 0);//at first.
			}

		}
		
		if (categoryField != null) {
			
			categoryLevelSpinner = new CategoryLevelSpinner(this, runtimeUiFields, dbManager,
					layoutExtraFieldsDisplay, categoryFetchUrl, userAccessLevel);
			categoryLevelSpinner.initFieldParams(showAdType, showCondition, showExtraFields);
			
			//initialise edit post data if its editing
			if (!adId.equals("0")) {
				categoryLevelSpinner.setUpDataForEdit(categoryField.defaultValue, categoryField.hint, editExtraFieldsMap);
			}
			
			categoryLevelSpinner.loadCategory();
			
			mView = categoryLevelSpinner.categoryLayout;
			
			if (mView != null) {
				if (layoutPackage != null) {
					// Assumes the location view was already inserted above, so category lands
					// right after it.
					layoutDynamicFieldsDisplay.addView(mView, 2); // just below the location
				}else {
					layoutDynamicFieldsDisplay.addView(mView, 1);
				}
			}
			layoutCategories = (LinearLayout)layoutDynamicFieldsDisplay.findViewWithTag("category");
		}
		
		layoutLocation = (LinearLayout)layoutDynamicFieldsDisplay.findViewWithTag("location");
		layoutPrice = (LinearLayout)layoutDynamicFieldsDisplay.findViewWithTag("price");
		
		CustomIcsSpinner currencySpinner;
		if (layoutPrice != null) {
			currencySpinner = (CustomIcsSpinner) layoutPrice.findViewById(R.id.spinner_currency_type);
			currencySpinner.isShown();
		}
	}
	
	private void loadPackageSelectionField(){
		//given a list of packageitems, initialise the spinner
		//and the various views
		PackageFieldManager mPackageFieldManager = new PackageFieldManager(this, runtimeUiFields,layoutDynamicFieldsDisplay, packagesInfoList);
		layoutPackage = mPackageFieldManager.layoutPackage;
	}

	/**
	 * While the form is loading, replaces the form with the retry screen. After that, failures
	 * only raise a toast so the filled-in form is kept. Clearing the flag lets a later response be
	 * treated as a save.
	 */
	private void showError(String errMsg){

		if (loadPostForm) {
			loadPostForm = false;
			layoutLoading.setVisibility(View.GONE);
			scrollViewFieldsLayout.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(errMsg);
		}else {
			showToast(errMsg);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded so results from pickers started by the runtime fields, such as images, reach
		// those fields.
		runtimeUiFields.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void showActionbarProgress(boolean showActionbarProgress) {}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	//Shows or hides the price field
	public void showHidePriceField(boolean showPrice){
		int showPriceValue = showPrice?View.VISIBLE:View.GONE;
		
		// Skips setVisibility when the visibility is already correct, which avoids an extra layout
		// pass.
		if(layoutPrice != null && layoutPrice.getVisibility() != showPriceValue){
			layoutPrice.setVisibility(showPriceValue);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		dismissToolTipIfOpen();
	}
	
	/**
	 * Used to make sure that there are absolutely no tooltips open
	 * whenever the ui layout changes.
	 */
	private void dismissToolTipIfOpen(){
		// Dismisses at most one tooltip per call. The country spinner's tooltip is checked only
		// when the runtime fields' tooltip is not showing.
		displayedErrorToolTip = runtimeUiFields.toolTip;
		
		if (displayedErrorToolTip != null && displayedErrorToolTip.isShowing()) {
			displayedErrorToolTip.dismiss();
		}else if(countryLevelSpinner!=null){
			if (countryLevelSpinner.toolTip !=null && countryLevelSpinner.toolTip.isShowing()) {
				countryLevelSpinner.toolTip.dismiss();
			}
		}
	}

	/**
	 * Notified when a pending request is cancelled
	 */
	@Override
	public void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		// Once the form has loaded, a pending request can only be a save, so the user is warned it
		// may still complete.
		if(!loadPostForm){
			showToast(getString(R.string.ad_saving_is_still_in_progress_));
		}
	}
	
	private void postAccessDenied(){
		String accessStr = "Post";
		if (!adId.equals("0")) {
			accessStr = "Edit";
		}
		
		showToast(accessStr+" access denied");
		finish();
	}
}
