/*
 * Lists the user's own ads and lets the user edit, close, delete or renew them.
 * MyAdsItemBrowseFragment loads the ads and does the delete, close and renew requests itself; the
 * activity's methods of the same names only forward to it. The loaded ads are handed back through
 * setData and kept in adItemsList. Detail and gallery pages are pushed onto the back stack with a
 * position and read their ad from that list through getAdItemAtPosition. An edit runs in PostAd,
 * and a successful result is passed back to the list fragment.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.ImageGalleryPagerFragment;
import com.solvidor.fragments.ItemDetailViewPagerFragment;
import com.solvidor.fragments.MyAdsItemBrowseFragment;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.UserInfo;

import java.util.ArrayList;

/**
 * The user's own ads: lists them by status and lets the user edit, close, delete or renew them.
 */
public class MyAds extends ListbingoActivity implements
		ItemBrowseResponder, AdDetailResponder {
	/**
	 * The first four URLs go to the list fragment; sendPmsUrl, flagUrl and addToWishlistUrl go
	 * only to the detail pager.
	 */
	private String sendPmsUrl, adsListFetchUrl, deleteAdUrl, closeAdUrl,
			renewAdUrl, flagUrl, addToWishlistUrl;
	/**
	 * Created once in initData and never reassigned: setData replaces its contents, so anyone
	 * holding the reference from getData sees the new ads.
	 */
	public ArrayList<AdItem> adItemsList;
	private String userEmail;
	private MyAdsItemBrowseFragment myAdsItemBrowseFragment;
	private ImageGalleryPagerFragment imageGalleryPagerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the progress feature has to be requested before
		// the window gets its content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.location_browse_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initData();
		loadMyAdsFragment();
	}

	private void initData() {
		adsListFetchUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("my_ads");
		deleteAdUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("remove_my_ad");
		closeAdUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("close_my_ad");
		renewAdUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("ad_renew");
		sendPmsUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("write_message");
		flagUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("flag_this_ad");
		addToWishlistUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("wishlist");
		userEmail = (String) lbApplication.getUserInfo("userEmail");
		adItemsList = new ArrayList<AdItem>();
	}

	private void loadMyAdsFragment() {
		// userToken is passed in so the fragment can make its own requests with it.
		myAdsItemBrowseFragment = MyAdsItemBrowseFragment.newInstance(
				adsListFetchUrl, deleteAdUrl, closeAdUrl, renewAdUrl,
				userToken, null, null);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment,
				myAdsItemBrowseFragment);
		fragmentTransaction.commit();
	}

	/**
	 * The status filter chosen in the list, as a number (1 = published).
	 */
	public Integer getStatus() {
		return Integer.valueOf(myAdsItemBrowseFragment.getStatus());
	}

	/**
	 * Opens the ad in PostAd; a saved edit comes back as RESULT_OK and reloads the list.
	 */
	public void editAd(String adId) {
		Intent intent = new Intent(this, PostAd.class);
		intent.putExtra("adId", adId);
		// Request code 1; the code comes back unchanged in onActivityResult and is passed on to
		// the list fragment.
		startActivityForResult(intent, 1);
	}

	public void deleteAd(String adId) {
		myAdsItemBrowseFragment.deleteAd(adId);
	}

	public void closeAd(String adId) {
		myAdsItemBrowseFragment.closeAd(adId);
	}

	public void renewAd(String adId, String date) {
		myAdsItemBrowseFragment.renewAd(adId, date);
	}

	/**
	 * A renewal that has to be paid for goes on to the payment of its cart.
	 */
	public void adRenewPayPerPost(String cartDetails) {
		Intent intent = new Intent(this, AvailablePackages.class);
		intent.putExtra("from", 2);
		intent.putExtra("cartDetails", cartDetails);
		startActivity(intent);
		// finish removes this list, so leaving the payment screen does not return to it.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed edits are not forwarded, so the list fragment only ever receives
		// RESULT_OK.
		if (resultCode == RESULT_OK)
			myAdsItemBrowseFragment.onActivityResult(requestCode,
					resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// With a detail or gallery page on the back stack, Home is left to that fragment;
			// ImageGalleryPagerFragment, for example, pops itself.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void showActionbarProgress(boolean status) {
		setSupportProgressBarIndeterminateVisibility(status);
	}

	@Override
	public void setData(ArrayList<AdItem> adItemsList) {
		this.adItemsList.clear();
		this.adItemsList.addAll(adItemsList);
	}

	@Override
	public ArrayList<AdItem> getData() {
		return adItemsList;
	}

	@Override
	public void loadAdDetailPage(int position, int whichPage) {
		// The pager gets the ad's position and the current list size; each page then reads its own
		// ad through getAdItemAtPosition.
		Fragment itemDetailFragment = ItemDetailViewPagerFragment.newInstance(
				sendPmsUrl, flagUrl, addToWishlistUrl, position,
				adItemsList.size(), userId, userEmail, userToken);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment,
				itemDetailFragment);
		// The back-stack entry makes Back return to the list, and it also makes the Home check
		// above stop finishing the activity.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public AdItem getAdItemAtPosition(int position) {
		// There is no range check: position must be below the current list size, the same size the
		// pager was given.
		return adItemsList.get(position);
	}

	@Override
	public void loadImageGalleryFragment(int position) {
		// Kept so that setGalleryPageChangeEnabled can reach the open gallery.
		imageGalleryPagerFragment = ImageGalleryPagerFragment
				.newInstance(position);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment,
				imageGalleryPagerFragment);
		fragmentTransaction
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void setGalleryPageChangeEnabled(boolean isPagingEnabled) {
		// Stays null until the first gallery is opened, so earlier calls do nothing.
		if (imageGalleryPagerFragment != null) {
			imageGalleryPagerFragment
					.setGalleryPageChangeEnabled(isPagingEnabled);
		}
	}

	/**
	 * The ads here are the user's own, so the seller's ads are this list already.
	 */
	@Override
	public void loadUserAdsBrowseFragment(UserInfo userInfo) {
	}

	@Override
	public void setUserAdsData(ArrayList<AdItem> adItemsList) {
	}

	@Override
	public ArrayList<AdItem> getUserAdsData() {
		// No seller list is kept on this screen, so callers always receive null.
		return null;
	}

	@Override
	public void loadAdsInMap() {
	}

	@Override
	public String getSendPmsUrl() {
		return sendPmsUrl;
	}

	@Override
	public void showHideProgressDialog(String message) {
		// A non-null message shows the dialog with that text; null hides it.
		if (message != null)
			showProgressDialog(message);
		else
			hideProgressDialog();
	}
}
