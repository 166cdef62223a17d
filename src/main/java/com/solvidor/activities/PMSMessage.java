package com.solvidor.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.interfaces.GeneralResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.MessageItem;
import com.solvidor.widget.adapters.MessageListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class Type: Activity.
 * 
 *         Description: Display list of messages.
 * 
 */
public class PMSMessage extends ListbingoActivity implements GeneralResponder {
	private PullToRefreshListView messageListView;
	private MessageListAdapter messageListAdapter;
	private TextView txtLoadMoreView, txtErrorLoadingMessage, txtErrorLoading;
	private View listViewFooter;
	private LinearLayout layoutLoading, layoutErrorLoading, loadMoreLoadingLayout;

	private boolean isLoadMore, isPullToRefresh, isFirstFetch = true;
	private int pageCount = 1;
	private String requestUrl, deleteMessageUrl, changeStatusUrl, token,
			lastMessageId = "0";;
	private ArrayList<MessageItem> messageList;
	private AjaxCallback<JSONObject> messageListFetchCallback;
	private AqueryAsyncTask query;
	private Map<String, Object> requestParams;
	private int totalPageCount;

	private enum ASYNC_TASK_TYPE {
		deleteMessage, markRead, markUnread
	};

	private ASYNC_TASK_TYPE asyncTaskType;

