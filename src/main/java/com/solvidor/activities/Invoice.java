/*
 * Shows the user's invoices as a paged list and lets them delete checked invoices or open one.
 * Each page is fetched by a POST carrying the page number and token, and only the reply to the
 * latest fetch callback is handled. A load-more footer requests the next page while pages remain,
 * and the delete action posts the checked ids as one comma-joined string, dropping those rows
 * locally on success. The fields pageCount, totalPageCount, isFirstFetch and isLoadMore are shared
 * by the callbacks and decide what the footer and any errors look like. onCreate must call
 * initData before init, because the adapter needs the list and the fetch needs the query.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.InvoiceItem;
import com.solvidor.widget.adapters.InvoiceListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice extends ListbingoActivity implements
	GeneralResponder {

    private View listViewFooter;
    private Map<String, Object> requestParams;
    private LinearLayout layoutLoading;
    private LinearLayout layoutErrorLoading;
    private TextView txtErrorLoading;
    private TextView txtErrorLoadingMessage;
    private TextView txtLoadMoreView;
    private LinearLayout loadMoreLoadingLayout;
    /**
     * True until the first page is shown. While true, errors replace the whole screen with the
     * retry panel; after that, they appear as toasts.
     */
    private boolean isFirstFetch = true;
    /**
     * True while a load-more request is pending. resetListFooterView flips it back and restores
     * the footer text.
     */
    private boolean isLoadMore;
    /**
     * Next page to request. It starts at 1 and only advances when a non-empty page is added.
     */
    private int pageCount = 1;
    private ListView invoiceListView;
    private ArrayList<InvoiceItem> invoiceList;
    private InvoiceListAdapter invoiceListAdapter;
    /**
     * Callback of the page fetch in flight. It is replaced on every fetch and nulled on cancel, so
     * older replies fail the identity check in getCallback.
     */
    private AjaxCallback<JSONObject> invoiceListFetchCallback;
    private AqueryAsyncTask query;
    private String requestUrl;
    private String deleteInvoiceUrl;
    private static final int DELETE = Menu.FIRST;
    /**
     * Page total taken from the server's totalPages. The footer stays while pageCount <=
     * totalPageCount.
     */
    private int totalPageCount;
    /**
     * Tells processServerResponse which request the reply belongs to. Only delete is defined.
     */
    private static enum ASYNC_TASK_TYPE {
	deleteInvoice};
	private ASYNC_TASK_TYPE asyncTaskType;
      

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Window features must be requested before the content is set, so this runs first.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.invoice_layout);

	initActionBar();
	initData();
	init();
	fetchInvoiceList();
    }

    private void initData() {

	requestUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("view_my_invoice");
	deleteInvoiceUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("delete_my_invoice");
	query = new AqueryAsyncTask(Invoice.this);
	invoiceList = new ArrayList<InvoiceItem>();
    }

    private void init() {
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
	layoutErrorLoading = (LinearLayout) findViewById(R.id.layout_error_loading);
	txtErrorLoading = (TextView) findViewById(R.id.txt_error_loading);
	invoiceListView = (ListView) findViewById(R.id.message_display_listview);

	txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

	txtErrorLoadingMessage = (TextView) findViewById(R.id.txt_error_loading_message);

	listViewFooter = getLayoutInflater().inflate(
		R.layout.listview_footer_layout, null);
	txtLoadMoreView = (TextView) listViewFooter
		.findViewById(R.id.txt_load_more);
	loadMoreLoadingLayout = (LinearLayout) listViewFooter
		.findViewById(R.id.layout_load_more_loading);

	txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);

	// Adding the footer before setAdapter lets the ListView wrap the adapter, so
	// addRemoveLoadMoreView can add it again later on older platform versions. It is removed right
	// after, so it only shows once a page reveals that more pages exist.
	invoiceListView.addFooterView(listViewFooter);

	invoiceListAdapter = new InvoiceListAdapter(Invoice.this,
		R.id.txt_ad_title, invoiceList);
	invoiceListView.setAdapter(invoiceListAdapter);
	invoiceListView.removeFooterView(listViewFooter);

	invoiceListView.setOnItemClickListener(invoiceItemOnClickListener);

    }

    private void initActionBar() {
    }
    
    /**
     * Starts the AvailablePackages activity with "from" set to 1 and the tapped invoice's id.
     */
    public void loadInvoiceDetailFragment(String invoiceId) {
	Intent i = new Intent(Invoice.this,AvailablePackages.class);
	i.putExtra("from",1);
	i.putExtra("invoiceId", invoiceId);
	startActivity(i);
    }
    

    /**
     * Aborts the pending page fetch. Nulling the field makes its late reply fail the check in
     * getCallback, and the footer is reset if it was in load-more state.
     */
    private void cancelFetchTaskIfRunning() {
	if (invoiceListFetchCallback != null) {
	    invoiceListFetchCallback.abort();
	    invoiceListFetchCallback = null;
	    if (isLoadMore)
		resetListFooterView();
	}
    }

    private void resetListFooterView() {
	// Callers only invoke this when isLoadMore is true, so the toggle clears it.
	isLoadMore = !isLoadMore;
	loadMoreLoadingLayout.setVisibility(View.GONE);
	txtLoadMoreView.setVisibility(View.VISIBLE);
    }

    private void fetchInvoiceList() {
	if (isNetworkAvailable()) {
	    showActionbarProgress(true);

	    // A new map is built on every call, so delete parameters never leak into a page request.
	    requestParams = new HashMap<String, Object>();
	    requestParams.put("page", pageCount);
	    requestParams.put("token", userToken);

	    // The fresh callback is stored before posting, so only this request's reply counts.
	    invoiceListFetchCallback = getCallback();
	    query.async_post(requestUrl, requestParams, invoiceListFetchCallback);

	} else {
	    showError(getString(R.string.no_internet_connection));
	    if (isLoadMore)
		resetListFooterView();
	}
    }
    
    private void deleteInvoice() {
	if (isNetworkAvailable()) {
	    String selectedItems = "";
	    // Joins the checked keys with commas in the map's iteration order, for example keys 7 and
	    // 9 give "7,9".
	    for(Map.Entry<String,String> selectedItem : invoiceListAdapter.checkedItems.entrySet()){
		if(selectedItems.length()>0)
		    selectedItems +=",";
		selectedItems +=selectedItem.getKey();
	    }
	    if(selectedItems.length()>0){
	    showActionbarProgress(true);

	    requestParams = new HashMap<String, Object>();
	    requestParams.put("token", userToken);
	    requestParams.put("invoiceId", selectedItems);
	    // Set before posting so that processServerResponse knows to remove the deleted rows from
	    // the list.
	    asyncTaskType = ASYNC_TASK_TYPE.deleteInvoice;

	    // This callback is not stored in invoiceListFetchCallback, so a delete neither cancels a
	    // page fetch nor gets dropped by one.
	    query.async_post(deleteInvoiceUrl, requestParams, getCallbackForServerResponse());
	    }else{
		showToast(getString(R.string.no_invoice_selected));
	    }
	}else{
	    showError(getString(R.string.no_internet_connection));
	}
	
    }
    
    private AjaxCallback<JSONObject> getCallbackForServerResponse() {
	AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

	    @Override
	    public void callback(String url, JSONObject json, AjaxStatus status) {
		showActionbarProgress(false);
		if (json != null) {
		    processServerResponse(json);
		} 
		else {
		    showError(getString(R.string.error_loading_page));
		}
	    }
	};

	return callback;
    }
    
    /**
     * The message is read first, so if a later field is missing the caught JSONException skips the
     * removal but the toast still shows that message.
     */
    private void processServerResponse(JSONObject json) {
	String message = "";
	try {
	    message = json.getString("message");
	    boolean status = json.getString("status").equals("true") ? true : false;
	    // The delete reply also updates totalPageCount, which addRemoveLoadMoreView then uses.
	    totalPageCount = Integer.parseInt(json.getString("totalPages"));
	    if(status){
	    if(asyncTaskType == ASYNC_TASK_TYPE.deleteInvoice ){
		removeDeletedInvoices();
	    }
	    // Cleared only when status is "true"; on failure the type stays set.
	    asyncTaskType = null;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	showToast(message);
	
    }
    
    /**
     * For each checked id, scans the list from the end so that removing an element doesn't shift
     * an unvisited one past the index. The footer is then recomputed, the checks are cleared and
     * the adapter is refreshed.
     */
    private void removeDeletedInvoices() {
	for(String key : invoiceListAdapter.checkedItems.keySet()){
		for(int i=invoiceList.size() -1 ; i>=0 ; i--){
		    InvoiceItem invoiceItem = invoiceList.get(i);
		    if(invoiceItem.id.equals(key)){
			invoiceList.remove(invoiceItem);
		    }
		}	
	}
	addRemoveLoadMoreView();
	invoiceListAdapter.checkedItems.clear();
	invoiceListAdapter.setArrayList(invoiceList);
	invoiceListAdapter.notifyDataSetChanged();
    }

    private AjaxCallback<JSONObject> getCallback() {
	AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {

	    @Override
	    public void callback(String url, JSONObject json, AjaxStatus status) {
		// abort() still delivers its reply, as a failure: a fetch cancelled since is dropped.
		if (this != invoiceListFetchCallback)
		    return;
		if (json != null) {
		    showInvoiceList(json);
		} else {
		    showError(getString(R.string.error_loading_page));
		}
	    }
	};
	return callback;
    }

    private void showInvoiceList(JSONObject jsonString) {
	try {
	    ArrayList<InvoiceItem> invoiceItems = LbJsonParser.parseInvoiceItemList(jsonString);

	    // totalPages is read only from the first page; later pages keep that value unless a delete
	    // reply updates it.
	    if (isFirstFetch)
		totalPageCount = Integer.valueOf(jsonString.getString("totalPages"));
	    addInvoicesToList(invoiceItems);

	} catch (JSONException e) {
	    e.printStackTrace();
	    showError(getString(R.string.error_loading_page));
	}
	// If parsing failed, showError may already have reset the footer and cleared isLoadMore, so
	// this check does not toggle it a second time.
	if (isLoadMore)
	    resetListFooterView();
    }

    private void addInvoicesToList(ArrayList<InvoiceItem> invoiceItems) {
	showActionbarProgress(false);

	if (isFirstFetch) {
	    layoutLoading.setVisibility(View.GONE);
	    invoiceListView.setVisibility(View.VISIBLE);
	    // The first page flips this to false, which sends later errors to toasts.
	    isFirstFetch = !isFirstFetch ? true : false;
	}

	// An empty page leaves pageCount unchanged, so the next load-more asks for the same page
	// again.
	if (invoiceItems.size() > 0) {
	    pageCount++;
	    invoiceList.addAll(invoiceItems);
	    invoiceListAdapter.setArrayList(invoiceList);
	    invoiceListAdapter.notifyDataSetChanged();
	    addRemoveLoadMoreView();
	} else {
	    showToast(getString(R.string.no_result_found));
	}
    }

    private void addRemoveLoadMoreView() {
	// For example, with totalPages 3, after page 1 pageCount is 2 and the footer stays; after page
	// 3 it is 4 and the footer is removed.
	if (pageCount > totalPageCount) {
	    // page count is increase more then total pageCount.remove load more
	    // view if already added.
	    if (invoiceListView.getFooterViewsCount() > 0) {
		invoiceListView.removeFooterView(listViewFooter);
	    }
	} else if (invoiceListView.getFooterViewsCount() == 0) {
	    invoiceListView.addFooterView(listViewFooter);
	}
    }

    /**
     * Before the first page arrives, shows the retry panel in place of the loader. After that,
     * shows a toast and resets the load-more footer.
     */
    private void showError(String errMsg) {

	if (isFirstFetch) {
	    layoutLoading.setVisibility(View.GONE);
	    layoutErrorLoading.setVisibility(View.VISIBLE);
	    txtErrorLoadingMessage.setText(errMsg);
	} else {
	    showToast(errMsg);
	    if (isLoadMore)
		resetListFooterView();
	}
	showActionbarProgress(false);
    }

    private AdapterView.OnItemClickListener invoiceItemOnClickListener = new AdapterView.OnItemClickListener() {

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long l) {
	    // The load-more footer row is no InvoiceItem, so tapping it opens nothing.
	    if (adapter.getItemAtPosition(position) instanceof InvoiceItem) {
		// The list has no header rows, so the ListView position indexes invoiceList directly.
		InvoiceItem invoiceItem = invoiceList.get(position);
		loadInvoiceDetailFragment(invoiceItem.id);
	    }
	}
    };
    
    private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {

	    // Retries the same pageCount, because failed fetches never advance it.
	    layoutErrorLoading.setVisibility(View.GONE);
	    layoutLoading.setVisibility(View.VISIBLE);
	    fetchInvoiceList();
	}
    };
    
    private View.OnClickListener loadMoreOnClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View v) {
	    
	    // Cancel runs before isLoadMore is set to true, since cancelling resets the footer by
	    // toggling that flag.
	    cancelFetchTaskIfRunning();
	    txtLoadMoreView.setVisibility(View.GONE);
	    loadMoreLoadingLayout.setVisibility(View.VISIBLE);
	    isLoadMore = true;
	    fetchInvoiceList();
	}
    };

    public void setData(ArrayList<InvoiceItem> invoiceList) {
	// Contents are replaced only when the sizes differ; a same-size list is ignored.
	if (this.invoiceList.size() != invoiceList.size()) {
	    this.invoiceList.clear();
	    this.invoiceList.addAll(invoiceList);
	}
    }

    @Override
    public void showActionbarProgress(boolean showActionbarProgress) {
	setSupportProgressBarIndeterminateVisibility(showActionbarProgress);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	menu.add(Menu.NONE, DELETE, 1, R.string.delete).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case DELETE:
		    // Delete is ignored while the list is empty; deleteInvoice also checks the selection.
		    if(invoiceList.size() >0) 
			    deleteInvoice();
			break;
		case android.R.id.home:
			Invoice.this.finish();
			break;
		}
		// super is still called for the items handled here.
		return super.onOptionsItemSelected(item);
	}
	
	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	       return super.onPrepareOptionsMenu(menu);
	 }
}
