/*
 * Shows the user's wishlist ads as a paged, pull-to-refresh list with multi-select delete. Each
 * request is posted through AqueryAsyncTask, and every reply goes to a callback built by
 * getCallback. A list fetch sends the page number, token and ordering. showAdsList parses the
 * reply, addAdsToList appends or replaces rows and advances pageCount, and addRemoveLoadMoreView
 * shows the load-more footer while pages remain. The flags isFirstFetch, isLoadMore and
 * isPullToRefresh record which kind of fetch is in flight and decide how its reply or error is
 * shown. The host activity, as ItemBrowseResponder, supplies network checks, progress, toasts and
 * the saved list.
 */
package com.solvidor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.AdItem;
import com.solvidor.widget.CustomPopupView;
import com.solvidor.widget.adapters.AdsListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWishlistItemBrowseFragment extends SherlockFragment {

    private Context context;
    private AqueryAsyncTask query;
    private LayoutInflater mInflater;
    private CustomPopupView sortPopUpWindow;
    private RadioGroup rgOrder, rgStatus, rgOrderingType;

    private String[] orderingOptionsArray, statusOptionArray;

    private AdsListAdapter adsListAdapter;
    private ArrayList<AdItem> adsList;
    private View fragmentView, listViewFooter, sortActionView;

    private String lastAdId, adsListFetchUrl, token, deleteAdUrl;

    /**
     * pageCount is the next page to request for load more: it starts at 1 and grows by one per
     * non-empty page. totalPageCount comes from the server's totalPages and decides whether the
     * load-more footer stays.
     */
    private int pageCount, totalPageCount;
    private LinearLayout layoutLoading, layoutErrorLoading, loadMoreLoadingLayout;
    private TextView txtErrorLoading, txtErrorLoadingMessage, txtLoadMoreView;
    /**
     * True until the first page of a load has been shown. While true, requests ask for page 1 and
     * errors replace the loading layout with the full-screen error layout instead of showing a
     * toast.
     */
    public boolean isFirstFetch;

    /**
     * Holds the callback of the list fetch in flight, so it can be aborted and so a late reply can
     * be recognised as stale.
     */
    private AjaxCallback<JSONObject> adsListFetchCallback;
    public PullToRefreshListView adsListView;
    /**
     * isLoadMore and isPullToRefresh are true while that kind of fetch runs; the reset methods
     * flip them back and are only called while they are true. enableRenew is read from a first or
     * refreshed page and passed to the adapter.
     */
    private boolean isLoadMore, isPullToRefresh, enableRenew;

    /**
     * Set just before each request; getCallback copies it, so a later request cannot change how an
     * earlier reply is read.
     */
    private ASYNC_TASK_TYPE asyncTaskType;
    private String order, orderingType;
    public String status = "1";
    private String processedAdId;
    private Map<String, Object> requestParams;
    private ItemBrowseResponder responder;

    /**
     * Menu item ids, matched in onOptionsItemSelected.
     */
    private static final int SELECT_ALL = 1;
    private static final int SELECT_NONE = 2;
    private static final int DELETE = 3;

    private enum ASYNC_TASK_TYPE {
        deleteAd, closeAd, listAd, renewAd
    }

    /**
     * Factory method - creates an instance of this fragment with the request urls and token as arguments.
     *
     * @return MyWishlistItemBrowseFragment Object
     */
    public static MyWishlistItemBrowseFragment newInstance(String adsListFetchUrl, String deleteAdUrl, String token, String
            categoryId, String regionId) {
        // onCreate reads these three values back under the same bundle keys.
        MyWishlistItemBrowseFragment fragment = new MyWishlistItemBrowseFragment();
        Bundle args = new Bundle();
        args.putString("request_url", adsListFetchUrl);
        args.putString("token", token);
        args.putString("remove_my_ad", deleteAdUrl);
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

        pageCount = 1;
        lastAdId = null;

        if (args != null) {
            adsListFetchUrl = args.getString("request_url");
            token = args.getString("token");
            deleteAdUrl = args.getString("remove_my_ad");
        }
        isFirstFetch = true;
        adsList = new ArrayList<AdItem>();
        // Default ordering is by created_date, newest first; fetchAdsWithOrdering replaces both
        // values.
        order = "created_date";
        orderingType = "desc";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getSherlockActivity().getSupportActionBar().setTitle(R.string.wishlist);

        fragmentView = inflater.inflate(R.layout.item_browse_fragment_layout, container, false);

        layoutLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_loading);
        layoutErrorLoading = (LinearLayout) fragmentView.findViewById(R.id.layout_error_loading);
        txtErrorLoading = (TextView) fragmentView.findViewById(R.id.txt_error_loading);
        txtErrorLoadingMessage = (TextView) fragmentView.findViewById(R.id.txt_error_loading_message);
        adsListView = (PullToRefreshListView) fragmentView.findViewById(R.id.ads_display_listview);

        // Tapping the error text retries the fetch that failed.
        txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

        listViewFooter = inflater.inflate(R.layout.listview_footer_layout, null);

        txtLoadMoreView = (TextView) listViewFooter.findViewById(R.id.txt_load_more);
        loadMoreLoadingLayout = (LinearLayout) listViewFooter.findViewById(R.id.layout_load_more_loading);

        txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);
        // Setting a null listener still makes these views clickable, so taps on the footer outside
        // the load-more text are absorbed rather than treated as list item clicks.
        loadMoreLoadingLayout.setOnClickListener(null);
        listViewFooter.setOnClickListener(null);

        // Adding the footer before setAdapter makes the list wrap its adapter so that footers can
        // be added and removed later. The footer is then removed at once, and
        // addRemoveLoadMoreView decides when it returns.
        adsListView.addFooterView(listViewFooter);

        adsListAdapter = new AdsListAdapter(context, R.layout.ad_item_layout, R.id.txt_ad_title, adsList,
                DataHolder.FROM_MY_WISHLIST, false);

        adsListView.setAdapter(adsListAdapter);

        adsListView.removeFooterView(listViewFooter);

        adsListView.setOnRefreshListener(pullToRefreshListener);

        adsListView.setOnItemClickListener(adItemOnClickListener);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isFirstFetch) {
            // The host activity must implement ItemBrowseResponder, or this cast fails. The cast
            // runs only on the first pass; the field keeps the responder for later view
            // recreations.
            responder = (ItemBrowseResponder) context;
            fetchAdsList(lastAdId);

        } else {

            // The fragment outlived its view, so the list kept by the responder is shown again
            // without a new request.
            layoutLoading.setVisibility(View.GONE);
            adsListView.setVisibility(View.VISIBLE);
            adsListAdapter.setArrayList(responder.getData());
            adsListAdapter.notifyDataSetChanged();
            addRemoveLoadMoreView();
        }
    }

    private void initActionBar() {
        getSherlockActivity().getSupportActionBar().setTitle("My Wishlist");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SubMenu subMenu = menu.addSubMenu(R.string.message_options);
        // The third argument sets display order, so the entries appear as Select all, Select none,
        // Delete, whatever the order of the add calls.
        subMenu.add(0, DELETE, 3, R.string.delete).setIcon(R.drawable.ic_action_delete);
        subMenu.add(0, SELECT_ALL, 1, R.string.select_all).setIcon(R.drawable.ic_action_selectall);
        subMenu.add(0, SELECT_NONE, 2, R.string.select_none).setIcon(R.drawable.ic_action_deselectall);

        MenuItem menuitem = subMenu.getItem();
        // The submenu itself is always shown in the action bar as an overflow icon.
        menuitem.setIcon(R.drawable.ic_action_overflow);
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case SELECT_ALL:

                selectAll(true);

                break;
            case SELECT_NONE:

                selectAll(false);

                break;
            case DELETE:

                deleteAd();
                break;
            default:

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void selectAll(boolean selectAll) {

        // The checked set is rebuilt from scratch: on select all, every ad id is added with an
        // empty value; on select none it stays empty.
        adsListAdapter.checkedItems.clear();

        for (AdItem adItem : adsList) {

            adItem.isSelected = selectAll;

            if (selectAll) {
                adsListAdapter.checkedItems.put(adItem.id, "");
            }
        }

        // Update the check boxes of the rows currently shown
        for (int i = 0; i < adsListView.getChildCount(); i++) {

            View child = adsListView.getChildAt(i);

            CheckBox cb = (CheckBox) child.findViewById(R.id.check);

            if (cb != null) {
                cb.setChecked(selectAll);
            }
        }

        adsListAdapter.setArrayList(adsList);
        adsListAdapter.notifyDataSetChanged();
    }

    private void cancelFetchTaskIfRunning() {

        // Progress is hidden even when no fetch is running.
        responder.showActionbarProgress(false);

        if (adsListFetchCallback != null) {

            adsListFetchCallback.abort();
            // Nulling the field makes the aborted callback's late reply fail the current-fetch
            // check in getCallback, so that reply is dropped.
            adsListFetchCallback = null;

            // Restores the footer or header whose fetch was just aborted.
            if (isLoadMore) {
                resetListFooterView();
            } else if (isPullToRefresh) {
                resetListHeaderView();
            }
        }
    }

    private void resetListFooterView() {

        // Only called while isLoadMore is true, so this clears it; the footer then shows the
        // load-more text instead of its spinner.
        isLoadMore = !isLoadMore;
        loadMoreLoadingLayout.setVisibility(View.GONE);
        txtLoadMoreView.setVisibility(View.VISIBLE);
    }

    private void resetListHeaderView() {

        // Only called while isPullToRefresh is true, so this clears it before the header is
        // closed.
        isPullToRefresh = !isPullToRefresh;

        adsListView.onRefreshComplete();
    }

    /**
     * Starts a fresh load in the given order: any running fetch is aborted, the list is hidden
     * behind the loading layout and emptied, and paging restarts at 1. It touches layout views, so
     * it needs onCreateView to have run.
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
        lastAdId = null;
        fetchAdsList(lastAdId);
    }

    /**
     * Every request parameter comes from fields, so callers set isLoadMore or isPullToRefresh
     * before calling. When offline, no request is made and the error path runs instead.
     */
    private void fetchAdsList(String lastAdId) {

        if (responder.isNetworkAvailable()) {

            responder.showActionbarProgress(true);

            requestParams = new HashMap<String, Object>();
            // Example: the first load sends page 1 and leaves pageCount at 2, so the next load
            // more sends 2 and leaves 3. A pull-to-refresh always sends 1.
            requestParams.put("page", (isPullToRefresh || isFirstFetch) ? 1 : pageCount);
            requestParams.put("token", token);
            requestParams.put("order", order);
            requestParams.put("orderingtype", orderingType);

            // This must be set before the callback is made, so that it parses the response as a list.
            asyncTaskType = ASYNC_TASK_TYPE.listAd;

            // Kept in the field so cancelFetchTaskIfRunning can abort it and its reply can be
            // matched against it.
            adsListFetchCallback = getCallback();

            query.async_post(adsListFetchUrl, requestParams, adsListFetchCallback);

        } else {

            showError(getString(R.string.no_internet_connection));

            // showError resets the footer only outside a first fetch; this resets a load more that
            // is still marked after it.
            if (isLoadMore) {
                resetListFooterView();
            }
        }
    }

    /**
     * Removes every checked ad in one request. The list is hidden until the reply arrives, and the
     * callback shows it again.
     */
    public void deleteAd() {

        if (responder.isNetworkAvailable()) {

            cancelFetchTaskIfRunning();

            layoutLoading.setVisibility(View.VISIBLE);
            layoutErrorLoading.setVisibility(View.GONE);
            adsListView.setVisibility(View.GONE);

            // Checked ids are joined with commas: ids 7 and 12 give "7,12", in the map's iteration
            // order. With nothing checked, the adId sent is empty.
            String selectedItems = "";

            for (Map.Entry<String, String> selectedItem : adsListAdapter.checkedItems.entrySet()) {

                if (selectedItems.length() > 0) {
                    selectedItems += ",";
                }

                selectedItems += selectedItem.getKey();
            }

            responder.showActionbarProgress(true);

            requestParams = new HashMap<String, Object>();
            requestParams.put("token", token);
            requestParams.put("adId", selectedItems);
            requestParams.put("work", "remove");

            asyncTaskType = ASYNC_TASK_TYPE.deleteAd;

            query.async_post(deleteAdUrl, requestParams, getCallback());

        } else {
            showError(getString(R.string.no_internet_connection));
        }
    }

    /**
     * Returns a new callback for each request. A null reply, which is what a failed request
     * delivers, shows the page-load error whatever the task.
     */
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

                // Progress is turned off for every reply that gets past the stale check.
                responder.showActionbarProgress(false);

                // A delete hid the list behind the loading layout; whatever its outcome, the list
                // comes back.
                if (taskType == ASYNC_TASK_TYPE.deleteAd) {
                    layoutLoading.setVisibility(View.GONE);
                    adsListView.setVisibility(View.VISIBLE);
                }

                System.out.println("serverresponse::" + json);

                if (json != null) {

                    if (taskType == ASYNC_TASK_TYPE.listAd) {

                        showAdsList(json);

                    } else {
                        // Delete and other actions expect "message" and "status". A missing key
                        // throws JSONException, which is only logged. On success the list is loaded
                        // again from page 1, so that the next load-more skips no row that moved up;
                        // a delete first clears the checked ads.
                        try {
                            responder.showToast(json.getString("message"));
                            boolean responseStatus = json.getBoolean("status");

                            if (responseStatus) {

                                if (taskType == ASYNC_TASK_TYPE.deleteAd) {

                                    adsListAdapter.checkedItems.clear();
                                }
                                reloadWishlist();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    showError(getString(R.string.error_loading_page));
                }
            }
        };
    }

    /**
     * Parses the rows and, on a first load or refresh, the page total and renew flag, then adds
     * the rows. A JSONException shows the load error. Either way, the footer or header of the
     * current fetch is reset.
     */
    private void showAdsList(JSONObject jsonString) {

        try {

            ArrayList<AdItem> adsList = LbJsonParser.parseAdItemsList(jsonString);

            if (isFirstFetch || isPullToRefresh) {
                // totalPages arrives as a string and is parsed into an int.
                totalPageCount = Integer.valueOf(jsonString.getString("totalPages"));

                // Renewing is enabled only when renew is exactly 1; a missing key reads as 0.
                enableRenew = jsonString.optInt("renew") != 1 ? false : true;
            }

            addAdsToList(adsList);

        } catch (JSONException e) {
            e.printStackTrace();

            showError(getString(R.string.error_loading_page));
        }

        if (isLoadMore) {
            resetListFooterView();
        } else if (isPullToRefresh) {
            resetListHeaderView();
        }
    }

    private void addAdsToList(ArrayList<AdItem> adsList) {

        responder.showActionbarProgress(false);

        // A first load replaces whatever was shown and turns isFirstFetch off, so later pages
        // append.
        if (isFirstFetch) {

            layoutLoading.setVisibility(View.GONE);
            adsListView.setVisibility(View.VISIBLE);

            isFirstFetch = false;

            this.adsList.clear();

            adsListAdapter.setEnableRenew(enableRenew);
        }

        if (adsList.size() > 0) {

            // A refresh with rows swaps in page 1 and sets pageCount to 2, so load more continues
            // from page 2. Selection 1 is the first row below the header.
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
            responder.showToast(getActivity().getString(R.string.no_result_found));
        }

        adsListAdapter.setArrayList(this.adsList);
        adsListAdapter.notifyDataSetChanged();

        addRemoveLoadMoreView();
        // The responder keeps the list so onActivityCreated can show it again after view
        // recreation.
        responder.setData(this.adsList);
    }

    private void addRemoveLoadMoreView() {

        // The footer stays while pages remain. With totalPages 3, loading page 3 moves pageCount
        // to 4 and removes it. The count checks keep the footer from being added twice or removed
        // when absent.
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

        // A failed first load has no rows to fall back on, so the error layout takes the loading
        // layout's place.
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
    private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            layoutErrorLoading.setVisibility(View.GONE);
            layoutLoading.setVisibility(View.VISIBLE);

            // Retries with the flags as they are, so a first fetch is retried as a first fetch.
            fetchAdsList(lastAdId);
        }
    };

    public String getStatus() {
        return status;
    }
    private View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Taps while a page is loading are ignored.
            if (!isLoadMore) {

                cancelFetchTaskIfRunning();

                txtLoadMoreView.setVisibility(View.GONE);
                loadMoreLoadingLayout.setVisibility(View.VISIBLE);

                isLoadMore = true;

                fetchAdsList(lastAdId);
            }
        }
    };
    private PullToRefreshListView.OnRefreshListener pullToRefreshListener = new PullToRefreshListView.OnRefreshListener() {

        public void onRefresh() {
            // The refresh aborts any fetch in flight, such as a load more, then requests page 1.
            cancelFetchTaskIfRunning();
            isPullToRefresh = true;
            fetchAdsList(lastAdId);
        }
    };
    private AdapterView.OnItemClickListener adItemOnClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Header and footer positions yield no AdItem and are ignored.
            if (parent.getItemAtPosition(position) != null && parent.getItemAtPosition(position) instanceof AdItem) {
                cancelFetchTaskIfRunning();
                // The pull-to-refresh header occupies the first list position
                responder.loadAdDetailPage(position - 1, 1);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result reloads the list, and only then is the result passed to super.
        if (resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            reloadWishlist();
        }
    }

    /**
     * Discards all rows and loads page 1 again as a first fetch. Used after a successful delete or
     * other action, and after an OK activity result.
     */
    private void reloadWishlist() {
        cancelFetchTaskIfRunning();
        asyncTaskType = ASYNC_TASK_TYPE.listAd;

        pageCount = 1;
        lastAdId = null;
        isFirstFetch = true;
        // A new list is made rather than the old one cleared; addAdsToList hands it to the adapter
        // when the first page arrives.
        adsList = new ArrayList<AdItem>();

        layoutLoading.setVisibility(View.VISIBLE);
        adsListView.setVisibility(View.GONE);
        fetchAdsList(lastAdId);
    }
}