	private static final int DELETE = Menu.FIRST;
	private static final int MARK_READ = Menu.FIRST + 1;
	private static final int MARK_UNREAD = Menu.FIRST + 2;
	private static final int SELECT_ALL = Menu.FIRST + 3;
	private static final int SELECT_NONE = Menu.FIRST + 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_layout);
		initActionBar();
		initData();
		init();
		fetchMessageList();
	}

	private void initData() {
		requestUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("view_message");

		deleteMessageUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("delete_message");

		changeStatusUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("change_message_status");

		token = (String) lbApplication.getUserInfo("token");
		query = new AqueryAsyncTask(this);

		messageList = new ArrayList<MessageItem>();
	}

	private void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		layoutLoading = (LinearLayout) findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout) findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView) findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView) findViewById(R.id.txt_error_loading_message);
		messageListView = (PullToRefreshListView) findViewById(R.id.message_display_listview);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);

		listViewFooter = getLayoutInflater().inflate(
				R.layout.listview_footer_layout, null);
		txtLoadMoreView = (TextView) listViewFooter
				.findViewById(R.id.txt_load_more);

		loadMoreLoadingLayout = (LinearLayout) listViewFooter
				.findViewById(R.id.layout_load_more_loading);
		txtLoadMoreView.setOnClickListener(loadMoreOnClickListener);

		// The footer is added before setAdapter so the list accepts footers later on
		messageListView.addFooterView(listViewFooter);
		messageListAdapter = new MessageListAdapter(this,
				R.id.txt_ad_title, messageList);
		messageListView.setAdapter(messageListAdapter);
		messageListView.removeFooterView(listViewFooter);
		messageListView.setOnRefreshListener(pullToRefreshListener);
	}

	private OnClickListener txtErrorLoadingClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			fetchMessageList();
		}

	};

	private OnClickListener loadMoreOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			cancelFetchTaskIfRunning();
			txtLoadMoreView.setVisibility(View.GONE);
			loadMoreLoadingLayout.setVisibility(View.VISIBLE);
			isLoadMore = true;
			fetchMessageList();
		}
	};

	private OnRefreshListener pullToRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			pullToRefresh();
		}
	};

	private void initActionBar() {
	}

	private void pullToRefresh() {
		cancelFetchTaskIfRunning();
		isPullToRefresh = true;
		messageListFetchCallback = getCallback();
		lastMessageId = "0";
		fetchMessageList();
	}

	private void cancelFetchTaskIfRunning() {
		if (messageListFetchCallback != null) {
			messageListFetchCallback.abort();
			messageListFetchCallback = null;

			if (isLoadMore == true) {
				resetListFooterView();
			} else if (isPullToRefresh == true) {
				resetListHeaderView();
			}
		}
	}

	private void resetListFooterView() {
		isLoadMore = !isLoadMore;
		loadMoreLoadingLayout.setVisibility(View.GONE);
		txtLoadMoreView.setVisibility(View.VISIBLE);
	}

	private void resetListHeaderView() {
		isPullToRefresh = !isPullToRefresh;
		messageListView.onRefreshComplete();
	}

	private void fetchMessageList() {
		if (isNetworkAvailable()) {
			showActionbarProgress(true);
			requestParams = new HashMap<String, Object>();
			requestParams.put("page", (isPullToRefresh == true || isFirstFetch == true ? 1
					: pageCount));
			requestParams.put("token", token);
			requestParams.put("lastId", lastMessageId);

			messageListFetchCallback = getCallback();
			query.async_post(requestUrl, requestParams, messageListFetchCallback);
		} else {
			showError(getString(R.string.no_internet_connection));
			if (isLoadMore == true) {
				resetListFooterView();
			}
		}
	}

	private void deleteMessage() {
		if (isNetworkAvailable()) {
			String selectedItems = "";
			for (Entry<String, String> item : messageListAdapter.checkedItems
					.entrySet()) {
				if (selectedItems.length() > 0) {
					selectedItems += ",";
				}
				selectedItems += item.getKey();
			}			
			
			if (selectedItems.length() > 0) {
				showActionbarProgress(true);
				requestParams = new HashMap<String, Object>();
				requestParams.put("token", token);
				requestParams.put("messageId", selectedItems);
				asyncTaskType = ASYNC_TASK_TYPE.deleteMessage;
				query.async_post(deleteMessageUrl, requestParams,
						getCallbackForServerResponse());
			} else {
				showToast(getString(R.string.no_message_item_has_been_selected));
			}
		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}
	
	private void changeMessageStatus(String status) {
		if (isNetworkAvailable()) {
			String selectedItems = "";
			for (Entry<String, String> item : messageListAdapter.checkedItems
					.entrySet()) {
				if (selectedItems.length() > 0) {
					selectedItems += ",";
				}
				selectedItems += item.getKey();
			}			
			
			if (selectedItems.length() > 0) {
				showActionbarProgress(true);
				requestParams = new HashMap<String, Object>();
				requestParams.put("status", status);				
				requestParams.put("token", token);
				requestParams.put("messageId", selectedItems);
				asyncTaskType = status.equals("1") ? ASYNC_TASK_TYPE.markRead : ASYNC_TASK_TYPE.markUnread;
				query.async_post(changeStatusUrl, requestParams,
						getCallbackForServerResponse());
			} else {
				showToast(getString(R.string.no_message_item_has_been_selected));
			}
		} else {
			showError(getString(R.string.no_internet_connection));
		}
	}

	private AjaxCallback<JSONObject> getCallbackForServerResponse() {
		return new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject jsonString,
					AjaxStatus status) {
				showActionbarProgress(false);
				if (jsonString != null) {
					processServerResponse(jsonString);
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void processServerResponse(JSONObject response) {
		String message = "";

		try {
			message = response.getString("message");
			if ((response.getString("status").equals("true"))) {
				if(asyncTaskType == ASYNC_TASK_TYPE.deleteMessage) {
					removeDeletedmessageList();
				}
				else if(asyncTaskType == ASYNC_TASK_TYPE.markRead) {
					markmessageList(true);
				}
				else if(asyncTaskType == ASYNC_TASK_TYPE.markUnread) {
					markmessageList(false);
				}
				asyncTaskType = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		showToast(message);
	}

	private void removeDeletedmessageList() {
		for(String messageId : messageListAdapter.checkedItems.keySet()) {
			for(int i = messageList.size() - 1; i >=0 ; i--) {
				MessageItem item = messageList.get(i);
				if(item.id.equals(messageId)) {
					messageList.remove(item);					
				}
			}
		}
		messageListAdapter.checkedItems.clear();
		messageListAdapter.setArrayList(messageList);
		messageListAdapter.notifyDataSetChanged();
		// Page 1 again, so that the next load more does not skip the messages that moved up.
		pullToRefresh();
	}
	
	private void markmessageList(boolean status) {
		for(String messageId : messageListAdapter.checkedItems.keySet()) {
			for(int i = messageList.size() - 1; i >=0 ; i--) {
				MessageItem item = messageList.get(i);
				if(item.id.equals(messageId.trim())) {
					item.status = status ? "1" : "0";					
					item.isSelected = false;
				}
			}
		}
		messageListAdapter.checkedItems.clear();
		messageListAdapter.setArrayList(messageList);
		messageListAdapter.notifyDataSetChanged();
	}

	private AjaxCallback<JSONObject> getCallback() {
		return new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject jsonString,
					AjaxStatus status) {
				// abort() still delivers its reply, as a failure: a fetch cancelled since is dropped.
				if (this != messageListFetchCallback)
					return;
				if (jsonString != null) {
					showMessageList(jsonString);
				} else {
					showError(getString(R.string.error_loading_page));
				}
			}
		};
	}

	private void showMessageList(JSONObject jsonString) {
		try {
			ArrayList<MessageItem> messageListResult = LbJsonParser
					.parseMessageItemList(jsonString);

			if (isFirstFetch == true || isPullToRefresh == true) {
				lastMessageId = jsonString.getString("lastId");
				totalPageCount = Integer.valueOf(jsonString
						.getString("totalPages"));
			}

			addMessageToList(messageListResult);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}

		if (isLoadMore == true) {
			resetListFooterView();
		} else if (isPullToRefresh == true) {
			resetListHeaderView();
		}
	}

	private void addMessageToList(ArrayList<MessageItem> messageItems) {
		showActionbarProgress(false);

		if (isFirstFetch == true) {
			layoutLoading.setVisibility(View.GONE);
			messageListView.setVisibility(View.VISIBLE);
			isFirstFetch = false;
		}

		if (messageItems.size() > 0) {
			if (isPullToRefresh == true) {
				messageList.clear();
				messageListView.setSelection(1);
				pageCount = 2;
			} else {
				pageCount++;
			}

			messageList.addAll(messageItems);
		} else {
			// an empty refresh leaves no message of the old list
			if (isPullToRefresh == true) {
				messageList.clear();
				pageCount = 1;
			}
			showToast(getString(R.string.no_result_found));
		}

		messageListAdapter.setArrayList(messageList);
		messageListAdapter.notifyDataSetChanged();
		addRemoveLoadMoreView();
	}

	private void addRemoveLoadMoreView() {
		if (pageCount > totalPageCount) {
			if (messageListView.getFooterViewsCount() > 0) {
				messageListView.removeFooterView(listViewFooter);
			}
		} else {
			if (messageListView.getFooterViewsCount() == 0) {
				messageListView.addFooterView(listViewFooter);
			}
		}
	}

	private void showError(String errMsg) {
		if (isFirstFetch == true) {
			layoutLoading.setVisibility(View.GONE);
			layoutErrorLoading.setVisibility(View.VISIBLE);
			txtErrorLoadingMessage.setText(errMsg);
		} else {
			showToast(errMsg);
			if (isLoadMore == true) {
				resetListFooterView();
			} else if (isPullToRefresh == true) {
				resetListHeaderView();
			}
		}

		showActionbarProgress(false);
	}

	public void setData(ArrayList<MessageItem> objects) {
		if (this.messageList.size() != objects.size()) {
			this.messageList.clear();
			this.messageList.addAll(objects);
		}
	}
	
	public void selectAll(boolean isChecked) {
		messageListAdapter.checkedItems.clear();
		for (MessageItem item : messageList) {
			item.isSelected = isChecked;	
			if(isChecked) {
				messageListAdapter.checkedItems.put(item.id, "");
			}
		}
		
		for (int i = 0; i < messageListView.getChildCount(); i++) {	
			CheckBox cb = (CheckBox) messageListView.getChildAt(i).findViewById(R.id.check);
			if (cb != null) {
				cb.setChecked(isChecked);
			}
        }
		
		messageListAdapter.setArrayList(messageList);
		messageListAdapter.notifyDataSetChanged();
	}

	@Override
	public void showActionbarProgress(boolean flag) {
		setSupportProgressBarIndeterminateVisibility(flag);
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    SubMenu subMenu = menu.addSubMenu(R.string.message_options);
	    subMenu.add(0, DELETE, 1, R.string.delete);
	    subMenu.add(0, MARK_READ, 2, R.string.mark_as_read);
	    subMenu.add(0, MARK_UNREAD, 3, R.string.mark_as_unread);
	    subMenu.add(0, SELECT_ALL, 4, R.string.select_all);
	    subMenu.add(0, SELECT_NONE, 5, R.string.select_none);	     
	    MenuItem subMenuItem = subMenu.getItem();
	    subMenuItem.setIcon(R.drawable.ic_action_overflow);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case DELETE:
			deleteMessage(); 
			break;		
		case MARK_READ:
			changeMessageStatus("1");
			break;
		case MARK_UNREAD:
			changeMessageStatus("0");
			break;
		case SELECT_ALL:
			selectAll(true);
			break;
		case SELECT_NONE:
			selectAll(false);
			break;		
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
