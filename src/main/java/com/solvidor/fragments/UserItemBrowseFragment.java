/*
 * Shows one user's profile (name, email, phone, ad count and photo) above a paged, pull-to-refresh
 * list of that user's ads, fetched by POST from the URL given to newInstance. Every fetch goes
 * through fetchAdsList, which builds the parameters and a fresh callback. Only the newest
 * callback's reply is used; its JSON passes through showAdsList and addAdsToList into the shared
 * adsList, the adapter and the host activity. The flags isFirstFetch, isLoadMore and
 * isPullToRefresh choose the page number, whether the list is replaced or appended, and which
 * loading indicator is reset afterwards. The host activity must implement ItemBrowseResponder,
 * which also keeps the ads so a recreated view can show them without refetching.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.AdItem;
import com.solvidor.widget.adapters.AdsListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItemBrowseFragment extends SherlockFragment {
	private Context	context;
	private AqueryAsyncTask	query;
	private AQuery	aq;

	private LinearLayout	layoutLoading;
	private LinearLayout	layoutErrorLoading;
	private TextView		txtErrorLoading;
	private TextView		txtErrorLoadingMessage;

	private TextView		txtUserName;
	private TextView		txtUserEmail;
	private TextView		txtUserPhone;
	private TextView		txtTotalAdsPosted;
	private ImageView		userImage;
	
	private LinearLayout	adsLayout;

	private TextView		txtLoadMoreView;
	private LinearLayout	loadMoreLoadingLayout;

	private PullToRefreshListView	adsListView;
	private View					listViewFooter;

	private ArrayList<AdItem>	adsList;

	private String		requestUrl;
	private String		orderingType;

	private boolean		isFirstFetch;
	private boolean		isLoadMore;
	private boolean		isPullToRefresh;
	/**
	 * Starts true and is replaced by the first ad's userInfo.showContact after the first
	 * successful fetch; when false, email and phone stay hidden.
	 */
	private boolean		showContact;
	
	/**
	 * Next page to request. It starts at 1, becomes 2 after a refresh and goes up by one after
	 * each non-empty page.
	 */
	private int			pageCount;
	/**
	 * Page total read from the last first-fetch or refresh reply; the load-more footer stays while
	 * pageCount does not exceed it.
	 */
	private int			totalPageCount;

	/**
	 * The lastId from the last first-fetch or refresh reply, sent with every later request; a
	 * refresh clears it to null first.
	 */
	private String		lastAdId;

	private String	order;
	private String	userId;
	private String userName;
	private String userEmail;
	private String totalAdsPosted;
	private String userPhone;
	private String userImageUrl;

	private View	fragmentView;

	/**
	 * Callback of the request now in flight, or null; replies reaching any other callback are
	 * ignored.
	 */
	private AjaxCallback<JSONObject>	adsListFetchCallback;

	private ItemBrowseResponder	responder;

	private Map<String,Object>		requestParams;

	private AdsListAdapter	adsListAdapter;	
	

	/**
	 * The values travel in the argument Bundle so a recreated fragment still has them; onCreate
	 * reads them back under the same keys.
	 */
	public static UserItemBrowseFragment newInstance(String requestUrl, String userId, String userEmail, String userName, String totalAdsPosted, String userPhone, String userImageUrl) {

		UserItemBrowseFragment fragment = new UserItemBrowseFragment();
		Bundle args = new Bundle();
		args.putString("request_url", requestUrl);
		args.putString("userid", userId);
		args.putString("userName", userName);
		args.putString("userEmail", userEmail);
		args.putString("totalAdsPosted", totalAdsPosted);
		args.putString("userPhone", userPhone);
		args.putString("userImageUrl", userImageUrl);
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		setHasOptionsMenu(true);
		
		query = new AqueryAsyncTask(context);
		aq = new AQuery(context);

		Bundle args = getArguments();
		pageCount = 1;
		lastAdId = null;

		if (args != null) {
			requestUrl = args.getString("request_url");
			userId = args.getString("userid");
			userName = args.getString("userName");
			userEmail = args.getString("userEmail");
			totalAdsPosted = args.getString("totalAdsPosted");
			userPhone = args.getString("userPhone");
			userImageUrl = args.getString("userImageUrl");

		}

		// Cleared only in addAdsToList after a successful reply, so a retry after a failed first
		// fetch still asks for page 1 and uses the full-screen error layout.
		isFirstFetch = true;
		showContact = true;

		adsList = new ArrayList<AdItem>();

		order = "created_date";
		orderingType = "desc";

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.user_item_browse_fragment_layout, container, false);
		
		adsLayout = (LinearLayout) fragmentView.findViewById(R.id.ads_layout);
		
		layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);		
		layoutErrorLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) fragmentView.findViewById(R.id.txt_error_loading_message);
		
		txtUserName = (TextView) fragmentView.findViewById(R.id.txt_username);
		txtUserEmail = (TextView) fragmentView.findViewById(R.id.txt_useremail);
		txtUserPhone = (TextView) fragmentView.findViewById(R.id.txt_userphone);
		txtTotalAdsPosted = (TextView) fragmentView.findViewById(R.id.txt_user_ads_count);
		userImage = (ImageView) fragmentView.findViewById(R.id.img_user_image);
		
		adsListView = (PullToRefreshListView) fragmentView.findViewById(R.id.ads_display_listview);

		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		listViewFooter = inflater.inflate(R.layout.listview_footer_layout, null);
		txtLoadMoreView = (TextView) listViewFooter.findViewById(R.id.txt_load_more);
		loadMoreLoadingLayout = (LinearLayout) listViewFooter.findViewById(R.id.layout_load_more_loading);

		txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);
		loadMoreLoadingLayout.setOnClickListener(null);
		listViewFooter.setOnClickListener(null);
		// The footer is added before setAdapter and removed right after, so that later
		// addFooterView calls in addRemoveLoadMoreView work on ListView versions that accept
		// footers only before an adapter is set.
		adsListView.addFooterView(listViewFooter);

		adsListAdapter = new AdsListAdapter(context, R.layout.ad_item_layout, R.id.txt_ad_title, adsList, DataHolder.FROM_USER_ADS, false);
		adsListView.setAdapter(adsListAdapter);
		adsListView.removeFooterView(listViewFooter);

		adsListView.setOnRefreshListener(pullToRefreshListener);
		adsListView.setOnItemClickListener(adItemOnClickListener);
		
		// Runs on every view creation; if the view is rebuilt after the first fetch, showContact
		// already holds the value from the server.
		loadUserInfo();
		
		return fragmentView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getSherlockActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSherlockActivity().getSupportActionBar().setTitle(userName + "'s " + "Ads");

		// On a rebuilt view the fragment keeps its fields, so the ads come from the responder and
		// no request is sent. The cast throws if the activity does not implement
		// ItemBrowseResponder.
		if(isFirstFetch) {
			responder = (ItemBrowseResponder) context;
			fetchAdsList(lastAdId);
		}
		else {
			layoutLoading.setVisibility(View.GONE);
			adsLayout.setVisibility(View.VISIBLE);
			
			adsListAdapter.setArrayList(responder.getUserAdsData());
			adsListAdapter.notifyDataSetChanged();

			addRemoveLoadMoreView();
		}
	}
	
	private void loadUserInfo(){
		txtUserName.setText(userName);
		txtUserEmail.setText(userEmail);
		
		// A phone of "0" is treated the same as a missing one and hides the field.
		if(userPhone != null && !userPhone.equals("0")){
			txtUserPhone.setText(userPhone);
		}
		else{
			txtUserPhone.setVisibility(View.GONE);
		}
		
		if(!showContact){
			txtUserEmail.setVisibility(View.GONE);
			txtUserPhone.setVisibility(View.GONE);
		}
		
		if(totalAdsPosted == null){
			totalAdsPosted = "0";
		}
		txtTotalAdsPosted.setText(totalAdsPosted + " Ads");
		txtTotalAdsPosted.setTextColor(getResources().getColor(R.color.ad_list_item_desc_text_color));
		
		// The photo URL is DataHolder.mainUrl with userImageUrl appended.
		aq.id(userImage).image(DataHolder.mainUrl+userImageUrl, true, true, 0, 0, null, -1);
	}

	private void cancelFetchTaskIfRunning() {
		if(adsListFetchCallback != null) {
			adsListFetchCallback.abort();
			adsListFetchCallback = null;

			// The flag that is set tells which indicator the aborted request left spinning; the
			// reset methods also clear that flag.
			if(isLoadMore)
				resetListFooterView();
			else if(isPullToRefresh)
				resetListHeaderView();
		}
	}

	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchAdsList(lastAdId);
		}
	};

	private View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores taps while a load-more request is already running, so only one next-page
			// request is sent at a time.
			if(!isLoadMore) {
				cancelFetchTaskIfRunning();

				txtLoadMoreView.setVisibility(View.GONE);
				loadMoreLoadingLayout.setVisibility(View.VISIBLE);

				isLoadMore = true;
				fetchAdsList(lastAdId);
			}
		}
	};

	private void resetListFooterView() {
		// Toggles rather than clears, but every caller checks that isLoadMore is true first, so
		// this sets it false. A second check by the same caller then finds it false and does not
		// reset the footer again.
		isLoadMore = !isLoadMore;

		loadMoreLoadingLayout.setVisibility(View.GONE);
		txtLoadMoreView.setVisibility(View.VISIBLE);

	}

	private void resetListHeaderView() {
		isPullToRefresh = !isPullToRefresh;
		adsListView.onRefreshComplete();
	}

	private PullToRefreshListView.OnRefreshListener pullToRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			cancelFetchTaskIfRunning();

			isPullToRefresh = true;
			adsListFetchCallback = getCallback();

			// Clearing lastAdId, together with isPullToRefresh, makes fetchAdsList ask for page 1
			// with no lastId.
			lastAdId = null;
			fetchAdsList(lastAdId);
		}
	};

	private AdapterView.OnItemClickListener adItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The header and footer rows do not return an AdItem, so taps on them are ignored.
			if(parent.getItemAtPosition(position) != null && parent.getItemAtPosition(position) instanceof AdItem) {
				cancelFetchTaskIfRunning();
				
				// position 0 is the pull-to-refresh header
				responder.loadAdDetailPage(position - 1, DataHolder.FROM_USER_ADS);
			}
		}
	};

	private void fetchAdsList(String lastAdId) {
		if(responder.isNetworkAvailable()) {
			responder.showActionbarProgress(true);
			
			requestParams = new HashMap<String, Object>();
			
			// A first fetch or a refresh always asks for page 1; a load-more asks for pageCount,
			// e.g. 2 after the first page.
			requestParams.put("page", isPullToRefresh || isFirstFetch ? 1 : pageCount);
			requestParams.put("order", order);
			requestParams.put("orderingtype", orderingType);
			requestParams.put("userId", userId);
			requestParams.put("lastId", lastAdId);

			// Replacing the field makes any earlier callback fail the identity check in
			// getCallback, so its late reply is dropped.
			adsListFetchCallback = getCallback();
			query.async_post(requestUrl, requestParams, adsListFetchCallback);
		} 
		else {
			showError(getString(R.string.no_internet_connection));

			// Offline, showError already resets the footer after the first fetch, which clears
			// isLoadMore; this check then only acts if the footer is still spinning.
			if(isLoadMore)
				resetListFooterView();
		}
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a request cancelled since is dropped.
				if (this != adsListFetchCallback)
					return;
				// A null json means the request failed, including one that was aborted.
				if(json != null)
					showAdsList(json);
				else
					showError(getString(R.string.error_loading_page));
			}
		};
	}

	private void showAdsList(JSONObject jsonString) {
		try {
			ArrayList<AdItem> adsList = LbJsonParser.parseAdItemsList(jsonString);

			// Only page-1 replies carry the paging totals kept here; a load-more reply leaves
			// lastAdId and totalPageCount unchanged.
			if(isFirstFetch || isPullToRefresh) {
				lastAdId = jsonString.getString("lastId");
				// For example, a totalPages of "3" gives totalPageCount 3; a non-numeric value
				// throws NumberFormatException, which this catch does not handle.
				totalPageCount = Integer.valueOf(jsonString.getString("totalPages"));
				totalAdsPosted = jsonString.getString("totalAds");
				
				if(isFirstFetch)
					this.adsList.clear();
			}

			addAdsToList(adsList);

		} 
		catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}

		// Runs after a parse error too. Since showError may already have cleared the flag, the
		// check prevents a second reset.
		if(isLoadMore)
			resetListFooterView();
		else if(isPullToRefresh)
			resetListHeaderView();
	}

	private void addAdsToList(ArrayList<AdItem> adsList) {
		responder.showActionbarProgress(false);
		
		// An empty page leaves pageCount and the list unchanged, so a later load-more asks for the
		// same page again.
		if(adsList.size() > 0) {
			if(isPullToRefresh) {
				this.adsList.clear(); 
				// A refresh replaces the list with page 1, so the next load-more must ask for page
				// 2.
				pageCount = 2;
			}
			else {
				pageCount++;
			}

			this.adsList.addAll(adsList);
		}
		else{
			responder.showToast(getActivity().getString(R.string.no_result_found));
		}

		if(isFirstFetch) {
			isFirstFetch = false;
			
			if(adsList.size() > 0) {
				// The contact setting is taken from the first ad's userInfo and then stays fixed
				// until the fragment is recreated.
				showContact = adsList.get(0).userInfo.showContact;
				
				if(!showContact) {
					txtUserEmail.setVisibility(View.GONE);
					txtUserPhone.setVisibility(View.GONE);
				}
			}
			
			layoutLoading.setVisibility(View.GONE);
			adsLayout.setVisibility(View.VISIBLE);
		}

		adsListAdapter.setArrayList(this.adsList);
		adsListAdapter.notifyDataSetChanged();
		
		// The responder keeps the list so onActivityCreated can restore it when the view is
		// rebuilt, and so the item index sent to loadAdDetailPage matches it.
		responder.setUserAdsData(this.adsList);
		addRemoveLoadMoreView();
	}

	private void addRemoveLoadMoreView() {
		// With totalPageCount 3, after pages 1 to 3 pageCount is 4, so the footer is removed;
		// after page 1 it is 2 and the footer stays. If a reply reports 0 pages, the footer is
		// removed at once.
		if(pageCount > totalPageCount) {
			if(adsListView.getFooterViewsCount() > 0)
				adsListView.removeFooterView(listViewFooter);
		}
		else {
			if(adsListView.getFooterViewsCount() == 0)
				adsListView.addFooterView(listViewFooter);
		}
	}

	private void showError(String errMsg) {
		// Before any successful fetch, the list is replaced by a full-screen error whose retry
		// text calls fetchAdsList again. After that, a toast is shown and the spinning footer or
		// header is reset.
		if(isFirstFetch) {
			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(errMsg);
		}
		else {
			responder.showToast(errMsg);

			if(isLoadMore)
				resetListFooterView();
			else if(isPullToRefresh)
				resetListHeaderView();
		}

		responder.showActionbarProgress(false);
	}
}
