/*
 * A fragment that shows a paged, sortable and searchable list of ads, fetched by POST requests
 * through an `AqueryAsyncTask` and drawn by an `AdsListAdapter` inside a pull-to-refresh list. The
 * arguments set by `newInstance` are read in `onCreate`. `onActivityCreated` then either starts
 * the first fetch or restores the list kept by the hosting `ItemBrowseResponder`. Every request
 * goes through `fetchAdsList`, which builds its parameters from the filter fields and installs a
 * new current callback; replies then flow through `showAdsList` and `addAdsToList`, which merge
 * items, move the page counter and toggle the load-more footer. The flags `isFirstFetch`,
 * `isLoadMore` and `isPullToRefresh` decide which loading view is reset, and the temp fields hold
 * a snapshot so that collapsing the search view can bring the pre-search list back.
 */
package com.solvidor.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.GeneralUtil;
import com.solvidor.widget.CollapsibleSearchView;
import com.solvidor.widget.CustomPopupView;
import com.solvidor.widget.adapters.AdsListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemBrowseFragment extends SherlockFragment {

	private View fragmentView;

	private LayoutInflater mInflater;
	private AqueryAsyncTask query;
	private LinearLayout layoutLoading;
	private LinearLayout layoutErrorLoading;
	private TextView txtErrorLoading;
	private TextView txtErrorLoadingMessage;
	private PullToRefreshListView adsListView;
	private MenuItem collapsibleSearchMenuItem;
	private MenuItem mapActionMenuItem;
	private CollapsibleSearchView searchView;
	private EditText txtSearch;
	private CustomPopupView sortPopUpWindow;
	private RadioGroup rgOrder;
	private RadioGroup rgOrderingType;
	/**
	 * Shared by both radio groups: the tag of the checked button holds the value sent to the
	 * server. A new fetch starts only while the popup is showing, so the check() calls made while
	 * the popup is being built just record the defaults.
	 */
	private RadioGroup.OnCheckedChangeListener onOrderCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
			if (group.getId() == R.id.rg_order_options && checkedRadioButton != null) {
				order = (String) checkedRadioButton.getTag();
			} else if (checkedRadioButton != null && group.getId() == R.id.rg_ordering_type) {
				orderingType = (String) checkedRadioButton.getTag();
			}
			if (sortPopUpWindow.isShowing()) {
				sortPopUpWindow.dismiss();
				fetchAdsWithOrdering(order, orderingType);
			}
		}
	};
	private View listViewFooter;
	private TextView txtLoadMoreView;
	private LinearLayout loadMoreLoadingLayout;

	private AdsListAdapter adsListAdapter;
	private ArrayList<AdItem> adsList;

	private AjaxCallback<JSONObject> adsListFetchCallback;
	private ItemBrowseResponder responder;
	private Context context;

	private DatabaseManager dbManager;
	private boolean isRadiusAddonEnabled;
	private LinearLayout radiusSearchLayout;
	private Button btnRadiusSearch;
	private EditText txtRadiusKeyword;
	private EditText txtRadius;
	private HashMap<String, Object> radiusAddonParams;
	private HashMap<String, String> radiusSearchParams;

	private String requestUrl;
	private String countryCode;
	private String regionId;
	private String categoryId;
	private String categoryName;
	private String searchText;
	private String latitude;
	private String longitude;
	private String address;
	private String radius;
	private String order;
	private String orderingType;
	private String[] orderingOptionsArray;
	private String lastAdId;
	private String radiusMeasurementUnit;

	private Map<String, Object> requestParams;

	/**
	 * Next page number to request: 1 before any data, then raised by one after each non-empty
	 * page; a pull-to-refresh sets it to 2.
	 */
	private int pageCount;

	/**
	 * Taken from "totalPages" of a first or refresh reply; the load-more footer stays while
	 * pageCount is at most this value.
	 */
	private int totalPageCount;

	private boolean isLoadMore;
	private boolean isPullToRefresh;
	private boolean isFirstFetch;
	private boolean isFromGeneralSearch;

	// Temp Data for on search cancelled
	private boolean tempDataSaved;
	/**
	 * Filled only once per search by searchAds (guarded by tempDataSaved) and restored, then
	 * cleared, by onSearchViewCollapsed.
	 */
	private ArrayList<AdItem> tempAdsList;
	private String tempLastAdId;
	private int tempPageCount;
	private int tempTotalPageCount;

	/**
	 * Retry hides the error panel and repeats the request from the current lastAdId.
	 */
	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchAdsList(lastAdId);
		}
	};

	/**
	 * The isLoadMore guard stops a second load-more while one is pending; any other running fetch
	 * is aborted first, so only one reply is current.
	 */
	private View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!isLoadMore) {
				cancelFetchTaskIfRunning();
				txtLoadMoreView.setVisibility(View.GONE);
				loadMoreLoadingLayout.setVisibility(View.VISIBLE);
				isLoadMore = true;
				listViewFooter.setClickable(false);
				fetchAdsList(lastAdId);
			}
		}
	};

	/**
	 * Refresh clears lastAdId, and isPullToRefresh forces page 1 in fetchAdsList, so the list is
	 * rebuilt from the top.
	 */
	private PullToRefreshListView.OnRefreshListener pullToRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			cancelFetchTaskIfRunning();
			isPullToRefresh = true;
			adsListFetchCallback = getCallback();
			lastAdId = null;
			fetchAdsList(lastAdId);
		}
	};

	private AdapterView.OnItemClickListener adItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only real ad rows react, not the footer; the index passed is position minus one
			// because the pull-to-refresh list puts its header row first, matching setSelection(1)
			// elsewhere.
			if (parent.getItemAtPosition(position) != null && parent.getItemAtPosition(position) instanceof AdItem) {
				cancelFetchTaskIfRunning();
				responder.loadAdDetailPage(position - 1, DataHolder.FROM_AD_BROWSE);
			}
		}
	};
	private View sortActionView;

	public static ItemBrowseFragment newInstance(String requestUrl,
			String countryCode, String regionId, String categoryId,
			String categoryName, String searchText, String address,
			String radius, String longitude, String latitude) {
		ItemBrowseFragment fragment = new ItemBrowseFragment();
		Bundle args = new Bundle();
		// These keys must match the ones onCreate reads back, e.g. "catId" for the category.
		args.putString("request_url", requestUrl);
		args.putString("countryCode", countryCode);
		args.putString("regionId", regionId);
		args.putString("catId", categoryId);
		args.putString("categoryName", categoryName);
		args.putString("searchText", searchText);
		args.putString("latitude", latitude);
		args.putString("longitude", longitude);
		args.putString("address", address);
		args.putString("radius", radius);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = getActivity();
		dbManager = DatabaseManager.getInstance(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// One task object serves every request made by this fragment.
		query = new AqueryAsyncTask(context);

		Bundle args = getArguments();
		if (args != null) {
			requestUrl = args.getString("request_url");
			countryCode = args.getString("countryCode");
			regionId = args.getString("regionId");
			categoryId = args.getString("catId");
			categoryName = args.getString("categoryName");
			searchText = args.getString("searchText");
			longitude = args.getString("longitude");
			latitude = args.getString("latitude");
			address = args.getString("address");
			radius = args.getString("radius");
		}
		// A missing category means a general search: category "0", an empty title, the search view
		// opened on the menu, and collapsing it finishes the activity.
		if (categoryId == null) {
			categoryId = "0";
			isFromGeneralSearch = true;
			categoryName = "";
		}
		// The "Ads" title applies only when a category id was given without a name, because the
		// branch above already sets "".
		categoryName = categoryName != null ? categoryName : "Ads";

		initFetchParams();
	}

	/**
	 * Resets paging and ordering to page 1, "created_date", "desc". adsList becomes a new list,
	 * and the adapter keeps the old one until addAdsToList hands it the new one.
	 */
	private void initFetchParams() {
		pageCount = 1;
		lastAdId = null;
		isFirstFetch = true;
		adsList = new ArrayList<AdItem>();
		order = "created_date";
		orderingType = "desc";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.item_browse_fragment_layout,
				container, false);
		layoutLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) fragmentView
				.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView
				.findViewById(R.id.txt_error_loading_message);
		adsListView = (PullToRefreshListView) fragmentView
				.findViewById(R.id.ads_display_listview);

		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		// Whether the radius add-on is on decides if the radius panel is wired and whether radius
		// search parameters are ever sent.
		isRadiusAddonEnabled = dbManager.isAddonEnabled("radius");

		listViewFooter = inflater.inflate(R.layout.listview_footer_layout,
				adsListView, false);
		txtLoadMoreView = (TextView) listViewFooter
				.findViewById(R.id.txt_load_more);
		loadMoreLoadingLayout = (LinearLayout) listViewFooter
				.findViewById(R.id.layout_load_more_loading);

		txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);
		loadMoreLoadingLayout.setOnClickListener(null);
		listViewFooter.setOnClickListener(null);

		// The footer is added before setAdapter so the ListView can host footers, then removed;
		// addRemoveLoadMoreView adds it back once more pages exist.
		adsListView.addFooterView(listViewFooter);
		adsListAdapter = new AdsListAdapter(context, R.layout.ad_item_layout,
				R.id.txt_ad_title, adsList, DataHolder.FROM_AD_BROWSE, isRadiusAddonEnabled);
		adsListView.setAdapter(adsListAdapter);
		adsListView.removeFooterView(listViewFooter);

		adsListView.setOnRefreshListener(pullToRefreshListener);
		adsListView.setOnItemClickListener(adItemOnClickListener);

		getSherlockActivity().getSupportActionBar().setTitle(categoryName);

		if (isRadiusAddonEnabled) {
			radiusSearchLayout = (LinearLayout) fragmentView
					.findViewById(R.id.layout_radius_search);
			btnRadiusSearch = (Button) fragmentView
					.findViewById(R.id.btn_radius_search);
			txtRadiusKeyword = (EditText) fragmentView
					.findViewById(R.id.txt_radius_keyword);
			txtRadius = (EditText) fragmentView.findViewById(R.id.txt_radius);

			radiusAddonParams = dbManager.getAddonParams("radius");
			radiusMeasurementUnit = (String) radiusAddonParams
					.get("measurement_unit");
			// Without a stored unit, "km" is shown in the radius hint, e.g. "Radius(km)".
			radiusMeasurementUnit = radiusMeasurementUnit == null ? "km" : radiusMeasurementUnit;

			txtRadius.setHint(new StringBuilder(getString(R.string.radius_))
					.append('(').append(radiusMeasurementUnit).append(')')
					.toString());

			// The radius button stores the trimmed address and radius; searchAds then adds them to
			// the request together with any search text.
			btnRadiusSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					radiusSearchParams = new HashMap<String, String>();
					String radiusKeyword = txtRadiusKeyword.getText().toString()
							.trim();
					String radius = txtRadius.getText().toString().trim();
					radiusSearchParams.put("address", radiusKeyword);
					radiusSearchParams.put("radius", radius);
					searchAds();
				}
			});
		}

		// The search field is expanded and filled by onPrepareOptionsMenu once the menu exists.
		if (isFromGeneralSearch) {
			if (isRadiusAddonEnabled) {
				// Radius fields are prefilled only when both address and radius came in the
				// arguments.
				if (address != null && radius != null) {
					radiusSearchParams = new HashMap<String, String>();
					radiusSearchParams.put("address", address);
					radiusSearchParams.put("radius", radius);
					txtRadiusKeyword.setText(address);
					txtRadius.setText(radius);
				}
			}
		}

		return fragmentView;
	}

	/**
	 * Builds the sort button for the action bar; its popup is created lazily on the first click
	 * and reused afterwards.
	 */
	private void initActionBar() {
		getSherlockActivity().getSupportActionBar().setTitle(categoryName);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		sortActionView = mInflater.inflate(R.layout.sort_action_btn, null);
		sortActionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sortPopUpWindow == null) {
					createSortPopUpWindow();
				}
				sortPopUpWindow.showAsDropDown(v);
			}
		});
	}

	/**
	 * Each entry of order_options is "label#value", for example "Newest#created_date" gives a
	 * button with text "Newest" and tag "created_date". Entries without '#', or whose split yields
	 * one part, are skipped.
	 */
	private void createSortPopUpWindow() {
		sortPopUpWindow = new CustomPopupView(context);
		View popUpView = mInflater.inflate(R.layout.sort_options_layout, null);
		rgOrder = (RadioGroup) popUpView.findViewById(R.id.rg_order_options);
		rgOrderingType = (RadioGroup) popUpView.findViewById(R.id.rg_ordering_type);
		rgOrder.setOnCheckedChangeListener(onOrderCheckedChangeListener);
		rgOrderingType.setOnCheckedChangeListener(onOrderCheckedChangeListener);
		rgOrderingType.check(R.id.rb_descending);
		orderingOptionsArray = getResources().getStringArray(R.array.order_options);

		for (int i = 0; i < orderingOptionsArray.length; i++) {
			String strOrderOption = orderingOptionsArray[i];
			if (strOrderOption.contains("#")) {
				String[] orderOption = strOrderOption.split("#");
				if (orderOption.length > 1) {
					RadioButton rbOrderOption = new RadioButton(context);
					// Ids come from the array index plus 100, so each generated button gets a
					// distinct id within the group.
					rbOrderOption.setId(i + 100);
					rbOrderOption.setTextColor(getResources().getColor(R.color.ad_list_item_desc_text_color));
					
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT,
							RadioGroup.LayoutParams.WRAP_CONTENT);
					rbOrderOption.setLayoutParams(params);
					rbOrderOption.setText(orderOption[0]);
					rbOrderOption.setTag(orderOption[1]);
					rgOrder.addView(rbOrderOption);
					
					// Checking the "created_date" option mirrors the default order set in
					// initFetchParams.
					if(orderOption[1].equals("created_date")){
						rgOrder.check(rbOrderOption.getId());
					}

					View separator = new View(context);
					separator.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.MATCH_PARENT, 1));
					separator.setBackgroundResource(R.drawable.listview_divider);
					rgOrder.addView(separator);
				}
			}
		}

		sortPopUpWindow.setUpViews(popUpView);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// isFirstFetch stays true until data arrives, and the responder is taken from the host
		// activity here. In the other branch the view is rebuilt and filled from the list the
		// responder kept through setData.
		if (isFirstFetch) {
			responder = (ItemBrowseResponder) context;
			fetchAdsList(lastAdId);
		} else {
			layoutLoading.setVisibility(View.GONE);
			adsListView.setVisibility(View.VISIBLE);

			adsListAdapter.setArrayList(responder.getData());
			adsListAdapter.notifyDataSetChanged();

			addRemoveLoadMoreView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		mapActionMenuItem = menu.findItem(R.id.action_mapview);
		// The map action becomes visible only once there are ads to place.
		if (adsList != null && adsList.size() > 0) {
			mapActionMenuItem.setVisible(true);
		}

		// While a search snapshot exists or this is a general search, the search view is reopened
		// with the current text, without focus.
		if (collapsibleSearchMenuItem != null
				&& (tempDataSaved || isFromGeneralSearch)) {
			collapsibleSearchMenuItem.expandActionView();
			txtSearch.setText(searchText);
			txtSearch.clearFocus();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.item_browse_menu, menu);

		initActionBar();

		menu.findItem(R.id.action_sort).setActionView(sortActionView);

		searchView = new CollapsibleSearchView(getSherlockActivity()
				.getSupportActionBar().getThemedContext(), null);

		// The search item uses id 1, the id findItem looks up below.
		menu.add(0, 1, 5, getSherlockActivity().getString(R.string.search))
				.setIcon(R.drawable.ic_action_search).setActionView(searchView)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		txtSearch = (EditText) searchView.findViewById(R.id.abs__search_src_text);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// A keyboard search sends an empty radius map, so an action-bar search carries
				// only text. Returning false leaves the event to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					radiusSearchParams = new HashMap<String, String>();
					searchAds();
				}
				return false;
			}
		});

		collapsibleSearchMenuItem = menu.findItem(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getSherlockActivity().finish();
			break;
		case R.id.action_mapview:
			responder.loadAdsInMap();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sorting restarts from page 1 behind the full-screen loading view; isFirstFetch makes
	 * addAdsToList clear and reshow the list.
	 */
	public void fetchAdsWithOrdering(String order, String orderingType) {
		cancelFetchTaskIfRunning();
		isFirstFetch = true;

		layoutLoading.setVisibility(View.VISIBLE);
		layoutErrorLoading.setVisibility(View.GONE);
		adsListView.setVisibility(View.GONE);
		
		adsList.clear();

		this.order = order;
		this.orderingType = orderingType;

		lastAdId = null;
		pageCount = 1;
		fetchAdsList(lastAdId);
	}

	/**
	 * Aborting and nulling the callback makes its late reply fail the identity check in
	 * getCallback. The footer or the header is reset according to the mode that was pending.
	 */
	private void cancelFetchTaskIfRunning() {
		responder.showActionbarProgress(false);
		if (adsListFetchCallback != null) {
			adsListFetchCallback.abort();
			adsListFetchCallback = null;
			if (isLoadMore) {
				resetListFooterView();
			} else if (isPullToRefresh) {
				resetListHeaderView();
			}
		}
	}

	private void resetListFooterView() {
		isLoadMore = false;
		loadMoreLoadingLayout.setVisibility(View.GONE);
		txtLoadMoreView.setVisibility(View.VISIBLE);
		listViewFooter.setClickable(true);
	}

	private void resetListHeaderView() {
		// Only called while isPullToRefresh is true, so this toggle sets it back to false.
		isPullToRefresh = !isPullToRefresh;
		adsListView.onRefreshComplete();
	}

	/**
	 * The page is 1 for first or refresh fetches, else pageCount. Search fields are added when
	 * there is text or a non-empty radius map; e.g. "bike" with a radius map sends search=true,
	 * q=bike, address and radius.
	 */
	private void fetchAdsList(String lastAdId) {
		if (responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);

			requestParams = new HashMap<String, Object>();
			requestParams.put("page",
					isPullToRefresh || isFirstFetch ? 1 : pageCount);
			requestParams.put("countryCode", countryCode);
			requestParams.put("regionId", regionId);
			requestParams.put("catId", categoryId);
			requestParams.put("order", order);
			requestParams.put("orderingtype", orderingType);
			requestParams.put("lat", latitude);
			requestParams.put("lng", longitude);
			requestParams.put("lastId", lastAdId);
			if (!searchText.equals("")
					|| (radiusSearchParams != null && radiusSearchParams.size() > 0)) {
				requestParams.put("search", "true");
				requestParams.put("q", searchText);
				if (radiusSearchParams != null)
					requestParams.putAll(radiusSearchParams);
			}

			// Each request gets its own callback, which becomes the only one whose reply is
			// handled.
			adsListFetchCallback = getCallback();
			query.async_post(requestUrl, requestParams, adsListFetchCallback);
		} else {
			showError(getString(R.string.no_internet_connection));
			// With no network an error is shown, and a pending load-more footer is restored so it
			// can be tapped again.
			if (isLoadMore) {
				resetListFooterView();
			}
		}
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != adsListFetchCallback)
					return;
				if (json != null) {
					showAdsList(json);
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void showAdsList(JSONObject jsonString) {
		try {
			ArrayList<AdItem> adsList = LbJsonParser
					.parseAdItemsList(jsonString);

			// Paging data is read only from first or refresh replies; load-more replies keep the
			// earlier lastid and totalPages.
			if (isFirstFetch || isPullToRefresh) {
				lastAdId = jsonString.getString("lastid");
				totalPageCount = Integer.valueOf(jsonString
						.getString("totalPages"));
				
				// Category counts are written to the database only when no search snapshot is
				// held. They come from "totalAds" for this category and from the "childcount" and
				// "parentcount" maps, keyed by category id.
				if(!tempDataSaved && jsonString.has("count")){
					JSONObject countObj = jsonString.getJSONObject("count");
					String totalAds = jsonString.getString("totalAds");
					
					dbManager.updateCategoryCount(categoryId, totalAds);
					
					if(countObj.has("childcount")){
						JSONObject childCountObj = countObj.getJSONObject("childcount");
						
						for(@SuppressWarnings("rawtypes")
						Iterator jsonIterator = childCountObj.keys();jsonIterator.hasNext();) {
							String key = (String) jsonIterator.next();
							dbManager.updateCategoryCount(key, childCountObj.getString(key));
						}
					}
					
					if(countObj.has("parentcount")){
						JSONObject parentCountObj = countObj.getJSONObject("parentcount");
						
						for(@SuppressWarnings("rawtypes")
						Iterator jsonIterator = parentCountObj.keys();jsonIterator.hasNext();) {
							String key = (String) jsonIterator.next();
							dbManager.updateCategoryCount(key, parentCountObj.getString(key));
						}
					}
				}
			}
			addAdsToList(adsList);

		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
		// Runs after success and after a parse error alike, so the loading footer or header never
		// stays stuck.
		if (isLoadMore) {
			resetListFooterView();
		} else if (isPullToRefresh) {
			resetListHeaderView();
		}
	}

	/**
	 * Example: the first page arrives with totalPages 3, so pageCount goes from 1 to 2 and the
	 * footer is shown. After two more pages pageCount is 4, which exceeds 3, and the footer is
	 * removed. An empty page shows a toast and leaves pageCount unchanged.
	 */
	private void addAdsToList(ArrayList<AdItem> adsList) {
		responder.showActionbarProgress(false);
		if (isFirstFetch) {
			layoutLoading.setVisibility(View.GONE);
			adsListView.setVisibility(View.VISIBLE);
			isFirstFetch = false;
			this.adsList.clear();
		}

		if (adsList.size() > 0) {
			if (isPullToRefresh) {
				this.adsList.clear();
				// Position 1 skips the refresh header, so the first ad is at the top.
				adsListView.setSelection(1);
				pageCount = 2;
			} else {
				pageCount++;
			}
			this.adsList.addAll(adsList);
			if (mapActionMenuItem != null && !mapActionMenuItem.isVisible()) {
				mapActionMenuItem.setVisible(true);
			}
		} else {
			responder.showToast(context.getString(R.string.no_result_found));
		}

		adsListAdapter.setArrayList(this.adsList);
		adsListAdapter.notifyDataSetChanged();

		addRemoveLoadMoreView();
		// The activity receives the merged list, which it later returns through getData when the
		// view is rebuilt.
		responder.setData(this.adsList);
	}

	private void addRemoveLoadMoreView() {
		// The footer is added or removed only when its presence differs from what is needed, so
		// repeated calls do nothing.
		if (pageCount > totalPageCount) {
			if (adsListView.getFooterViewsCount() > 0) {
				adsListView.removeFooterView(listViewFooter);
			}
		} else {
			if (adsListView.getFooterViewsCount() == 0) {
				adsListView.addFooterView(listViewFooter);
			}
		}
	}

	private void showError(String errMsg) {
		// The full-screen error replaces the loading view only before any list has been shown;
		// otherwise a toast keeps the current list visible.
		if (isFirstFetch && !adsListView.isShown()) {
			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(errMsg);
		} else {
			responder.showToast(errMsg);
			if (isLoadMore) {
				resetListFooterView();
			} else if (isPullToRefresh) {
				resetListHeaderView();
			}
		}
		responder.showActionbarProgress(false);
	}

	private void searchAds() {
		searchText = txtSearch.getText().toString().trim();
		// A snapshot is taken for a text search from a category view or for any radius search, and
		// only if none is held, so repeated searches keep the original pre-search list.
		// ArrayList.clone copies the list but not the items.
		if ((!isFromGeneralSearch && searchText.length() > 0)
				|| (radiusSearchParams != null && radiusSearchParams.size() > 0)) {
			if (!tempDataSaved) {
				tempDataSaved = true;
				tempAdsList = (ArrayList<AdItem>) adsList.clone();
				tempLastAdId = lastAdId;
				tempPageCount = pageCount;
				tempTotalPageCount = totalPageCount;
			}
		}

		// Paging is reset before the old request is aborted and the new one sent, so the reply
		// starts a fresh list.
		initFetchParams();
		cancelFetchTaskIfRunning();

		if (layoutErrorLoading.isShown()) {
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
		}
		fetchAdsList(lastAdId);

		// Hiding the keyboard is posted so it runs after the current input event is done.
		txtSearch.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
			}
		});
	}

	/**
	 * For a general search, collapsing closes the activity while the fragment is visible.
	 * Otherwise the snapshot, if one exists, restores the list, paging state and search filters.
	 */
	public void onSearchViewCollapsed() {
		cancelFetchTaskIfRunning();
		if (isFromGeneralSearch) {
			if (isVisible()) {
				getSherlockActivity().finish();
			}
		} else {
			// With a non-empty snapshot, later fetches use pageCount rather than page 1.
			if (tempAdsList != null && tempAdsList.size() > 0)
				isFirstFetch = false;
			if (tempDataSaved && isVisible()) {
				adsList = (ArrayList<AdItem>) tempAdsList.clone();
				responder.setData(adsList);
				lastAdId = tempLastAdId;
				pageCount = tempPageCount;
				totalPageCount = tempTotalPageCount;
				tempDataSaved = false;
				tempAdsList = null;

				adsListAdapter.setArrayList(adsList);
				adsListAdapter.notifyDataSetChanged();
				// The list is scrolled past the header only when more than one item was restored.
				if (adsList.size() > 1)
					adsListView.setSelection(1);
				addRemoveLoadMoreView();
				
				searchText = "";
				radiusSearchParams = null;
				
				if (isRadiusAddonEnabled) {
					txtRadiusKeyword.setText("");
					txtRadius.setText("");
				}
			}
			// The radius panel follows the search view: it is collapsed here and expanded in
			// onSearchViewExpanded.
			if (isRadiusAddonEnabled) {
				if (radiusSearchLayout.getVisibility() == View.VISIBLE) {
					txtRadiusKeyword.setBackgroundResource(R.drawable.edit_text_search);
					txtRadius.setBackgroundResource(R.drawable.edit_text_search);
					GeneralUtil.collapse(radiusSearchLayout);
				}
			}
		}
	}

	public void onSearchViewExpanded() {
		// The radius panel is shown only when the add-on is on and the panel is not already
		// visible.
		if (isRadiusAddonEnabled) {
			if (radiusSearchLayout.getVisibility() != View.VISIBLE) {
				txtRadiusKeyword.setBackgroundResource(R.drawable.edit_text_search);
				txtRadius.setBackgroundResource(R.drawable.edit_text_search);
				GeneralUtil.expand(radiusSearchLayout);
			}
		}
	}
}
