/*
 * Shows the shopping cart as a list. Once the host activity exists, it posts the token, the stored
 * cart item and the package id to one of two URLs. The JSON reply is parsed into CartItem rows or
 * turned into an error panel. The host must implement PackageBrowseResponder, which supplies
 * network checks, the progress indicator, toasts and the final checkout. Deleting items updates
 * both this list and the database, and an empty cart pops the fragment off the back stack.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.database.DatabaseManager;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.CartItem;
import com.solvidor.widget.adapters.CartListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCartFragment extends SherlockFragment{
	
	private ListView packageListView;
	private LinearLayout listViewLayout,layoutLoading,layoutErrorLoading;
	private  TextView txtErrorLoading, txtErrorLoadingMessage;
	private String cartFetchUrl,packageId,token,viewCartUrl;
	private CartListAdapter cartListAdapter;
	private ArrayList<CartItem> cartList; 
	private Context context;
	private AqueryAsyncTask query;
	private View fragmentView;
	private Map<String, Object> requestParams;
	private PackageBrowseResponder responder;
	private DatabaseManager dbManager;
	private Button btnProceed;
	
	/**
	 * The values are stored in the arguments Bundle under the keys "buy", "token", "viewcart" and
	 * "pid", and onCreate reads them back by the same keys.
	 */
	public static MyCartFragment newInstance(String token,String cartFetchUrl,String viewCartUrl,String packageId){
		MyCartFragment fragment = new MyCartFragment();
		Bundle args = new Bundle();
		args.putString("buy", cartFetchUrl);
		args.putString("token", token);
		args.putString("viewcart", viewCartUrl);
		args.putString("pid", packageId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu runs and sets the action bar title.
		setHasOptionsMenu(true);
		context= this.getActivity();
		query=new  AqueryAsyncTask(context );
		dbManager = DatabaseManager.getInstance(getActivity());
		Bundle args=getArguments();
		// Created before onCreateView so the adapter is bound to a non-null, empty list until the
		// first reply arrives.
		cartList = new ArrayList<CartItem>();
		if(args!=null){
			cartFetchUrl=args.getString("buy");
			packageId = args.getString("pid");
			token = args.getString("token");
			viewCartUrl = args.getString("viewcart");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.cart_list_fragment_layout, container,false);
		layoutLoading = (LinearLayout)fragmentView.findViewById(R.id.layout_loading);
		listViewLayout = (LinearLayout)fragmentView.findViewById(R.id.layout_package_display_listview);
		layoutErrorLoading = (LinearLayout)fragmentView.findViewById(R.id.layout_error_loading);
		txtErrorLoading = (TextView)fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoading= (TextView)fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView)fragmentView.findViewById(R.id.txt_error_loading_message);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);
		
		btnProceed = (Button)fragmentView.findViewById(R.id.proceed);
		btnProceed.setOnClickListener(proceedOnClickListener);
		packageListView = (ListView)fragmentView.findViewById(R.id.package_display_listview);
		// The adapter starts on the empty list, and addCartToList later swaps in the parsed list
		// through setArrayList.
		cartListAdapter = new CartListAdapter(context, R.id.txt_ad_title, cartList);
		packageListView.setAdapter(cartListAdapter);
		return fragmentView;
	}
	
	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Retry swaps the error panel for the loading panel before sending the same request
			// again.
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			loadCart();
		}
	};
	
	private View.OnClickListener proceedOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			proceedCart();
		}
	};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.cart);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast fails with ClassCastException if the host activity does not implement
		// PackageBrowseResponder. It must come before loadCart, which uses responder.
		responder = (PackageBrowseResponder)context;
		loadCart();
	}
	//************************************************************************
	// CART EVENTS
	//************************************************************************
	
	private void loadCart(){
		if(responder.isNetworkAvailable()){
			responder.showActionbarProgress(true);
			requestParams=new HashMap<String, Object>();
			requestParams.put("token", token);
			requestParams.put("cartItem", dbManager.getAddToCartItem());
			requestParams.put("pid", packageId);
			// A packageId of "0" sends the request to viewCartUrl, and any other id sends it to
			// cartFetchUrl. A null packageId would throw a NullPointerException here.
			String requestUrl = packageId.equals("0")?viewCartUrl:cartFetchUrl;
			query.async_post(requestUrl, requestParams, getCallback());
		}else{
			showError(this.getString(R.string.no_internet_connection));
		}
	}
	
	private AjaxCallback<JSONObject> getCallback(){
		return new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject json, AjaxStatus status) {
				responder.showActionbarProgress(false);
				if(json!= null){
					// For "0" the list is shown without checking status. Otherwise, status "1"
					// shows the list, "2" toasts the message and pops back, and any other value
					// toasts the message and calls loadMyPackage.
					if(packageId.equals("0")){
						showCartList(json);
					}else{
						try {
							String stat = json.getString("status");
							if(stat.equals("1")){
								showCartList(json);
							}else{
								responder.showToast(json.getString("message"));
								if(stat.equals("2")){
									getSherlockActivity().getSupportFragmentManager().popBackStack();
								}else{
									responder.loadMyPackage();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}else{
					showError(MyCartFragment.this.getString(R.string.error_loading_page));
				}
			}
		};
	}
	
	private void showError(String errMsg){
		layoutLoading.setVisibility(View.GONE);
		listViewLayout.setVisibility(View.GONE);
		layoutErrorLoading.setVisibility(View.VISIBLE);
		txtErrorLoadingMessage.setText(errMsg);
		responder.showActionbarProgress(false);
	}


	private void showCartList(JSONObject jsonString){
		// This local list is assigned to the field only in addCartToList, and only when it is
		// non-empty.
		ArrayList<CartItem> cartList;
		try {
			cartList = LbJsonParser.parseCartItemList(jsonString);
			addCartToList(cartList);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}
	
	private void addCartToList(ArrayList<CartItem> cartList){
		responder.showActionbarProgress(false);
		layoutLoading.setVisibility(View.GONE);
		listViewLayout.setVisibility(View.VISIBLE);
		// An empty reply pops this fragment off the back stack instead of showing an empty list.
		if(cartList.size()>0){
			this.cartList= cartList;
			cartListAdapter.setArrayList(this.cartList);
			cartListAdapter.notifyDataSetChanged();
		}else{
			listViewLayout.setVisibility(View.GONE);
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Removes every item whose referenceid equals pid, not just the first. For example, [A, B, A]
	 * with pid A becomes [B].
	 */
	public void deleteCartItem(String pid){
		for(int i=0;i<cartList.size();i++){
			CartItem item = cartList.get(i);
			if(item.referenceid.equals(pid)){
				// the next item moves up to i, so it is checked next
				cartList.remove(i--);
			}
		}
		// The database row is removed even if no list item matched.
		dbManager.removeFromCart(pid);
		if(cartList.size()>0){
			cartListAdapter.notifyDataSetChanged();
		}else{
			// Removing the last item closes the cart screen, the same as an empty reply.
			getSherlockActivity().getSupportFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Pairs each cart item with the quantity typed in its row, which the adapter keeps in the item.
	 * Quantities are sent as entered text, e.g. [{"pid":"12","quantity":"3"}].
	 */
	private void proceedCart(){
		// If a put fails, its exception is only logged, and the object, possibly missing a field,
		// is still added to the array.
		JSONArray cartItems = new JSONArray();
		for(int i=0;i<cartList.size();i++){
			CartItem item  = cartList.get(i);
			JSONObject itemJson = new JSONObject();
			try {
				itemJson.put("pid", item.referenceid);
				itemJson.put("quantity", item.quantity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cartItems.put(itemJson);
		}
		// The whole cart goes to the host as a single JSON array string.
		responder.proceedCart(cartItems.toString());
	}
}
