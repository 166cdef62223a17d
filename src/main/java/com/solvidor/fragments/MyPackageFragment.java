/*
 * Shows the user's packages in a ViewPager. Once the host activity exists, it either posts the
 * token to packageFetchUrl or, if packages are already held, rebuilds the pager directly. A reply
 * is parsed into PackageItem objects, handed to the host through PackageBrowseResponder.setData,
 * and the pager is then built from the item count. An empty result shows a toast and calls
 * loadMyPackage, while a missing reply or parse failure shows a panel whose text retries the load.
 */
package com.solvidor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solvidor.R;
import com.solvidor.fragment_pager_adapter.PackageDetailAdapter;
import com.solvidor.interfaces.PackageBrowseResponder;
import com.solvidor.os.asynctasks.AqueryAsyncTask;
import com.solvidor.parser.LbJsonParser;
import com.solvidor.utils.PackageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPackageFragment extends SherlockFragment{
	
	private ViewPager packageDetailViewPager;
	private PackageDetailAdapter packageDetailPagerAdapter;
	private LinearLayout layoutLoading,layoutErrorLoading;
	private  TextView txtErrorLoading, txtErrorLoadingMessage;
	private String packageFetchUrl,token;
	private ArrayList<PackageItem> packageList; 
	private Context context;
	/**
	 * Read by populateViews to choose the page shown after the pager is built. It defaults to 0.
	 */
	public int position;
	private AqueryAsyncTask query;
	private View fragmentView;
	private Map<String, Object> requestParams;
	private 	RelativeLayout layoutPackageView;
	private PackageBrowseResponder responder;
	public static MyPackageFragment newInstance(String token,String packageFetchUrl){
		MyPackageFragment fragment = new MyPackageFragment();
		Bundle args = new Bundle();
		args.putString("display_package", packageFetchUrl);
		args.putString("token", token);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		context= this.getActivity();
		query=new  AqueryAsyncTask(context );
		Bundle args=getArguments();
		// When the view is rebuilt from the back stack, onCreate does not run again. The list
		// filled by an earlier load then lets onActivityCreated skip the network call.
		packageList = new ArrayList<PackageItem>();
		if(args!=null){
			packageFetchUrl=args.getString("display_package");
			token = args.getString("token");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.package_detail_fragment_layout, container,false);
		layoutPackageView=(RelativeLayout)fragmentView.findViewById(R.id.layout_package_view);
		packageDetailViewPager = (ViewPager)fragmentView.findViewById(R.id.package_pager);
		layoutLoading = (LinearLayout)fragmentView.findViewById(R.id.layout_loading);
		layoutErrorLoading = (LinearLayout)fragmentView.findViewById(R.id.layout_error_loading);
		txtErrorLoading= (TextView)fragmentView.findViewById(R.id.txt_error_loading);
		txtErrorLoadingMessage = (TextView)fragmentView.findViewById(R.id.txt_error_loading_message);
		txtErrorLoading.setOnClickListener(txtErrorLoadingClickListener);
		// The shared layout's button bar is hidden on this screen.
		fragmentView.findViewById(R.id.layout_btn).setVisibility(View.GONE);		
		return fragmentView;
	}
	
	
	private View.OnClickListener txtErrorLoadingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			layoutErrorLoading.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
			loadMyPackages();
		}
	};
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getSherlockActivity().getSupportActionBar().setTitle(R.string.my_package);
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
		// The cast fails with ClassCastException if the host does not implement
		// PackageBrowseResponder, and every later step uses responder.
		responder = (PackageBrowseResponder)context;
		if(packageList.size()==0){
			loadMyPackages();
		}else{
			populateViews();
		}
	}
	
	//*****************************************************
	// PACKAGE CALLBACKS
	//*****************************************************
	
	private void loadMyPackages(){
		if(responder.isNetworkAvailable()){
			responder.showActionbarProgress(true);
			requestParams=new HashMap<String, Object>();
			requestParams.put("token", token);
			// Only the token is posted here.
			query.async_post(packageFetchUrl, requestParams, getCallback());
		}else{
			showError(this.getString(R.string.no_internet_connection));
		}
	}
	
	private AjaxCallback<JSONObject> getCallback(){
		return new AjaxCallback<JSONObject>(){
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Progress is turned off before branching, so it stops on both success and error.
				responder.showActionbarProgress(false);
				if(json!= null){
					showPackageList(json);
				}else{
					showError(MyPackageFragment.this.getString(R.string.error_loading_page));
				}
			}
		};
	}
	
	private void showError(String errMsg){
		layoutLoading.setVisibility(View.GONE);
		layoutPackageView.setVisibility(View.GONE);
		layoutErrorLoading.setVisibility(View.VISIBLE);
		txtErrorLoadingMessage.setText(errMsg);
		responder.showActionbarProgress(false);
	}


	private void showPackageList(JSONObject jsonString){
		ArrayList<PackageItem> packageList;
		try {
			packageList = LbJsonParser.parseMyPackageItemList(jsonString);
			addPackageToList(packageList);
		} catch (JSONException e) {
			e.printStackTrace();
			showError(getString(R.string.error_loading_page));
		}
	}
	
	private void addPackageToList(ArrayList<PackageItem> packageList){
		// A fresh list replaces any earlier one, so repeated loads never append to stale packages.
		this.packageList= new ArrayList<PackageItem>();
		if(packageList.size()>0){
			this.packageList.addAll(packageList);
			// The host receives the list before the pager is built, and the pager adapter is given
			// only the item count.
			responder.setData(this.packageList);
			populateViews();
		}else{
			// With no packages, the loading panel is swapped for the package view before the host
			// is asked to load packages.
			layoutLoading.setVisibility(View.GONE);
			layoutPackageView.setVisibility(View.VISIBLE);
			responder.showToast(getActivity().getString(R.string.no_result_found));
			responder.loadMyPackage();
		}
	}

	public void populateViews() {
    	// Building the pager is deferred by 100 ms through a Handler created on the calling
    	// thread. The loading panel stays visible until then.
    	new Handler().postDelayed(new Runnable() {
		     public void run() {
		    	 // Pages are created through the child fragment manager, so they belong to this
		    	 // fragment rather than the activity.
		    	 packageDetailPagerAdapter = new PackageDetailAdapter(getChildFragmentManager(),packageList.size());
		 		packageDetailViewPager.setAdapter(packageDetailPagerAdapter);
		 		packageDetailPagerAdapter.notifyDataSetChanged();
		 		// Restores the page chosen through the public position field, for example 2 to
		 		// open the third package.
		 		packageDetailViewPager.setCurrentItem(position);
		 		responder.showActionbarProgress(false);
				layoutLoading.setVisibility(View.GONE);
				layoutPackageView.setVisibility(View.VISIBLE);
		     }
		  }, 100);
	}
}
