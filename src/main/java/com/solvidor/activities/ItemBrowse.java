/*
 * Hosts ad browsing in one container, swapping fragments inside it. It starts with the browse list
 * built from intent extras, request URLs and the current GPS position, then pushes the detail
 * pager, a user's ads or the image gallery onto the back stack. Two shared lists, all ads and one
 * user's ads, are filled by the fragments through setData and setUserAdsData and read back by
 * position. Back stack depth decides which list a position refers to. Search view expand and
 * collapse events are forwarded to the browse fragment.
 */
package com.solvidor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.solvidor.R;
import com.solvidor.data.DataHolder;
import com.solvidor.fragments.ImageGalleryPagerFragment;
import com.solvidor.fragments.ItemBrowseFragment;
import com.solvidor.fragments.ItemDetailViewPagerFragment;
import com.solvidor.fragments.UserItemBrowseFragment;
import com.solvidor.interfaces.AdDetailResponder;
import com.solvidor.interfaces.ItemBrowseResponder;
import com.solvidor.utils.AdItem;
import com.solvidor.utils.GPSTracker;
import com.solvidor.utils.UserInfo;
import com.solvidor.widget.CollapsibleSearchView;

import java.util.ArrayList;

public class ItemBrowse extends ListbingoActivity implements
	ItemBrowseResponder, AdDetailResponder, CollapsibleSearchView.SearchViewListener {

    private String categoryId;
    private String categoryName;
    private String adsListFetchUrl;
    private String userAdsFetchUrl;
    private String sendPmsUrl;
    private String flagUrl;
    private String addToWishlistUrl;
    private String searchText;
    private ItemBrowseFragment itemBrowseFragment;
    private ImageGalleryPagerFragment imageGalleryPagerFragment;
    private String userEmail;
    /**
     * Shared with the fragments. The setters clear and refill it in place, so any held reference
     * always sees the current items.
     */
    public ArrayList<AdItem> adItemsList;
    public ArrayList<AdItem> userAdItemsList;
    private String address;
    private String radius;
    private String latitude;
    private String longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	// Window features must be requested before the content is set.
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.location_browse_layout);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// initData must run first, because the fragment's arguments come from the fields it fills.
	initData();
	loadItemBrowseFragment();
    }

    private void initData() {
	Intent intent = getIntent();
	int fromPage = intent.getIntExtra("from", 0);
	// "from" == 1 means the screen was opened from a search
	if (fromPage == 1) {
	    searchText = intent.getStringExtra("searchText");
	} else {
	    searchText = "";
	}
	address = intent.getStringExtra("address");
	radius = intent.getStringExtra("radius");
	// Logged-out users get an empty email.
	userEmail = lbApplication.isUserLoggedIn() ? (String) lbApplication.getUserInfo("userEmail") : "";
	adsListFetchUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("ad_listing");
	 userAdsFetchUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("user_ads");
	 sendPmsUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("write_message");
	flagUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("flag_this_ad");
	addToWishlistUrl = DataHolder.MAIN_REQUEST_URL
		+ lbApplication.getRequestUrl("wishlist");
	System.out.println("AddtowishlistUrl::"+lbApplication.getRequestUrl("wishlist"));
	categoryId = intent.getStringExtra("catId");
	categoryName = intent.getStringExtra("categoryName");
	adItemsList = new ArrayList<AdItem>();
	userAdItemsList = new ArrayList<AdItem>();

	// Position is read once at creation, and the doubles are turned into strings by concatenation.
	GPSTracker gps = new GPSTracker(this);
	longitude = gps.getLongitude() + "";
	latitude = gps.getLatitude() + "";
    }

    public void loadItemBrowseFragment() {
	itemBrowseFragment = ItemBrowseFragment.newInstance(
		adsListFetchUrl, countryCode, regionId, categoryId,
		categoryName, searchText, address, radius, longitude, latitude);
	FragmentTransaction fragmentTransaction = getSupportFragmentManager()
		.beginTransaction();
	// Replaced without a back stack entry, so pressing back here leaves the activity.
	fragmentTransaction.replace(R.id.layout_category_fragment, itemBrowseFragment);
	fragmentTransaction
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	fragmentTransaction.commit();
    }

    @Override
    public void loadAdDetailPage(int position, int fromPage) {
	// The pager's page count comes from whichever list the ad was opened from.
	int adsListSize ;
	// fromPage == 1 means the user's own ads list
	if(fromPage == DataHolder.FROM_USER_ADS){
	    adsListSize = userAdItemsList.size();
	}else{
	    adsListSize = adItemsList.size();
	}
	Fragment fragment = ItemDetailViewPagerFragment.newInstance(
		sendPmsUrl, flagUrl, addToWishlistUrl, position,
		adsListSize, userId, userEmail, userToken);
	FragmentTransaction fragmentTransaction = getSupportFragmentManager()
		.beginTransaction();
	fragmentTransaction.replace(R.id.layout_category_fragment, fragment);
	fragmentTransaction
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	// Adding to the back stack makes back return to the previous fragment.
	fragmentTransaction.addToBackStack(null);
	fragmentTransaction.commit();
    }

    @Override
    public void loadUserAdsBrowseFragment(UserInfo userInfo) {
	Fragment fragment = UserItemBrowseFragment.newInstance(userAdsFetchUrl, userInfo.id,
		userInfo.email, userInfo.name, userInfo.totalAdsPosted, userInfo.phNo, userInfo.imageUrl);
	FragmentTransaction fragmentTransaction = getSupportFragmentManager()
		.beginTransaction();
	// Tagged "UserAds" so the fragment can be looked up by tag.
	fragmentTransaction.replace(R.id.layout_category_fragment, fragment, "UserAds");
	fragmentTransaction
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	fragmentTransaction.addToBackStack(null);
	fragmentTransaction.commit();
    }

    @Override
    public void loadImageGalleryFragment(int position) {
	imageGalleryPagerFragment = ImageGalleryPagerFragment
		.newInstance(position);
	FragmentTransaction fragmentTransaction = getSupportFragmentManager()
		.beginTransaction();
	fragmentTransaction.replace(R.id.layout_category_fragment,
		imageGalleryPagerFragment, "ImageGallery");
	fragmentTransaction
		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	fragmentTransaction.addToBackStack(null);
	fragmentTransaction.commit();
    }

    @Override
    public void showActionbarProgress(boolean showActionbarProgress) {
	setSupportProgressBarIndeterminateVisibility(showActionbarProgress);
    }

    @Override
    public boolean isNetworkAvailable() {
	return super.isNetworkAvailable();
    }

    @Override
    public void setData(ArrayList<AdItem> adItemsList) {
	// Cleared and refilled in place rather than reassigned, so the list object stays the same one
	// the fragments hold.
	this.adItemsList.clear();
	this.adItemsList.addAll(adItemsList);
    }

    @Override
    public ArrayList<AdItem> getData() {
	return adItemsList;
    }

    @Override
    public void setUserAdsData(ArrayList<AdItem> adItemsList) {
       userAdItemsList.clear();
	userAdItemsList.addAll(adItemsList);
    }

    @Override
    public ArrayList<AdItem> getUserAdsData() {
	return userAdItemsList;
    }

    @Override
    public void loadAdsInMap() {
	Intent intent = new Intent(this, AdBrowseInMap.class);
	// Passes the browse list only, never the user-ads list.
	intent.putExtra("AdItems", adItemsList);
	startActivity(intent);
    }

    @Override
    public AdItem getAdItemAtPosition(int position) {
	// More than one back stack entry is read as the user-ads context. For example, a detail page
	// opened from the browse list makes one entry and reads adItemsList, while user ads followed
	// by their detail page make two and read userAdItemsList.
	if(getSupportFragmentManager().getBackStackEntryCount() > 1){
		return userAdItemsList.get(position);
	}else{
		return  adItemsList.get(position);
	}
    }

    @Override
    public void setGalleryPageChangeEnabled(boolean isPagingEnabled) {
	// The gallery field is null until a gallery has been opened, and then the call is skipped.
	if (imageGalleryPagerFragment != null) {
	    imageGalleryPagerFragment.setGalleryPageChangeEnabled(isPagingEnabled);
	}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    @Override
    public void onSearchViewCollapsed() {
	// itemBrowseFragment is set in onCreate, so it is present whenever the search view reports an
	// event.
	itemBrowseFragment.onSearchViewCollapsed();
    }

    @Override
    public String getSendPmsUrl() {
	return sendPmsUrl;
    }

    @Override
    public void showHideProgressDialog(String message) {
	// A null message hides the dialog; any other value shows it with that text.
	if (message != null)
	    showProgressDialog(message);
	else
	    hideProgressDialog();

    }

    @Override
    public void onSearchViewExpanded() {
	itemBrowseFragment.onSearchViewExpanded();
    }

}
