/*
 * Shows a paged list of ads fetched from a URL with a token. It adds a sort and status popup, a
 * load-more footer, pull to refresh, and delete, close and renew requests, each posted to its own
 * URL. Every request goes through one AqueryAsyncTask with a callback from getCallback, which
 * captures asyncTaskType when it is made, so that field must be set first. List replies pass
 * through showAdsList and addAdsToList into adsList, which is handed to the adapter and stored in
 * the host ItemBrowseResponder. The flags isFirstFetch, isLoadMore and isPullToRefresh decide
 * whether a reply or error fills the whole screen, ends the footer spinner or ends the refresh
 * header.
 */
package com.solvidor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.LayoutParams;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.activities.MyAds;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.AdItem;
import com.solvidor.widget.CustomPopupView;
import com.solvidor.widget.adapters.AdsListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAdsItemBrowseFragment extends SherlockFragment {

    private ArrayList<AdItem> adsList;
    private AdsListAdapter adsListAdapter;
    public PullToRefreshListView adsListView;
    private AjaxCallback<JSONObject> adsListFetchCallback;

    private View fragmentView;
    /**
     * Cursor taken from the "lastId" of a first or refreshed reply and sent with every later page
     * request; it is reset to null whenever the list restarts from page 1.
     */
    private String lastAdId;

    private LinearLayout layoutLoading;
    private LinearLayout layoutErrorLoading;
    private TextView txtErrorLoading;
    private TextView txtErrorLoadingMessage;

    private AqueryAsyncTask query;
    private String adsListFetchUrl;
    private String order;
    private String orderingType;
    /**
     * Status filter sent with each list request; its default "1" matches the status option the
     * popup preselects.
     */
    public String status = "1";
    private String deleteAdUrl;
    private String closeAdUrl;
    private String renewAdUrl;
    private String token;

    private CustomPopupView sortPopUpWindow;
    private LayoutInflater mInflater;

    private TextView txtLoadMoreView;
    private LinearLayout loadMoreLoadingLayout;
    /**
     * True while the next list reply should replace the whole list and set lastAdId,
     * totalPageCount and enableRenew; addAdsToList turns it off once a reply is shown.
     */
    public boolean isFirstFetch;
    private ItemBrowseResponder responder;
    private RadioGroup rgOrder;
    private RadioGroup rgOrderingType;
    private RadioGroup rgStatus;
    private Map<String, Object> requestParams;
    private String processedAdId;
    /**
     * Page to ask for on the next load more, one past the last page loaded: it starts at 1 and
     * becomes 2 after the first page arrives.
     */
    private int pageCount;
    /**
     * Page total from the first or refreshed reply; it stays 0 until then, so
     * addRemoveLoadMoreView keeps the footer hidden.
     */
    private int totalPageCount;
    private String[] orderingOptionsArray;
    private String[] statusOptionArray;
    private View listViewFooter;
    private Context context;
    /**
     * Set while a load more or a refresh is in flight; the reset methods turn them off when the
     * reply, error or cancel arrives.
     */
    private boolean isLoadMore;
    private boolean isPullToRefresh;
    private View sortActionView;
    private enum ASYNC_TASK_TYPE {
        deleteAd, closeAd, listAd,renewAd;
    }
    /**
     * Kind of request being started; getCallback copies it, so changing it later does not affect
     * callbacks already made.
     */
    private ASYNC_TASK_TYPE asyncTaskType;
    private boolean enableRenew;

    public static MyAdsItemBrowseFragment newInstance(String adsListFetchUrl, String deleteAdUrl, String closeAdUrl,
                                                      String renewAdUrl ,   String token,
                                                      String categoryId, String regionId) {
        // The bundle keys written here are the ones onCreate reads back, so a key changed in one
        // place must change in the other.
        MyAdsItemBrowseFragment fragment = new MyAdsItemBrowseFragment();
        Bundle args = new Bundle();
        args.putString("request_url", adsListFetchUrl);
        args.putString("token", token);
        args.putString("remove_my_ad", deleteAdUrl);
        args.putString("close_my_ad", closeAdUrl);

        args.putString("ad_renew", renewAdUrl);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setHasOptionsMenu(true);
        query = new AqueryAsyncTask(context);

        Bundle args = getArguments();
        // Page 1 and a null cursor make the first request start from the top.
        pageCount = 1;
        lastAdId=null;

        if (args != null) {
            adsListFetchUrl = args.getString("request_url");
            token = args.getString("token");
            deleteAdUrl = args.getString("remove_my_ad");
            closeAdUrl = args.getString("close_my_ad");
            renewAdUrl = args.getString("ad_renew");


        }

        isFirstFetch = true;

        adsList = new ArrayList<AdItem>();

        // Default order is created_date descending; the popup preselects the matching options when
        // it is built.
        order = "created_date";
        orderingType = "desc";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getSherlockActivity().getSupportActionBar().setTitle(R.string.my_ads);



        fragmentView = inflater.inflate(R.layout.my_ads_browse_fragment_layout, container, false);

        layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);
        layoutErrorLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_error_loading);
        txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
        txtErrorLoadingMessage = (TextView) fragmentView.findViewById(R.id.txt_error_loading_message);

        adsListView = (PullToRefreshListView) fragmentView.findViewById(R.id.ads_display_listview);

        txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

        listViewFooter = inflater.inflate(R.layout.listview_footer_layout, null);
        txtLoadMoreView = (TextView) listViewFooter.findViewById(R.id.txt_load_more);
        loadMoreLoadingLayout = (LinearLayout) listViewFooter.findViewById(R.id.layout_load_more_loading);
        // adding ListFooter to ListView
        txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);
        // setOnClickListener(null) still marks a view clickable, so taps on the spinner and footer
        // background are taken by those views rather than by the list.
        loadMoreLoadingLayout.setOnClickListener(null);
        listViewFooter.setOnClickListener(null);
        // Adding the footer before setAdapter and removing it right after follows ListView's rule
        // on older platform versions that a footer be present when the adapter is set, so
        // addRemoveLoadMoreView can add and remove it later.
        adsListView.addFooterView(listViewFooter);

        adsListAdapter = new AdsListAdapter(context,R.layout.my_ads_item_layout,
                R.id.txt_ad_title, adsList,DataHolder.FROM_MY_ADS,false);
        adsListView.setAdapter(adsListAdapter);
        adsListView.removeFooterView(listViewFooter);

        adsListView.setOnRefreshListener(pullToRefreshListener);
        adsListView.setOnItemClickListener(adItemOnClickListener);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);



        // On the first pass the host activity becomes the responder and page 1 is requested. When
        // the view is recreated after data was loaded, the list comes back from the responder and
        // the page counts from this instance's fields, with no request.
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

    /**
     * Builds a fresh sort action view each time the menu is created; its click builds the popup
     * only once and reuses it after that.
     */
    private void initActionBar() {
        getSherlockActivity().getSupportActionBar().setTitle("My Ads");

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.item_browse_menu, menu);
        // Must run before the sort item is looked up, since it creates the view set on that item.
        initActionBar();
        menu.findItem(R.id.action_sort).setActionView(sortActionView);

    }

    /**
     * Builds the popup from two string arrays whose entries read "label#value": the label becomes
     * the button text and the value its tag, which the change listener copies into order or
     * status. Entries with no '#' or nothing after it are skipped, and parts after a second '#'
     * are ignored.
     */
    private void createSortPopUpWindow() {
        // The popup is assigned before any button is checked, because each check below fires the
        // change listener, which calls isShowing on it.
        sortPopUpWindow = new CustomPopupView(getActivity());
        View popUpView = mInflater.inflate(R.layout.sort_options_layout, null);

        RadioButton rbOrderOption;

        rgOrder = (RadioGroup) popUpView.findViewById(R.id.rg_order_options);
        rgOrderingType = (RadioGroup) popUpView.findViewById(R.id.rg_ordering_type);
        rgStatus=(RadioGroup) popUpView.findViewById(R.id.status_options);

        rgOrder.setOnCheckedChangeListener(onOrderCheckedChangeListener);
        rgOrderingType.setOnCheckedChangeListener(onOrderCheckedChangeListener);
        rgStatus.setOnCheckedChangeListener(onOrderCheckedChangeListener);

        // Like the other checks here, this fires the listener while the popup is hidden, so the
        // field is set but no fetch starts.
        rgOrderingType.check(R.id.rb_descending);

        String[] orderOption;

        popUpView.findViewById(R.id.status).setVisibility(View.VISIBLE);

        orderingOptionsArray = this.getResources().getStringArray(R.array.order_options);

        for (int i = 0; i < orderingOptionsArray.length; i++) {
            String strOrderOption = orderingOptionsArray[i];
            if (strOrderOption.contains("#")) {
                orderOption = strOrderOption.split("#");
                if (orderOption.length > 1) {
                    rbOrderOption = new RadioButton(getActivity());
                    // Order buttons get ids from 100 and status buttons from 200, so index 2 gives
                    // id 102; the two ranges stay apart only while order_options has fewer than
                    // 100 entries.
                    rbOrderOption.setId(i + 100);
                    rbOrderOption
                            .setTextColor(getResources().getColor(R.color.ad_list_item_desc_text_color));
                    rbOrderOption.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    rbOrderOption.setText(orderOption[0]);
                    rbOrderOption.setTag(orderOption[1]);
                    rgOrder.addView(rbOrderOption);
                    // Preselects the option matching the default order set in onCreate.
                    if (orderOption[1].equals("created_date")) {
                        rgOrder.check(rbOrderOption.getId());
                    }
                    // A one-pixel plain view is added inside the RadioGroup after each button as a
                    // divider.
                    View separator = new View(getActivity());
                    LayoutParams params = new LayoutParams(
                            LayoutParams.MATCH_PARENT, 1);
                    separator.setLayoutParams(params);
                    separator.setBackgroundResource(R.drawable.listview_divider);
                    rgOrder.addView(separator);
                }
            }
        }


        statusOptionArray=this.getResources().getStringArray(R.array.status_options);
        for (int i = 0; i < statusOptionArray.length; i++) {
            String strStatusOption = statusOptionArray[i];
            if (strStatusOption.contains("#")) {
                String[] stautsOption = strStatusOption.split("#");

                if (stautsOption.length > 1) {
                    rbOrderOption = new RadioButton(getActivity());
                    rbOrderOption.setId(i + 200);
                    rbOrderOption
                            .setTextColor(getResources().getColor(R.color.ad_list_item_desc_text_color));
                    rbOrderOption.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT));
                    rbOrderOption.setText(stautsOption[0]);
                    rbOrderOption.setTag(stautsOption[1]);
                    rgStatus.addView(rbOrderOption);
                    // Preselects the option matching the default status "1".
                    if (stautsOption[1].equals("1")) {
                        rgStatus.check(rbOrderOption.getId());
                    }
                    View separator = new View(getActivity());
                    LayoutParams params = new LayoutParams(
                            LayoutParams.MATCH_PARENT, 1);
                    separator.setLayoutParams(params);
                    separator.setBackgroundResource(R.drawable.listview_divider);
                    rgStatus.addView(separator);
                }
            }
        }


        sortPopUpWindow.setUpViews(popUpView);
    }

    /**
     * Shared by all three groups, told apart by group id. A null button, as when a group is
     * cleared, changes nothing, and a status change also resets the cursor.
     */
    private OnCheckedChangeListener onOrderCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
            if (group.getId() == R.id.rg_order_options&&checkedRadioButton!=null) {
                order = (String) checkedRadioButton.getTag();

            } else if (checkedRadioButton!=null&&group.getId() == R.id.rg_ordering_type) {
                orderingType = (String) checkedRadioButton.getTag();
            } else if (checkedRadioButton!=null&&group.getId() == R.id.status_options) {

                status = (String) checkedRadioButton.getTag();
                lastAdId=null;
            }

            // Only a choice made while the popup is open dismisses it and restarts the list from
            // page 1; checks made while building the popup stop here.
            if (sortPopUpWindow.isShowing()) {
                sortPopUpWindow.dismiss();
                fetchAdsWithOrdering(order, orderingType);
            }
        }
    };

    /**
     * Only list fetches are kept in adsListFetchCallback, so delete, close and renew requests are
     * not aborted here. Nulling the field makes the aborted callback drop its late failure reply,
     * and the footer or header shown for that fetch is put back.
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
        // Every caller runs this only while isLoadMore is true, so the toggle always turns it off.
        isLoadMore = !isLoadMore;
        loadMoreLoadingLayout.setVisibility(View.GONE);
        txtLoadMoreView.setVisibility(View.VISIBLE);
    }

    private void resetListHeaderView() {
        // Every caller runs this only while isPullToRefresh is true, so the toggle always turns it
        // off.
        isPullToRefresh = !isPullToRefresh;
        adsListView.onRefreshComplete();
    }

    private OnClickListener txtErrorLoadingClickListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The error screen only shows while isFirstFetch is true, so the retry again replaces
            // the whole list.
            layoutErrorLoading.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.VISIBLE);
            fetchAdsList(lastAdId);
        }
    };

    private OnClickListener loadMoreOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores taps while a page is loading. The running fetch is cancelled before
            // isLoadMore is set, so the cancel cannot reset the footer spinner about to be shown.
            if (!isLoadMore) {
                cancelFetchTaskIfRunning();
                txtLoadMoreView.setVisibility(View.GONE);
                loadMoreLoadingLayout.setVisibility(View.VISIBLE);
                isLoadMore = true;
                fetchAdsList(lastAdId);
            }
        }
    };

    private OnRefreshListener pullToRefreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Cancels any fetch, then asks again from the top; isPullToRefresh makes fetchAdsList
            // send page 1 and makes the reply replace the list.
            cancelFetchTaskIfRunning();
            asyncTaskType = ASYNC_TASK_TYPE.listAd;
            isPullToRefresh = true;
            adsListFetchCallback = getCallback();
            lastAdId = null;
            fetchAdsList(lastAdId);
        }
    };

    private OnItemClickListener adItemOnClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a_parent, View a_view, int a_position, long a_id) {
            // Only rows holding an AdItem open a detail page. The pull-to-refresh header takes
            // position 0, so a_position - 1 is the ad's index: tapping position 3 opens ad 2.
            if (a_parent.getItemAtPosition(a_position) != null
                    && a_parent.getItemAtPosition(a_position) instanceof AdItem) {
                cancelFetchTaskIfRunning();
                responder.loadAdDetailPage(a_position - 1, 1);
            }
        }
    };

    /**
     * Restarts the list under the given order: hides it behind the loading layout, empties it and
     * resets page, cursor and isFirstFetch, so the reply is handled as a first fetch.
     */
    public void fetchAdsWithOrdering(String order, String orderingType) {
        cancelFetchTaskIfRunning();
        isFirstFetch = true;
        layoutLoading.setVisibility(View.VISIBLE);
        layoutErrorLoading.setVisibility(View.GONE);
        adsListView.setVisibility(View.GONE);

        adsList.clear();
        this.order = order;
        pageCount = 1;
        this.orderingType = orderingType;
        lastAdId=null;

        fetchAdsList(lastAdId);
    }

    private void fetchAdsList(String lastAdId) {
        if (responder.isNetworkAvailable()) {
            responder.showActionbarProgress(true);
            requestParams = new HashMap<String, Object>();
            // Sends page 1 for a first fetch or refresh, otherwise pageCount. With totalPages 3,
            // the first reply sets pageCount to 2, load more then asks for pages 2 and 3, and
            // after page 3 pageCount is 4 and the footer goes.
            requestParams.put("page", isPullToRefresh||isFirstFetch ? 1:pageCount);
            requestParams.put("token", token);
            requestParams.put("order", order);
            requestParams.put("orderingtype", orderingType);
            requestParams.put("lastId", lastAdId);
            requestParams.put("status",status);
            asyncTaskType = ASYNC_TASK_TYPE.listAd;
            // Storing the callback lets cancelFetchTaskIfRunning abort it and makes any older list
            // callback drop its reply.
            adsListFetchCallback = getCallback();
            query.async_post(adsListFetchUrl, requestParams, adsListFetchCallback);
        } else {
            showError(getString(R.string.no_internet_connection));
            // Puts the footer back if showError has not already done so; that reset turns
            // isLoadMore off, so it never runs twice.
            if (isLoadMore) {
                resetListFooterView();
            }
        }
    }

    public void deleteAd(String adId) {
        if (responder.isNetworkAvailable()) {
            cancelFetchTaskIfRunning();
            responder.showActionbarProgress(true);
            requestParams = new HashMap<String, Object>();
            requestParams.put("token", token);
            requestParams.put("adId", adId);
            asyncTaskType = ASYNC_TASK_TYPE.deleteAd;
            // Only a delete remembers its ad id, which removeDeletedAdsList uses once the server
            // confirms.
            processedAdId = adId;
            query.async_post(deleteAdUrl, requestParams, getCallback());
        } else {
            showError(getString(R.string.no_internet_connection));
        }

    }

    public void closeAd(String adId) {
        if (responder.isNetworkAvailable()) {
            cancelFetchTaskIfRunning();
            responder.showActionbarProgress(true);
            requestParams = new HashMap<String, Object>();
            requestParams.put("token", token);
            requestParams.put("adId", adId);
            asyncTaskType = ASYNC_TASK_TYPE.closeAd;
            query.async_post(closeAdUrl, requestParams, getCallback());
        } else {
            showError(getString(R.string.no_internet_connection));
        }

    }

    /**
     * The date is sent as expiryDate; a reply with status 1 reloads the list and status 2 hands
     * cartDetails to the MyAds activity.
     */
    public void renewAd(String adId,String date) {
        if (responder.isNetworkAvailable()) {
            cancelFetchTaskIfRunning();
            responder.showActionbarProgress(true);
            requestParams = new HashMap<String, Object>();
            requestParams.put("token", token);
            requestParams.put("adId", adId);
            requestParams.put("expiryDate",date);
            asyncTaskType = ASYNC_TASK_TYPE.renewAd;
            query.async_post(renewAdUrl, requestParams, getCallback());
        } else {
            showError(getString(R.string.no_internet_connection));
        }

    }

    private AjaxCallback<JSONObject> getCallback() {
        // The response is read as the task that asyncTaskType held when the callback was made.
        final ASYNC_TASK_TYPE taskType = asyncTaskType;

        return new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // abort() still delivers its reply, as a failure: a list fetch cancelled since is
                // dropped.
                if (taskType == ASYNC_TASK_TYPE.listAd && this != adsListFetchCallback)
                    return;
                responder.showActionbarProgress(false);
                if (json != null) {
                    if (taskType == ASYNC_TASK_TYPE.listAd) {
                        showAdsList(json);
                    } else {
                        // For delete, close and renew the reply's message is shown first. Status 1
                        // removes the deleted ad or reloads the list. A missing message or status
                        // key ends in the catch with the list unchanged.
                        try {
                            responder.showToast(json.getString("message"));
                            int responseStatus = json.getInt("status");
                            if (responseStatus == 1) {
                                if (taskType == ASYNC_TASK_TYPE.deleteAd) {
                                    removeDeletedAdsList();
                                } else {
                                    reloadMyAdsList();
                                }
                            }else if(responseStatus==2){
                                ((MyAds) getActivity()).adRenewPayPerPost(json.getString("cartDetails"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // A null reply, as from a failed request, shows the full error screen on a
                    // first fetch and a toast otherwise.
                    showError(getString(R.string.error_loading_page));
                }
            }
        };
    }

    /**
     * Reads lastId, totalPages and renew only from a first or refreshed reply, so later pages keep
     * those values; a missing renew key counts as 0 and turns renewing off.
     */
    private void showAdsList(JSONObject jsonString) {
        try {
            ArrayList<AdItem> adsList = LbJsonParser.parseAdItemsList(jsonString);
            if (isFirstFetch || isPullToRefresh) {
                lastAdId = jsonString.getString("lastId");
                totalPageCount = Integer.valueOf(jsonString.getString("totalPages"));
                enableRenew=jsonString.optInt("renew")==1;

            }
            addAdsToList(adsList);
        } catch (JSONException e) {
            e.printStackTrace();
            // When showError has already reset the footer or header it has turned that flag off,
            // so the checks below do not reset it again.
            showError(getString(R.string.error_loading_page));
        }
        if (isLoadMore) {
            resetListFooterView();
        } else if (isPullToRefresh) {
            resetListHeaderView();
        }
    }

    /**
     * Walks backwards so a removal does not shift the next item to check; every item with the id
     * is removed, duplicates included, and processedAdId is then cleared.
     */
    private void removeDeletedAdsList(){
        asyncTaskType = null;
        AdItem adItem;
        for (int i = adsList.size()-1; i >= 0; i--) {
            adItem = adsList.get(i);
            if (adItem.id.equals(processedAdId)) {
                adsList.remove(adItem);
            }
        }
        processedAdId="";

        adsListAdapter.setArrayList(adsList);
        adsListAdapter.notifyDataSetChanged();
    }

    /**
     * The parameter holds the new page, while this.adsList is the shown list. A refresh with
     * results replaces the list, scrolls to position 1 (the first ad below the header) and sets
     * pageCount to 2 because page 1 is now loaded; later pages append and advance pageCount.
     */
    private void addAdsToList(ArrayList<AdItem> adsList) {
        responder.showActionbarProgress(false);
        if (isFirstFetch) {
            layoutLoading.setVisibility(View.GONE);
            adsListView.setVisibility(View.VISIBLE);
            isFirstFetch = !isFirstFetch;
            this.adsList.clear();
            adsListAdapter.setEnableRenew(enableRenew);
        }
        // An empty page shows a toast. An empty load more leaves pageCount unchanged, so the next
        // one asks for the same page.
        if (adsList.size() > 0) {
            if (isPullToRefresh) {
                this.adsList.clear();
                adsListView.setSelection(1);
                pageCount = 2;
                adsListAdapter.setEnableRenew(enableRenew);
            } else {
                pageCount++;
            }
            this.adsList.addAll(adsList);
        } else {
            // an empty refresh leaves no ad of the old list
            if (isPullToRefresh) {
                this.adsList.clear();
                pageCount = 1;
            }
            responder.showToast(getActivity().getString(R.string.no_result_found));
        }

        adsListAdapter.setArrayList(this.adsList);
        adsListAdapter.notifyDataSetChanged();
        addRemoveLoadMoreView();
        // Stores the list in the host so onActivityCreated can show it again without a request.
        responder.setData(this.adsList);
    }

    /**
     * Shows the footer while pageCount is at most totalPageCount, that is while pages remain; the
     * footer count checks keep it from being added twice or removed when absent.
     */
    private void addRemoveLoadMoreView() {
        if (pageCount > totalPageCount) {
            if (adsListView.getFooterViewsCount() > 0)
                adsListView.removeFooterView(listViewFooter);
        } else if (adsListView.getFooterViewsCount() == 0) {
            adsListView.addFooterView(listViewFooter);
        }
    }

    /**
     * On a first fetch the error replaces the loading layout and offers a retry; otherwise it is
     * toasted and any footer or header spinner is put back.
     */
    private void showError(String errMsg) {
        if (isFirstFetch) {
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

    public String getStatus(){
        return status;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result reaches the base class and reloads the list from page 1.
        if(resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            reloadMyAdsList();
        }
    }

    /**
     * Restarts the list as a first fetch. A new list replaces the field instead of clearing the
     * old one; the adapter and responder get the new list only when addAdsToList runs.
     */
    private void reloadMyAdsList() {
        cancelFetchTaskIfRunning();
        asyncTaskType = ASYNC_TASK_TYPE.listAd;
        pageCount = 1;
        lastAdId=null;
        isFirstFetch = true;
        adsList = new ArrayList<AdItem>();
        layoutLoading.setVisibility(View.VISIBLE);
        adsListView.setVisibility(View.GONE);
        fetchAdsList(lastAdId);

    }
}
