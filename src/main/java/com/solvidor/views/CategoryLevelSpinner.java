package com.solvidor.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.PostAd;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.Category;
import com.solvidor.utils.Field;
import com.solvidor.utils.FieldOption;
import com.solvidor.utils.GeneralUtil;
import com.solvidor.widget.ToolTipPopUp;
import com.solvidor.widget.adapters.CategorySpinnerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryLevelSpinner {

	private Context context;
	private GeneralResponder responder;
	private LayoutInflater mInflater;
	private DatabaseManager dbManager;
	private AqueryAsyncTask mAqueryAsyncTask;
	private RuntimeUiFields mRuntimeUiFields;
	private LinearLayout layoutCategories;
	public View categoryLayout;
	private CategorySpinnerAdapter customSpinnerAdapter;
	private ImageView imgIndicatorInputOk;
	private ImageView imgIndicatorInputError;
	private AjaxCallback<JSONObject> categoryFetchCallback;
	private TextView txtTitle;
	private ArrayList<Category> categoriesList;
	private Category selectedCategory;
	private boolean isRootCategoryLoaded;
	private boolean isCategoryAdded;
	private int userAccessLevel;
	private String categoryFetchUrl;
	private LinearLayout layoutExtraFieldsDisplay;
	private boolean showAdType; // if set, "adType" fields are displayed as a
								// drop down
	private boolean showCondition;
	private boolean showExtraFields;
	private int intToDpi_5;

	public CategoryLevelSpinner(Context context,
			RuntimeUiFields mRuntimeUiFields, DatabaseManager dbManager,
			LinearLayout layoutExtraFieldsDisplay, String pCategoryFetchUrl,
			int pUserAccessLevel) {
		this.context = context;
		this.dbManager = dbManager;
		this.userAccessLevel = pUserAccessLevel;
		this.categoryFetchUrl = pCategoryFetchUrl;
		this.layoutExtraFieldsDisplay = layoutExtraFieldsDisplay;
		// The context must implement GeneralResponder, or this cast throws ClassCastException.
		responder = (GeneralResponder) context;
		mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		categoryLayout = mInflater.inflate(
				R.layout.runtime_category_layout, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) (5 * context.getResources().getDisplayMetrics().density);

		categoryLayout.setLayoutParams(lp);

		initUi();
		mAqueryAsyncTask = new AqueryAsyncTask(context);
		this.mRuntimeUiFields = mRuntimeUiFields;

		// 5dp in pixels, e.g. density 2.0 gives 10px; used as the sub-spinner top margin and the
		// group title padding.
		intToDpi_5 = (int) (5 * context.getResources().getDisplayMetrics().density);

	}

	private void initUi() {
		layoutCategories = (LinearLayout) categoryLayout
				.findViewById(R.id.category_layout);
		txtTitle = (TextView) categoryLayout
				.findViewById(R.id.txt_field_title);
		txtTitle.setText("Category*");
		imgIndicatorInputOk = (ImageView) categoryLayout
				.findViewById(R.id.img_indicator_input_ok);
		imgIndicatorInputError = (ImageView) categoryLayout
				.findViewById(R.id.img_indicator_input_error);
		// mRuntimeUiFields is assigned after initUi, but the listener only reads it on click, by
		// which time it is set.
		imgIndicatorInputError.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToolTipPopUp toolTip = new ToolTipPopUp(context,
						context.getString(R.string.you_must_select_a_category));
				toolTip.show(v);
				mRuntimeUiFields.toolTip = toolTip;
			}
		});
	}

	/**
	 * calls spinner for the first time
	 * 
	 */
	public void loadCategory() {
		CustomIcsSpinner rootCategorySpinner = new CustomIcsSpinner(context);
		// Id "0" with isLastChild true makes this placeholder neither fetch children nor load
		// extra fields when selected.
		if (selectedCategory == null) { // the form is opened first time, not in
										// edit or
										// re-login state
			selectedCategory = new Category();
			selectedCategory.id = "0";
			selectedCategory.name = context.getString(R.string._select_);
			selectedCategory.isLastChild = true;
		}
		categoriesList = new ArrayList<Category>();
		categoriesList.add(selectedCategory);
		customSpinnerAdapter = new CategorySpinnerAdapter(context,
				R.id.txt_spinner_text, categoriesList);
		rootCategorySpinner.setAdapter(customSpinnerAdapter);
		layoutCategories.addView(rootCategorySpinner);
		// Runs before the listener is attached.
		checkIfDataExists("0"); // checks if categories exists(in database) with
								// category id as 0
		rootCategorySpinner
				.setOnItemSelectedListener(onCategorySpinnerItemSelected);
	}

	/**
	 * Sets up the selected category for edit from a node in the form
	 * "id#name"
	 * 
	 * @param categoryNode
	 * @param hasPrice
	 * @param editExtraFieldsMap
	 */
	public void setUpDataForEdit(String categoryNode,
			String hasPrice, HashMap<String, ArrayList<Field>> editExtraFieldsMap) {
		// E.g. "12#Cars" gives id "12" and the name current_ + "Cars"; the split is at the first
		// '#'. Without a '#', nothing changes. Only takes effect if called before loadCategory.
		if (categoryNode.length() > 0 && categoryNode.contains("#")) {
			int splitIndex = categoryNode.indexOf("#");
			selectedCategory = new Category();
			selectedCategory.id = categoryNode.substring(0, splitIndex);
			selectedCategory.name = context.getString(R.string.current_)
					+ categoryNode.substring(splitIndex + 1);
			selectedCategory.extraFieldsMap = editExtraFieldsMap;
			// Any value other than "1" means no price; hasPrice must not be null.
			selectedCategory.hasPrice = hasPrice.equals("1");
			selectedCategory.isLastChild = true;
		}
	}

	/**
	 * checks if list of categories exists in the db if not calls the server to
	 * get the list of categories
	 */
	private void checkIfDataExists(String id) {
		ArrayList<Category> categoriesList = dbManager
				.fetchChildrenOfCategory(id);
		// A list of exactly one item also goes to the server.
		if (categoriesList.size() > 1) // we check here for more than 1 item to
										// proceed bcoz we display select as
										// first item by default so we need more
										// than 1 item in the list to display it
			populateList(categoriesList);
		else
			fetchCategoriesFromServer(id);
	}

	/**
	 * populates the spinner list with categories
	 * 
	 * @param categoriesList
	 */
	private void populateList(ArrayList<Category> categoriesList) {

		// Filters the given list in place, so the caller's list loses categories above the user's
		// access level.
		Iterator<Category> categoryAccessIterator = categoriesList.iterator();
		while (categoryAccessIterator.hasNext()) {
			Category category = categoryAccessIterator.next();
			if (category.accessLevel > userAccessLevel)
				categoryAccessIterator.remove();
		}
		if (isRootCategoryLoaded) // if root category was loaded before, then
									// create a child category spinner and load
									// categories
			addSubCategorySpinner(categoriesList);
		else {
			isRootCategoryLoaded = true;
			// The first load appends to the root list after the placeholder already there.
			this.categoriesList.addAll(categoriesList);
			customSpinnerAdapter.setArrayList(this.categoriesList);
			customSpinnerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * after loading root category, add child categories at next level
	 * 
	 * @param categoriesList
	 *            : list of categories
	 */
	private void addSubCategorySpinner(ArrayList<Category> categoriesList) {
		Category category = new Category();
		category.name = context.getString(R.string._select_);
		category.id = "0";
		category.isLastChild = true;
		// Index 0 holds the placeholder, so a new spinner starts on an item that triggers no fetch
		// and no extra fields.
		categoriesList.add(0, category);
		CustomIcsSpinner subCategorySpinner = new CustomIcsSpinner(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin =intToDpi_5;
		subCategorySpinner.setLayoutParams(lp);
		layoutCategories.addView(subCategorySpinner);
		// customSpinnerAdapter now refers to the newest spinner's adapter; progress display and
		// later updates go to it.
		customSpinnerAdapter = new CategorySpinnerAdapter(
				context, R.id.txt_spinner_text, categoriesList);
		subCategorySpinner.setAdapter(customSpinnerAdapter);
		subCategorySpinner
				.setOnItemSelectedListener(onCategorySpinnerItemSelected);
	}

	/**
	 * gets all the list of categories from server partially(one level at a
	 * time)
	 */
	private void fetchCategoriesFromServer(String id) {
		if (responder.isNetworkAvailable()) {
			customSpinnerAdapter.showHideProgressInformation(true);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("catId", id);
			// Only the newest request's callback is kept in categoryFetchCallback.
			if (categoryFetchCallback != null)
				categoryFetchCallback.abort();
			categoryFetchCallback = getCallback();
			mAqueryAsyncTask.async_post(categoryFetchUrl, params,
					categoryFetchCallback);
		} else
			responder.showToast(context.getResources().getString(
					R.string.no_internet_connection));
	}

	/**
	 * gets the call back of the fetch categories from server and parses the
	 * response
	 */
	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObject,
					AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != categoryFetchCallback)
					return;
				// Cleared first, so a later fetch does not touch a callback that has already
				// finished.
				categoryFetchCallback = null;
				customSpinnerAdapter.showHideProgressInformation(false);
				// On a null response only a toast shows and no spinner is added.
				if (jsonObject != null) {
					loadSubCategories(jsonObject.toString());
				} else
					responder
							.showToast(context.getResources().getString(
									R.string.error_loading_page));
			};

		};
	}

	private void loadSubCategories(String jsonString) {
		try {
			storeSubCategories(LbJsonParser.parseCategoryChildren(jsonString));
		} catch (JSONException e) {
			// On a parse failure no spinner is added, progress is already hidden, and the toast of
			// a failed request shows.
			e.printStackTrace();
			responder.showToast(context.getResources().getString(R.string.error_loading_page));
		}
	}

	/**
	 * store sub categories in database
	 * 
	 * @param subCategoriesList
	 *            : list of categories to be stored
	 */
	private void storeSubCategories(ArrayList<Category> subCategoriesList) {
		// Every category must have a non-null extraFieldsMap. Rows are stored before access
		// filtering, so the database keeps all categories and a later selection of the same parent
		// is served by checkIfDataExists.
		for (Category category : subCategoriesList) {
			dbManager.storeCategoryItem(category);
			if (category.extraFieldsMap.size() > 0)
				try {
					dbManager.storeExtraFieldsArrayList(category.id,
							GeneralUtil.convertObjectToByteArray(category
									.extraFieldsMap));
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		populateList(subCategoriesList);
	}

	/**
	 * selection listener which listens to the changes made in any of the
	 * spinners. removes the further views accordingly, and handle the item
	 * selection listener;
	 */
	private IcsAdapterView.OnItemSelectedListener onCategorySpinnerItemSelected = new IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parentView,
				View selectedItemView, int position, long id) {
			// Drops every spinner below the changed one before the new selection is read, so
			// deeper levels always match the current path.
			removeViews(layoutCategories.indexOfChild(parentView)); // passes
																	// index of
																	// parent
			layoutExtraFieldsDisplay.removeAllViews();
			selectedCategory = (Category) parentView.getSelectedItem();

			// The placeholder leaves the price field as it is.
			if (context instanceof PostAd
					&& !selectedCategory.id.equals("0"))
				((PostAd) context).showHidePriceField(selectedCategory
						.hasPrice);

			if (!selectedCategory.isLastChild) {
				customSpinnerAdapter.progress = (ProgressBar) parentView
						.findViewById(R.id.progressBar);
				customSpinnerAdapter.txtLoading = (TextView) parentView
						.findViewById(R.id.txt_loading);
				checkIfDataExists(selectedCategory.id);
			} else if (!selectedCategory.id.equals("0")) {
				// Stays false until one second after the fields are added.
				mRuntimeUiFields.isFormFieldLoaded=false;
				createAndLoadExtraFields(selectedCategory.extraFieldsMap);
			}
			checkValidation();
		}

		@Override
		public void onNothingSelected(IcsAdapterView<?> parentView) {
		}
	};

	/**
	 * removes the views below the category which has to be removed
	 * 
	 * @param indexToRemovefrom
	 *            : index of the category spinner which has to be removed along
	 *            with the content in it
	 */
	private void removeViews(int indexToRemovefrom) {
		// Keeps the spinner at the index and those above, e.g. 4 children and index 1 remove
		// indices 2 and 3.
		int childCount = layoutCategories.getChildCount();
		int start = indexToRemovefrom + 1;
		int count = childCount - start;
		layoutCategories.removeViews(start, count);
	}

	/**
	 * create and load extra fields
	 */
	private void createAndLoadExtraFields(
			HashMap<String, ArrayList<Field>> extraFieldsMap) {

		// A null map adds nothing, and isFormFieldLoaded is left false.
		if (extraFieldsMap != null) {
			for (Map.Entry<String, ArrayList<Field>> extraFieldsGroup : extraFieldsMap
					.entrySet()) {
				int tmpFieldsCount = 0;
				String extraFieldGroupName = extraFieldsGroup.getKey();
				ArrayList<Field> extraFieldsGroupList = extraFieldsGroup
						.getValue();
				TextView txtExtraFieldGroupName = new TextView(context);
				txtExtraFieldGroupName
						.setTextAppearance(context,
								R.style.AdDetailTitleTextStyle);
				txtExtraFieldGroupName.setTextSize(13);
				txtExtraFieldGroupName.setPadding(0, intToDpi_5, 0, 0);
				txtExtraFieldGroupName.setTextColor(context.getResources()
						.getColor(R.color.post_form_extra_field_group_text_color));
				txtExtraFieldGroupName.setText(extraFieldGroupName);

				// This group is shown even when showExtraFields is false. Its title goes at index
				// 0 and its fields at 1, 2, …, so it sits above the other groups whatever the map
				// order.
				if (extraFieldGroupName.equals("More Fields")) {
					layoutExtraFieldsDisplay.addView(txtExtraFieldGroupName,0);
					for (int i = 0; i < extraFieldsGroupList.size(); i ++) {
						Field mField = extraFieldsGroupList.get(i);

						ArrayList<FieldOption> mFieldOptionsList = mField
								.fieldOptions;
						Iterator<FieldOption> fieldsIterator = mFieldOptionsList
								.iterator();
						// Removes options from the shared Field, so the stored extraFieldsMap
						// itself loses them.
						while (fieldsIterator.hasNext()) {
							FieldOption mFieldOption = fieldsIterator.next();
							if (mFieldOption.access > userAccessLevel)
								fieldsIterator.remove();
						}
						// The type change stays on the Field, so later loads of the same map
						// already see "select".
						if (mField.type.equals("adType") && showAdType)
							mField.type = "select"; // we need to display all
														// the adtypes in it
														// hence making "select"
														// from this fitl doesn't
														// create any problem
						else if (mField.type.equals("condition")
								&& showCondition)
							mField.type = "select"; // same as above

						View mView = mRuntimeUiFields.getRuntimeView(mField);
						if (mView != null) {
							tmpFieldsCount++;
							layoutExtraFieldsDisplay.addView(mView,
									tmpFieldsCount);
						}
					}
					
					if (tmpFieldsCount==0)
						layoutExtraFieldsDisplay.removeView(txtExtraFieldGroupName);
				} else if(showExtraFields) {
					layoutExtraFieldsDisplay.addView(txtExtraFieldGroupName);
					for (Field mField : extraFieldsGroupList) {
						// Other groups filter whole fields by access, not their options, and are
						// appended after what is already shown.
						if (mField.access <= userAccessLevel) {
							View mView = mRuntimeUiFields
									.getRuntimeView(mField);
							if (mView != null) {
								layoutExtraFieldsDisplay.addView(mView);
								tmpFieldsCount++;
							}
						}
					}
					
					// A group title with no field views under it is removed.
					if (tmpFieldsCount==0)
						layoutExtraFieldsDisplay.removeView(txtExtraFieldGroupName);
				}
			}
			layoutExtraFieldsDisplay.setVisibility(View.VISIBLE);
			layoutExtraFieldsDisplay.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mRuntimeUiFields.isFormFieldLoaded=true;
				}
			}, 1000);
		}
	}

	/**
	 * check the validation of the category list. not empty;
	 */
	private void checkValidation() {
		// The first call only sets the flag, so no indicator shows after the first selection
		// event. After that, the check passes only for a leaf that is not the placeholder.
		if (isCategoryAdded)
			if (selectedCategory.isLastChild
					&& !selectedCategory.id.equals("0")) {
				imgIndicatorInputError.setVisibility(View.GONE);
				imgIndicatorInputOk.setVisibility(View.VISIBLE);
			} else {
				imgIndicatorInputError.setVisibility(View.VISIBLE);
				imgIndicatorInputOk.setVisibility(View.GONE);
			}
		else
			isCategoryAdded = true;

	}

	/**
	 * Each flag defaults to false; it only affects extra fields built after this call.
	 */
	public void initFieldParams(boolean showAdType, boolean showCondition,
			boolean showExtraFields) {
		this.showAdType = showAdType;
		this.showCondition = showCondition;
		this.showExtraFields = showExtraFields;
	}
}
