/*
 * Hosts the ad detail screens in one container and swaps fragments in it: a pager over the ads
 * from the intent, a browse list of one user's ads, an image gallery, and a pager over that user's
 * ads. initData builds the request URLs once and keeps two lists. adItemsList comes from the
 * intent, and userAdItemsList is filled through setUserAdsData. Only the first pager is committed
 * without a back stack entry, so a back stack count of zero means the screen is showing the
 * intent's list. getAdItemAtPosition and the home button both depend on that count.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.ImageGalleryPagerFragment;
import com.solvidor.fragments.ItemDetailViewPagerFragment;
import com.solvidor.fragments.UserItemBrowseFragment;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.UserInfo;

import java.util.ArrayList;

public class AdDetail extends ListbingoActivity implements AdDetailResponder, ItemBrowseResponder {
	private ItemDetailViewPagerFragment itemDetailViewPagerFragment;
	private int selectedAdPosition;
	private ImageGalleryPagerFragment imageGalleryPagerFragment;
	private String sendPmsUrl;
	private String userEmail;
	private String flagUrl;
	private String addToWishlistUrl;
	private String userAdsFetchUrl;
	private ArrayList<AdItem> adItemsList;
	private ArrayList<AdItem> userAdItemsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_details_activity_layout);
		initActionBar();
		initData();
		loadAdDetailFragmentPager();
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		sendPmsUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("write_message");
		flagUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("flag_this_ad");
		addToWishlistUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("wishlist");
		// A guest gets an empty email, not null, so fragments that receive it always get a string.
		userEmail = lbApplication.isUserLoggedIn() ? (String) lbApplication.getUserInfo("userEmail") : "";
		userAdsFetchUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("user_ads");
		Intent intent = getIntent();
		selectedAdPosition = intent.getIntExtra("position", 0);
		// This list must be present, because loadAdDetailFragmentPager calls size() on it straight
		// after.
		adItemsList = (ArrayList<AdItem>) intent.getSerializableExtra("AdItems");
		// The list is created empty up front so setUserAdsData and getUserAdsData never meet null,
		// even before any user's ads have been loaded.
		userAdItemsList = new ArrayList<AdItem>();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void loadAdDetailFragmentPager() {
		itemDetailViewPagerFragment = ItemDetailViewPagerFragment.newInstance(sendPmsUrl, flagUrl, addToWishlistUrl, selectedAdPosition,
				adItemsList.size(), userId, userEmail, userToken);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// This is the root screen: no addToBackStack, so the back stack count stays 0 while it
		// shows.
		fragmentTransaction.replace(R.id.layout_ad_detail, itemDetailViewPagerFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.commit();
	}

	@Override
	public void loadUserAdsBrowseFragment(UserInfo userInfo) {
		Fragment userItemBrowseFragment = UserItemBrowseFragment.newInstance(userAdsFetchUrl, userInfo.id, userInfo.email, userInfo.name,
				userInfo.totalAdsPosted, userInfo.phNo, userInfo.imageUrl);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_ad_detail, userItemBrowseFragment, "UserAds");
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// This and every later swap go on the back stack, so the back key returns to the previous
		// screen.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void showActionbarProgress(boolean isToDisplay) {

	}

	@Override
	public void loadImageGalleryFragment(int position) {
		imageGalleryPagerFragment = ImageGalleryPagerFragment.newInstance(position);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_ad_detail, imageGalleryPagerFragment, "ImageGallery");
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	@Override
	public void setUserAdsData(ArrayList<AdItem> adItemList) {
		userAdItemsList.clear();
		// The items are copied into the same list object, so a list already returned by
		// getUserAdsData shows the new contents; an empty argument just clears it.
		userAdItemsList.addAll(adItemList);
	}

	@Override
	public ArrayList<AdItem> getUserAdsData() {
		return userAdItemsList;
	}

	@Override
	public AdItem getAdItemAtPosition(int position) {
		// The list is chosen by back stack depth alone. At the root, position 3 reads
		// adItemsList.get(3). Once any entry has been pushed, the gallery included, position 3
		// reads userAdItemsList.get(3).
		return getSupportFragmentManager().getBackStackEntryCount() > 0 ? userAdItemsList.get(position) : adItemsList.get(position);
	}

	@Override
	public void loadAdDetailPage(int position, int fromPage) {
		// The page count comes from userAdItemsList, so setUserAdsData must have run first or the
		// pager is built with zero pages.
		itemDetailViewPagerFragment = ItemDetailViewPagerFragment.newInstance(sendPmsUrl, flagUrl, addToWishlistUrl, position,
				userAdItemsList.size(), userId, userEmail, userToken);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.layout_ad_detail, itemDetailViewPagerFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void loadAdsInMap() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home only closes the activity from the root screen; when entries are stacked,
			// nothing here pops them and the call passes on to the superclass.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setGalleryPageChangeEnabled(boolean enabled) {
		// The field is set only by loadImageGalleryFragment, so before any gallery was opened this
		// call does nothing.
		if (imageGalleryPagerFragment != null) {
			imageGalleryPagerFragment.setGalleryPageChangeEnabled(enabled);
		}
	}

	@Override
	public String getSendPmsUrl() {
		return sendPmsUrl;
	}

	@Override
	public void setData(ArrayList<AdItem> adItemsList) {

	}

	@Override
	public ArrayList<AdItem> getData() {
		return null;
	}

	@Override
	public void showHideProgressDialog(String dialogMessage) {
		// A non-null message shows the dialog with that text, and null hides it.
		if (dialogMessage != null) {
			showProgressDialog(dialogMessage);
		} else {
			hideProgressDialog();
		}
	}
}
