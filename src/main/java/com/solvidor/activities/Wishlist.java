/*
 * Hosts the user's wishlist in a single container that swaps between a browse list, an item-detail
 * pager and an image-gallery pager. The activity implements both responder interfaces, so these
 * fragments get their URLs, the shared ad list and progress control from it. The browse fragment
 * pushes loaded ads in through setData, and the detail and gallery fragments read them back by
 * position. The browse list is the root screen, while the detail and gallery screens go on the
 * back stack so that Back returns to the previous screen.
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
import com.solvidor.fragments.MyWishlistItemBrowseFragment;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.UserInfo;

import java.util.ArrayList;

public class Wishlist extends ListbingoActivity implements
		ItemBrowseResponder, AdDetailResponder {
	private String sendPMSUrl, adsListFetchUrl, deleteAdUrl, flagUrl,
			addToWishlistUrl;
	/**
	 * The shared list that positions from the fragments index into. setData refills it in place
	 * rather than replacing the reference, so anyone holding this list sees the new contents.
	 */
	public ArrayList<AdItem> adItemsList;
	private String categoryId, regionId;
	private String userId, userEmail;
	private MyWishlistItemBrowseFragment myWishlistItemBrowseFragment;
	private ImageGalleryPagerFragment imageGalleryPagerFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// indeterminate progress feature (Sherlock's long overload)
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.location_browse_layout);
		initActionBar();
		// initData has to run first, because loadItemBrowseFragment passes the URLs it builds into
		// the new fragment.
		initData();
		loadItemBrowseFragment();
	}

	private void initData() {
		adsListFetchUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("myWishList");
		deleteAdUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("wishlist");
		sendPMSUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("write_message");
		userId = (String) lbApplication.getUserInfo("userid");
		flagUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("flag_this_ad");
		addToWishlistUrl = DataHolder.MAIN_REQUEST_URL
				+ lbApplication.getRequestUrl("wishlist");
		// Falls back to an empty string when no user is logged in, whereas userId is read either
		// way.
		userEmail = lbApplication.isUserLoggedIn() ? (String) lbApplication
				.getUserInfo("userEmail") : "";
		adItemsList = new ArrayList<AdItem>();
	}

	public void loadItemBrowseFragment() {
		myWishlistItemBrowseFragment = MyWishlistItemBrowseFragment
				.newInstance(adsListFetchUrl, deleteAdUrl, userToken,
						categoryId, regionId);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// The browse fragment replaces the container without a back-stack entry, which makes it
		// the root that later screens return to.
		fragmentTransaction.replace(R.id.layout_category_fragment,
				myWishlistItemBrowseFragment);
		fragmentTransaction.commit();
	}

	public void deleteAd(String id) {
		myWishlistItemBrowseFragment.deleteAd();
	}

	public String getStatus() {
		return myWishlistItemBrowseFragment.getStatus();
	}

	private void initActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void showActionbarProgress(boolean status) {
		setSupportProgressBarIndeterminateVisibility(status);
	}

	@Override
	public boolean isNetworkAvailable() {
		return super.isNetworkAvailable();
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
		// The pager receives the tapped position and the current list size, so it can open at that
		// ad and know how many pages exist.
		Fragment itemDetailFragment = ItemDetailViewPagerFragment.newInstance(
				sendPMSUrl, flagUrl, addToWishlistUrl, position,
				adItemsList.size(), userId, userEmail, userToken);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.layout_category_fragment,
				itemDetailFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public AdItem getItemAtPosition(int position) {
		// Throws IndexOutOfBoundsException for any position outside 0 to size−1, for example any
		// position before setData has filled the list.
		return adItemsList.get(position);
	}

	@Override
	public void loadUserAdsBrowseFragment(UserInfo userInfo) {

	}

	@Override
	public void setUserAdsData(ArrayList<AdItem> adItemsList) {
	}

	@Override
	public ArrayList<AdItem> getUserAdsData() {
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// finish() is called only at the root; after a detail page is opened the count is 1,
			// so the activity stays open.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void loadAdsInMap() {
	}

	@Override
	public AdItem getAdItemAtPosition(int currentPosition) {
		return adItemsList.get(currentPosition);
	}

	@Override
	public void loadImageGalleryFragment(int currentPosition) {
		// Kept in a field so that setGalleryPageChangeEnabled can reach the live gallery later.
		imageGalleryPagerFragment = ImageGalleryPagerFragment
				.newInstance(currentPosition);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are forwarded to the browse fragment; other results stop after
		// the super call.
		if (resultCode == RESULT_OK)
			myWishlistItemBrowseFragment.onActivityResult(requestCode,
					resultCode, data);
	}

	@Override
	public void setGalleryPageChangeEnabled(boolean isPagingEnabled) {
		// Guards against calls made before any gallery has been opened.
		if (imageGalleryPagerFragment != null) {
			imageGalleryPagerFragment
					.setGalleryPageChangeEnabled(isPagingEnabled);
		}
	}

	@Override
	public String getSendPmsUrl() {
		return sendPMSUrl;
	}

	@Override
	public void showHideProgressDialog(String message) {
		// A null message hides the dialog, and any other value shows the dialog with that text.
		if (message != null)
			showProgressDialog(message);
		else
			hideProgressDialog();
	}

	public void adRenewPayPerPost(String cartDetails) {
		Intent intent = new Intent(this, AvailablePackages.class);
		// Opens AvailablePackages with "from" set to 2 plus the cart details, then finishes this
		// activity so that Back does not return to the wishlist.
		intent.putExtra("from", 2);
		intent.putExtra("cartDetails", cartDetails);
		startActivity(intent);
		finish();
	}

}
